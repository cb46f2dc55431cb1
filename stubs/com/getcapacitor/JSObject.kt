// Remplace le pont Capacitor (absent ici) : objet JSON dont put s'enchaîne.
package com.getcapacitor

import org.json.JSONObject

class JSObject(json: String = "{}") : JSONObject(json) {
    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Int): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Long): JSObject = apply { super.put(name, value) }
}
