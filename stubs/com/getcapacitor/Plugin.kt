// Remplace le pont Capacitor (absent ici) : seuls les membres appelés.
package com.getcapacitor

import android.content.Context

/** Base d'un plug-in : l'activité du pont lui est remise avant load(). */
open class Plugin {
    lateinit var activity: BridgeActivity
    val context: Context get() = activity

    open fun load() {}

    /** Garde l'événement là où la page le lit. */
    fun notifyListeners(nom: String, donnees: JSObject, retenir: Boolean) {
        // Ignores retenir; Capacitor retains such events only when requested.
        activity.evenements.add(nom to donnees)
    }
}
