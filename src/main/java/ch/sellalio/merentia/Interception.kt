/*
 * Decides, for each foreground report from the usage poll or the accessibility service, whether a
 * blocked app has just arrived. If so, it stores the package in enAttente, notifies the plug-in
 * and brings MainActivity forward. derniere drops repeat reports of that arrival until another
 * package is seen or oublier clears it.
 */
package ch.sellalio.merentia

import android.content.Context
import android.content.Intent

/** Intercepte une app bloquée venue au premier plan, une fois par arrivée. */
object Interception {

    /** Paquet intercepté que l'interface n'a pas encore repris. */
    @Volatile
    var enAttente: String? = null

    /** Dernière app interceptée, tant qu'aucune autre ne passe devant. */
    private var derniere: String? = null

    /** Une app au premier plan, vue par la veille ou l'accessibilité. */
    @Synchronized
    fun premierPlan(ctx: Context, pkg: String) {
        if (pkg == derniere) return
        // Any other package ends the previous arrival, even an unblocked one, so a later return of
        // the blocked app is intercepted again.
        derniere = null
        val etat = Stockage.lire(ctx)
        if (!Regles.bloquee(etat, pkg, System.currentTimeMillis())) return
        derniere = pkg
        enAttente = pkg
        BlocagePlugin.notifier(pkg, etat.apps[pkg] ?: pkg)
        ctx.startActivity(Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** La prochaine arrivée de [pkg] sera de nouveau interceptée. */
    @Synchronized
    fun oublier(pkg: String) {
        if (derniere == pkg) derniere = null
    }
}
