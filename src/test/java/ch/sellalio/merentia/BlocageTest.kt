/*
 * Robolectric tests that drive BlocagePlugin through the stub bridge as the page would. They cover
 * app listing, permissions, configuration and unlocking, and check that interception happens once
 * per arrival through either source. Each test builds a fresh Telephone, whose activity and
 * services are new. Helpers wrap calls, turn rejections into their messages and drain started
 * activities and events between checks.
 */
package ch.sellalio.merentia

import android.content.Intent
import android.provider.Settings
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class BlocageTest {
    /**
     * The names sort differently from the packages, so the listing order shows what it was sorted
     * by.
     */
    private val t = Telephone(mapOf("com.z.video" to "vidéo", "com.a.jeu" to "Zèbre", "com.b.notes" to "Notes"))

    private fun o(vararg p: Pair<String, Any>) = JSObject().apply { for ((k, v) in p) put(k, v) }

    /**
     * The stub bridge raises a rejection as IllegalStateException carrying the message.
     */
    private fun rejet(methode: String, options: JSObject) =
        assertThrows(IllegalStateException::class.java) { t.appeler(methode, options) }.message

    private fun configurer(actif: Boolean, vararg pkgs: String, pause: Long = 0) =
        t.appeler("configurer", o("actif" to actif, "pauseJusqu" to pause, "apps" to JSArray().apply { pkgs.forEach { put(o("pkg" to it)) } }))

    /**
     * single() fails unless exactly one activity was started since the last drain.
     */
    private fun lance() = t.demarrees().single().component?.packageName

    /** Vrai si l'arrivée de [pkg] a été interceptée. */
    private fun interceptee(pkg: String, usage: Boolean = true, accessibilite: Boolean = true): Boolean {
        t.premierPlan(pkg, usage, accessibilite)
        // Discards the MainActivity start so later checks begin clean; only the emitted event
        // decides the result.
        t.demarrees()
        return t.evenements().isNotEmpty()
    }

    @Test
    fun demarrageChargeLePluginQueNotifierAtteint() {
        // Called before any plug-in method, so the event arriving shows the plug-in was loaded
        // when Telephone built the activity.
        BlocagePlugin.notifier("com.a.jeu", "Jeu")
        assertEquals("appBloquee", t.evenements().single().first)
    }

    @Test
    fun listerAppsTrieParNomSansCetteApp() {
        val apps = t.appeler("listerApps").getJSONArray("apps")
        // Expected order Notes, vidéo, Zèbre means names are compared ignoring case; a
        // case-sensitive comparison would put Zèbre before vidéo.
        assertEquals(listOf("com.b.notes", "com.z.video", "com.a.jeu"), (0 until apps.length()).map { apps.getJSONObject(it).getString("pkg") })
        assertTrue(apps.getJSONObject(0).getString("icone").startsWith("data:image/png;base64,"))
    }

    @Test
    fun autorisationsSuffisantesAvecSuperposition() {
        assertFalse(t.appeler("autorisations").getBoolean("suffisantes"))
        // Granting overlay permission alone flips the verdict under Robolectric's defaults.
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(t.appeler("autorisations").getBoolean("suffisantes"))
    }

    @Test
    fun ouvrirReglageDemarreLEcranOuRejette() {
        t.appeler("ouvrirReglage", o("quoi" to "batterie"))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, t.demarrees().single().action)
        assertEquals("Réglage inconnu.", rejet("ouvrirReglage", o("quoi" to "montre")))
    }

    @Test
    fun configurerFiltreEnregistreEtSuitLaVeille() {
        // Of five entries, the unknown name, this app's own package and the repeated com.a.jeu are
        // dropped, leaving 2 in first-seen order.
        assertEquals(2, configurer(true, "com.a.jeu", "mauvais nom", t.app.packageName, "com.a.jeu", "com.b.notes").getInt("apps"))
        assertEquals(listOf("com.a.jeu", "com.b.notes"), Stockage.lire(t.app).apps.keys.toList())
        // Enabling blocking starts the watch service, which Telephone mirrors and autorisations
        // reports as veille.
        assertTrue(t.appeler("autorisations").getBoolean("veille"))
        assertFalse(configurer(false, "com.a.jeu").getBoolean("actif"))
        assertFalse(t.appeler("autorisations").getBoolean("veille"))
        // Enabling with an empty list still reports blocking as off.
        assertFalse(configurer(true).getBoolean("actif"))
    }

    @Test
    fun ouvrirAppDeverrouillePuisLance() {
        configurer(true, "com.a.jeu")
        val avant = System.currentTimeMillis() + 300_000
        val jusqua = t.appeler("ouvrirApp", o("pkg" to "com.a.jeu", "minutes" to 5)).getLong("jusqua")
        // jusqua must be the call time plus 5 × 60000 ms, bracketed by clock reads before and
        // after the call.
        assertTrue(jusqua in avant..System.currentTimeMillis() + 300_000)
        assertEquals("com.a.jeu", lance())
        // An unlisted app is launched without unlocking, so jusqua reads 0.
        assertEquals(0L, t.appeler("ouvrirApp", o("pkg" to "com.b.notes", "minutes" to 5)).getLong("jusqua"))
        // Without minutes the call is rejected.
        assertEquals("Ouverture refusée.", rejet("ouvrirApp", o("pkg" to "com.a.jeu")))
        assertEquals("App introuvable.", rejet("ouvrirApp", o("pkg" to "com.absente", "minutes" to 5)))
    }

    @Test
    fun testerLanceUneAppDeLaListe() {
        configurer(true, "com.a.jeu")
        t.appeler("tester", o("pkg" to "com.a.jeu"))
        assertEquals("com.a.jeu", lance())
        assertEquals("App inconnue.", rejet("tester", o("pkg" to "com.b.notes")))
    }

    @Test
    fun enAttenteNeDonneQuUneFois() {
        Interception.enAttente = "com.a.jeu"
        assertEquals("com.a.jeu", t.appeler("enAttente").getString("nom"))
        // The second read gives an empty object, so a pending app is delivered only once.
        assertEquals(0, t.appeler("enAttente").length())
    }

    @Test
    fun laVeilleIntercepteEtRameneLApplication() {
        configurer(true, "com.a.jeu")
        // Only the usage source reports, so one poll tick alone must intercept.
        t.premierPlan("com.a.jeu", accessibilite = false)
        val devant = t.demarrees().single()
        assertEquals(MainActivity::class.java.name, devant.component?.className)
        assertTrue(devant.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals("com.a.jeu", t.evenements().single().second.getString("pkg"))
        assertEquals("com.a.jeu", t.appeler("enAttente").getString("pkg"))
        // An unlisted app brought forward afterwards produces no event.
        assertFalse(interceptee("com.b.notes"))
    }

    @Test
    fun lAccessibiliteIntercepteUneFoisParArrivee() {
        configurer(true, "com.a.jeu")
        assertTrue(interceptee("com.a.jeu", usage = false))
        // Reported again by both sources, the same package is still the same arrival.
        assertFalse(interceptee("com.a.jeu"))
        // An unlisted package in front ends the previous arrival.
        assertFalse(interceptee("com.b.notes", usage = false))
        assertTrue(interceptee("com.a.jeu", usage = false))
        // tester oublie l'interception : le lancement est de nouveau intercepté.
        t.appeler("tester", o("pkg" to "com.a.jeu"))
        assertTrue(interceptee("com.a.jeu", usage = false))
    }

    @Test
    fun niPauseNiDeverrouillageNeSontInterceptes() {
        // A pause one minute ahead suspends blocking.
        configurer(true, "com.a.jeu", pause = System.currentTimeMillis() + 60_000)
        assertFalse(interceptee("com.a.jeu"))
        configurer(true, "com.a.jeu")
        // Even the shortest unlock of one minute prevents interception.
        t.appeler("ouvrirApp", o("pkg" to "com.a.jeu", "minutes" to 1))
        assertFalse(interceptee("com.a.jeu"))
    }

    @Test
    fun unRetraitEstCompteQuandLesAutorisationsTombent() {
        // Permissions are sufficient when the service starts, so its first verdict is true.
        ShadowSettings.setCanDrawOverlays(true)
        configurer(true, "com.a.jeu")
        val avant = System.currentTimeMillis()
        ShadowSettings.setCanDrawOverlays(false)
        // One tick sees the drop from true to false and records the withdrawal.
        t.seconde()
        val a = t.appeler("autorisations")
        assertEquals(1, a.getInt("retraits"))
        assertTrue(a.getLong("dernierRetrait") >= avant)
    }

    @Test
    fun regles() {
        // A pause ending at 5 seen at 10 is already past, so it is stored as 0.
        assertEquals(0L, Regles.pause(Etat(), 5, 10).pauseJusqu)
        // Blocking is off in a default Etat, so even a drop gives null.
        assertNull(Regles.retrait(Etat(), avant = true, apres = false, maintenant = 5))
    }
}
