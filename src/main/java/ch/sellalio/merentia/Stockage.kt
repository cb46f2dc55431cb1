/*
 * Persists Etat in the private preferences file, with scalars as typed entries and both maps as
 * JSON object strings. lire rebuilds an Etat, using defaults for missing keys. modifier reads,
 * transforms and writes under one lock, so two concurrent modifier calls cannot interleave their
 * read and write.
 */
package ch.sellalio.merentia

import android.content.Context
import org.json.JSONObject

/** État enregistré du blocage. */
data class Etat(
    val actif: Boolean = false,
    /** Paquet → nom, dans l'ordre donné. */
    val apps: Map<String, String> = emptyMap(),
    /** Paquet → fin du déverrouillage (ms). */
    val ouvertures: Map<String, Long> = emptyMap(),
    val pauseJusqu: Long = 0,
    val retraits: Int = 0,
    val dernierRetrait: Long = 0
)

/** Garde l'état du blocage dans les préférences de l'application. */
object Stockage {

    private val verrou = Any()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("merentia", Context.MODE_PRIVATE)

    fun lire(ctx: Context): Etat {
        val p = prefs(ctx)
        return Etat(
            actif = p.getBoolean("actif", false),
            apps = carte(p.getString("apps", null)) { o, k -> o.getString(k) },
            ouvertures = carte(p.getString("ouvertures", null)) { o, k -> o.getLong(k) },
            pauseJusqu = p.getLong("pauseJusqu", 0),
            retraits = p.getInt("retraits", 0),
            dernierRetrait = p.getLong("dernierRetrait", 0)
        )
    }

    /** Applique [changement] sous verrou ; un résultat null n'écrit rien. */
    fun modifier(ctx: Context, changement: (Etat) -> Etat?): Etat? = synchronized(verrou) {
        // Returns before any edit, so a refused change leaves the stored state untouched.
        val nouvel = changement(lire(ctx)) ?: return null
        // All six fields are rewritten together, and commit writes synchronously before the lock
        // is released.
        prefs(ctx).edit()
            .putBoolean("actif", nouvel.actif)
            .putString("apps", JSONObject(nouvel.apps).toString())
            .putString("ouvertures", JSONObject(nouvel.ouvertures).toString())
            .putLong("pauseJusqu", nouvel.pauseJusqu)
            .putInt("retraits", nouvel.retraits)
            .putLong("dernierRetrait", nouvel.dernierRetrait)
            .commit()
        nouvel
    }

    private fun <V> carte(json: String?, valeur: (JSONObject, String) -> V): Map<String, V> {
        // A missing entry parses as an empty object, giving an empty map.
        val o = JSONObject(json ?: "{}")
        // Keys come back in stored order because Android's JSONObject keeps insertion order, which
        // is how the list order survives a round trip.
        return o.keys().asSequence().associateWith { valeur(o, it) }
    }
}
