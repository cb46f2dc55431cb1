/*
 * Replays a JSON script against Telephone and prints each step with its result or rejection, then
 * the activities started and events emitted. The file named by the appels system property,
 * exemple.json by default, holds apps, mapping package to name, and etapes. Each step is an array
 * of a method name and an optional options object.
 */
package ch.sellalio.merentia

import com.getcapacitor.JSObject
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Démarrage d'essai : joue les étapes du fichier JSON (-Dappels) et affiche ce qui en sort. */
@RunWith(RobolectricTestRunner::class)
class Exemple {
    @Test
    fun jouer() {
        val fichier = JSONObject(File(System.getProperty("appels", "exemple.json")).readText())
        val apps = fichier.getJSONObject("apps")
        val t = Telephone(apps.keys().asSequence().associateWith { apps.getString(it) })
        val etapes = fichier.getJSONArray("etapes")
        for (i in 0 until etapes.length()) {
            val etape = etapes.getJSONArray(i)
            val nom = etape.getString(0)
            println("> " + etape.join(" "))
            // premierPlan takes a package rather than options and goes to the simulated foreground
            // instead of the plug-in.
            if (nom == "premierPlan") t.premierPlan(etape.getString(1)) else try {
                val options = JSObject(etape.optJSONObject(1)?.toString() ?: "{}")
                // Base64 icon data is cut short to keep the output readable.
                println("  = " + t.appeler(nom, options).toString().replace(Regex("base64,[^\"]+"), "base64,…"))
            } catch (e: IllegalStateException) {
                println("  rejet : ${e.message}")
            }
            for (intent in t.demarrees()) println("  démarrée : ${intent.component ?: intent.action}")
            for ((evenement, donnees) in t.evenements()) println("  événement $evenement $donnees")
        }
    }
}
