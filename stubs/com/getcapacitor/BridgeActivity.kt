// Remplace le pont Capacitor (absent ici) : crée les plug-ins et leur passe les appels de la page.
package com.getcapacitor

import android.app.Activity
import android.os.Bundle
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Extends a plain Activity with no WebView, whereas Capacitor's BridgeActivity extends
 * AppCompatActivity and hosts one.
 */
open class BridgeActivity : Activity() {
    private val classes = mutableListOf<Class<out Plugin>>()
    val plugins = mutableMapOf<String, Plugin>()

    /** Événements émis vers la page : nom et données. */
    val evenements = mutableListOf<Pair<String, JSObject>>()

    fun registerPlugin(classe: Class<out Plugin>) = classes.add(classe)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        for (classe in classes) {
            val plugin = classe.getDeclaredConstructor().newInstance()
            plugin.activity = this
            plugins[classe.getAnnotation(CapacitorPlugin::class.java).name] = plugin
            plugin.load()
        }
    }

    /** Appel de la page ; attend la réponse, même d'un autre fil. Un rejet lève son message. */
    fun appeler(plugin: String, methode: String, options: JSObject = JSObject()): JSObject {
        val cible = plugins.getValue(plugin)
        val fonction = cible.javaClass.getMethod(methode, PluginCall::class.java)
        require(fonction.isAnnotationPresent(PluginMethod::class.java)) { "Méthode inconnue." }
        val reponses = LinkedBlockingQueue<Pair<JSObject?, String?>>()
        fonction.invoke(cible, PluginCall(options) { r, e -> reponses.add(r to e) })
        val (resultat, rejet) = checkNotNull(reponses.poll(30, TimeUnit.SECONDS)) { "Pas de réponse." }
        return resultat ?: error(rejet!!)
    }
}
