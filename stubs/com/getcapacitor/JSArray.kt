// Remplace le pont Capacitor (absent ici) : tableau JSON.
package com.getcapacitor

import org.json.JSONArray

class JSArray(json: String = "[]") : JSONArray(json)
