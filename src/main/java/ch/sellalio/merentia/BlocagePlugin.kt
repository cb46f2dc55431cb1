/*
 * Bridges the Capacitor web interface to the Android side of app blocking. It lists launchable
 * apps with their icons, reports permission state, and opens the settings screen matching a
 * permission. It also rewrites the blocked list, and unlocks or test-launches a chosen app. Writes
 * go through Stockage.modifier, and the stored result then decides whether VeilleService is
 * started or stopped. Interceptions reach the interface two ways: enAttente reads and clears
 * Interception.enAttente, while notifier pushes an event through the last instance registered by
 * load.
 */
package ch.sellalio.merentia

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference

/**
 * Pont natif du module de blocage Android.
 */
@CapacitorPlugin(name = "Blocage")
class BlocagePlugin : Plugin() {

    /** Liste les applications lançables (on écarte sa propre fiche). */
    @PluginMethod
    fun listerApps(call: PluginCall) {
        // A plain thread is used because loading the label and icon of every launcher activity can
        // be slow. The call is settled from that thread, and any exception in the chain ends in
        // the single rejection.
        Thread {
            try {
                val pm = context.packageManager
                val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                // vues.add returns false for a package already seen, so an app with several
                // launcher activities appears once, with its first activity's label and icon. This
                // app's own package is filtered out before it is added.
                val vues = HashSet<String>()
                val apps = pm.queryIntentActivities(intent, 0)
                    .filter { it.activityInfo.packageName != context.packageName && vues.add(it.activityInfo.packageName) }
                    .map { Triple(it.activityInfo.packageName, it.loadLabel(pm).toString(), it) }
                    .sortedBy { it.second.lowercase() }
                    .map { (pkg, nom, info) ->
                        JSObject().put("pkg", pkg).put("nom", nom).put("icone", icone(info.loadIcon(pm)))
                    }
                val tableau = JSArray()
                for (a in apps) tableau.put(a)
                call.resolve(JSObject().put("apps", tableau))
            } catch (_: Exception) {
                call.reject("Liste indisponible.")
            }
        }.start()
    }

    /** État des autorisations indispensables + retraits. */
    @PluginMethod
    fun autorisations(call: PluginCall) {
        val a = Droits.lire(context)
        val etat = Stockage.lire(context)
        call.resolve(
            JSObject()
                .put("usage", a.usage)
                .put("superposition", a.superposition)
                .put("accessibilite", a.accessibilite)
                .put("notifications", a.notifications)
                .put("suffisantes", a.suffisantes)
                .put("retraits", etat.retraits)
                .put("dernierRetrait", etat.dernierRetrait)
                .put("sdk", Build.VERSION.SDK_INT)
                .put("horsBoutique", Droits.horsBoutique(context))
                .put("batterie", Droits.batterie(context))
                .put("veille", VeilleService.enMarche)
                .put("module", 2)
        )
    }

