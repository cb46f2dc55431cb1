/*
 * Pure functions that compute a verdict or a new Etat from the current one and a time in
 * milliseconds. Those returning Etat? suit Stockage.modifier, where null means nothing is written.
 */
package ch.sellalio.merentia

/** Règles du blocage, sans effet de bord. */
object Regles {

    /** Garde la pause seulement si elle est à venir. */
    fun pause(etat: Etat, pauseJusqu: Long, maintenant: Long) =
        etat.copy(pauseJusqu = if (pauseJusqu > maintenant) pauseJusqu else 0)

    /** Déverrouille [pkg] pour [minutes] ; refus (null) sous une minute. */
    fun ouvrir(etat: Etat, pkg: String, minutes: Int, maintenant: Long): Etat? = when {
        minutes < 1 -> null
        // An unlisted package returns the state unchanged; otherwise 5 minutes at t gives an end
        // of t + 300000 ms.
        pkg !in etat.apps -> etat
        else -> etat.copy(ouvertures = etat.ouvertures + (pkg to maintenant + minutes * 60_000L))
    }

    /** Actif, sur la liste, hors pause et déverrouillage échu. */
    fun bloquee(etat: Etat, pkg: String, maintenant: Long) =
        etat.actif && pkg in etat.apps && etat.pauseJusqu <= maintenant && (etat.ouvertures[pkg] ?: 0) <= maintenant

    /** Un retrait : autorisations devenues insuffisantes, blocage actif ; sinon null. */
    fun retrait(etat: Etat, avant: Boolean, apres: Boolean, maintenant: Long): Etat? =
        if (etat.actif && avant && !apres) etat.copy(retraits = etat.retraits + 1, dernierRetrait = maintenant) else null
}
