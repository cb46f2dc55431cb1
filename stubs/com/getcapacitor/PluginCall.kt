// Remplace le pont Capacitor (absent ici) : un appel de la page et sa réponse.
package com.getcapacitor

/** [reponse] reçoit le résultat, ou null et le message du rejet. */
class PluginCall(private val data: JSObject, private val reponse: (JSObject?, String?) -> Unit) {
    fun getString(nom: String): String? = data.opt(nom) as? String
    fun getBoolean(nom: String, defaut: Boolean?): Boolean? = data.opt(nom) as? Boolean ?: defaut
    /**
     * Any number is truncated here; Capacitor returns null for non-Integer values.
     */
    fun getInt(nom: String): Int? = (data.opt(nom) as? Number)?.toInt()
    fun getLong(nom: String): Long? = (data.opt(nom) as? Number)?.toLong()
    fun getArray(nom: String): JSArray? = data.optJSONArray(nom)?.let { JSArray(it.toString()) }
    fun resolve(resultat: JSObject = JSObject()) = reponse(resultat, null)
    fun reject(message: String) = reponse(null, message)
}