    /** Ouvre l'écran des réglages nécessaire à l'autorisation demandée. */
    @PluginMethod
    fun ouvrirReglage(call: PluginCall) {
        // A package URI for the settings screens that target this app directly.
        val paquet = Uri.parse("package:${context.packageName}")
        val quoi = call.getString("quoi")
        // For usage, the screen targeted at this app is tried first. If starting it throws,
        // control falls through to the general usage screen in the when below.
        if (quoi == "usage") {
            // D'abord l'écran ciblé sur l'application, sinon l'écran général ci-dessous.
            try {
                activity.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, paquet))
                call.resolve()
                return
            } catch (_: Exception) {
            }
        }
        // An unknown or missing quoi rejects without opening anything. Notifications identify the
        // app by an extra rather than by the URI.
        val intent = when (quoi) {
            "usage" -> Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            "superposition" -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, paquet)
            "accessibilite" -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            "notifications" -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            "batterie" -> Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            "fiche" -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, paquet)
            else -> {
                call.reject("Réglage inconnu.")
                return
            }
        }
        // If the chosen screen cannot be started, the app details page is tried. Only when that
        // fails too is the call rejected.
        try {
            activity.startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            // Repli : la fiche de l'application.
            try {
                activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, paquet))
                call.resolve()
            } catch (e2: Exception) {
                call.reject("Réglage indisponible.")
            }
        }
    }

    /**
     * Réécrit la liste bloquée. Filet de sécurité : jamais sa propre fiche.
     */
    @PluginMethod
    fun configurer(call: PluginCall) {
        // LinkedHashMap keeps the order sent by the interface. A package sent twice keeps its
        // first position but takes the later name.
        val choisies = LinkedHashMap<String, String>()
        val tableau = call.getArray("apps") ?: JSArray()
        for (i in 0 until tableau.length()) {
            val o = tableau.optJSONObject(i) ?: continue
            val pkg = o.optString("pkg")
            // Accepts 1 to 200 letters, digits, underscores or dots. For example,
            // "com.example.app" passes, while an empty string or a name with a hyphen is skipped
            // silently.
            if (!pkg.matches(Regex("^[A-Za-z0-9_.]{1,200}\$"))) continue
            if (pkg == context.packageName) continue
            // A missing name falls back to the package name, and any name is cut to 100
            // characters.
            choisies[pkg] = o.optString("nom", pkg).take(100)
        }
        // getBoolean yields a nullable value, and comparing it with true turns null into false.
        // When the key is absent, the default is true.
        val actif = call.getBoolean("actif", true) == true
        val pauseJusqu = call.getLong("pauseJusqu") ?: 0L
        val maintenant = System.currentTimeMillis()
        val resultat = Stockage.modifier(context) {
            // Blocking is armed only if requested and the list is not empty. Unlock entries in
            // ouvertures are kept only for packages still listed, so removing an app drops its
            // unlock.
            val avecListe = actif && choisies.isNotEmpty()
            val restants = it.ouvertures.filterKeys { pkg -> choisies.containsKey(pkg) }
            Regles.pause(it.copy(actif = avecListe, apps = choisies, ouvertures = restants), pauseJusqu, maintenant)
        }
        // When modifier yields null, resultat?.actif is null, so the service is stopped and actif
        // false is reported.
        if (resultat?.actif == true) VeilleService.demarrer(context) else VeilleService.arreter(context)
        // The count is the size of the filtered list, not of the array received.
        call.resolve(JSObject().put("actif", resultat?.actif == true).put("apps", choisies.size))
    }

    /** Déverrouille une application pour [minutes]. */
    @PluginMethod
    fun ouvrirApp(call: PluginCall) {
        val pkg = call.getString("pkg")
        if (pkg == null) {
            call.reject("App inconnue.")
            return
        }
        // An absent minutes becomes 0 and is passed unchanged to Regles.ouvrir, whose null result
        // rejects the request.
        val demandees = call.getInt("minutes") ?: 0
        // The stored change is made before the launch intent is looked up, so a later "App
        // introuvable." rejection leaves it in place.
        val resultat = Stockage.modifier(context) {
            Regles.ouvrir(it, pkg, demandees, System.currentTimeMillis())
        }
        if (resultat == null) {
            call.reject("Ouverture refusée.")
            return
        }
        val lancement = context.packageManager.getLaunchIntentForPackage(pkg)
        if (lancement == null) {
            call.reject("App introuvable.")
            return
        }
        lancement.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            activity.startActivity(lancement)
            // The reported end time is the stored ouvertures entry for pkg, or 0 when there is
            // none.
            call.resolve(JSObject().put("jusqua", resultat.ouvertures[pkg] ?: 0L))
        } catch (e: Exception) {
            call.reject("App introuvable.")
        }
    }

    /** Relance une app de la liste bloquée pour tester le blocage. */
    @PluginMethod
    fun tester(call: PluginCall) {
        val pkg = call.getString("pkg")
        // Only packages in the stored blocked list can be test-launched.
        if (pkg == null || pkg !in Stockage.lire(context).apps) {
            call.reject("App inconnue.")
            return
        }
        val lancement = context.packageManager.getLaunchIntentForPackage(pkg)
        if (lancement == null) {
            call.reject("App introuvable.")
            return
        }
        lancement.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Interception.oublier runs before startActivity, so whatever it clears for pkg is cleared
        // before the app can come to the front.
        Interception.oublier(pkg)
        try {
            activity.startActivity(lancement)
            call.resolve()
        } catch (e: Exception) {
            call.reject("App introuvable.")
        }
    }

    // ---------------------------------------------------------------------
    // Interruption revue par l'interface web.
    // ---------------------------------------------------------------------

    /** L'interface demande si une interruption attend, pour l'afficher au premier plan. */
    @PluginMethod
    fun enAttente(call: PluginCall) {
        // Read then cleared, so each pending package is handed over once and a second call
        // resolves with an empty object.
        val pkg = Interception.enAttente
        Interception.enAttente = null
        if (pkg == null) {
            call.resolve(JSObject())
            return
        }
        // The display name comes from the stored list, falling back to the package name.
        call.resolve(JSObject().put("pkg", pkg).put("nom", Stockage.lire(context).apps[pkg] ?: pkg))
    }

    /**
     * Any drawable is rendered onto a 72×72 ARGB bitmap and returned as a PNG data URI, which the
     * interface can use directly as an image source. PNG is lossless, so the quality value is
     * ignored, and NO_WRAP keeps the Base64 text on one line.
     */
    private fun icone(d: Drawable): String {
        val bmp = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        d.setBounds(0, 0, 72, 72)
        d.draw(canvas)
        val sortie = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, sortie)
        return "data:image/png;base64," + Base64.encodeToString(sortie.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Prévient l'interface web qu'une app bloquée a été interceptée.
     * Sans instance du plugin, l'événement est silencieusement perdu.
     */
    fun emettre(pkg: String, nom: String) {
        // The true argument asks Capacitor to retain the event until a listener consumes it.
        notifyListeners("appBloquee", JSObject().put("pkg", pkg).put("nom", nom), true)
    }

    companion object {
        /**
         * Volatile makes the reference written by load visible to notifier on other threads.
         * WeakReference does not keep the plugin alive.
         */
        @Volatile
        private var instance: WeakReference<BlocagePlugin>? = null

        /**
         * Does nothing when no instance has been loaded or the instance has been collected.
         */
        fun notifier(pkg: String, nom: String) {
            instance?.get()?.emettre(pkg, nom)
        }
    }

    override fun load() {
        // Each load replaces the reference, so only the most recently loaded instance receives
        // events.
        instance = WeakReference(this)
    }
}
