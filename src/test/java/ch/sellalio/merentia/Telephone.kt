/*
 * Robolectric harness standing in for the phone. It installs fake launcher apps, builds
 * MainActivity and drives the plug-in, the watch service and the accessibility service. Started
 * activities and emitted events are drained on each read. appeler mirrors start and stop requests
 * onto a ServiceController, so the watch loop runs only when the plug-in asks for it.
 */
package ch.sellalio.merentia

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import com.getcapacitor.JSObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/** La part du téléphone, sous Robolectric. */
class Telephone(apps: Map<String, String>) {
    val app = RuntimeEnvironment.getApplication()
    private var veille: ServiceController<VeilleService>? = null

    init {
        val pm = shadowOf(app.packageManager)
        for ((pkg, nom) in apps) {
            // Interception is a process-wide object that outlives each test, so its last arrival
            // is cleared for every listed app.
            Interception.oublier(pkg)
            val principale = ComponentName(pkg, "$pkg.Principale")
            // Each app gets a launcher activity labelled with its name, so it can be listed and
            // launched.
            pm.addActivityIfNotPresent(principale).nonLocalizedLabel = nom
            pm.addIntentFilterForActivity(principale, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    /**
     * setup drives onCreate, which creates and loads BlocagePlugin through the stub bridge.
     */
    val activite: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Appel de la page, puis la veille créée ou détruite comme demandé. */
    fun appeler(methode: String, options: JSObject = JSObject()) = activite.appeler("Blocage", methode, options).also {
        // Consumes every queued start request but builds the service only once, as repeated starts
        // of a running service do not create it again.
        while (shadowOf(app).nextStartedService != null) veille = veille ?: Robolectric.buildService(VeilleService::class.java).create()
        // A stop destroys the controller if there is one and clears it; let discards the result to
        // yield null.
        if (shadowOf(app).nextStoppedService != null) veille = veille?.destroy().let { null }
    }

    /** [pkg] au premier plan, vu par l'usage et/ou l'accessibilité, puis une seconde. */
    fun premierPlan(pkg: String, usage: Boolean = true, accessibilite: Boolean = true) {
        if (usage) {
            val quand = System.currentTimeMillis()
            shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(pkg, quand, UsageEvents.Event.ACTIVITY_RESUMED)
            // Waits until the clock passes the event time, so the next poll window, which ends at
            // the current time, includes the event.
            while (System.currentTimeMillis() <= quand) Thread.sleep(1)
        }
        if (accessibilite) {
            val e = AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg }
            Robolectric.setupService(MerentiaAccessibilite::class.java).onAccessibilityEvent(e)
        }
        // One second of main-looper time runs one watch tick if the service exists.
        seconde()
    }

    fun seconde() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Drains every started activity, so later calls see only new ones.
     */
    fun demarrees(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    fun evenements() = activite.evenements.toList().also { activite.evenements.clear() }
}
