/*
 * Foreground service that runs a tick once a second on the main looper. Each tick passes every
 * ACTIVITY_RESUMED usage event since the previous tick to Interception. It then compares the new
 * permission verdict with the previous one and lets Regles.retrait record a drop. The companion
 * starts and stops the service and exposes enMarche.
 */
package ch.sellalio.merentia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/** Service de premier plan : chaque seconde, l'app au premier plan et les retraits d'autorisations. */
class VeilleService : Service() {

    private val boucle = Handler(Looper.getMainLooper())
    /**
     * Start of the next query window, set at creation so events from before the service are never
     * read.
     */
    private var derniereLecture = System.currentTimeMillis()
    /**
     * Verdict seen at the previous tick; set in onCreate so the first tick compares against the
     * state at start.
     */
    private var suffisantes = false

    /**
     * Reposts itself after each run, giving one tick per second until onDestroy removes it.
     */
    private val tour: Runnable = Runnable {
        veiller()
        boucle.postDelayed(tour, 1000)
    }

    override fun onCreate() {
        super.onCreate()
        enMarche = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CANAL, getString(R.string.canal_veille), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(getString(R.string.canal_veille))
            .build()
        // The service is started with startForegroundService, so it must enter the foreground
        // promptly, before the first tick.
        startForeground(1, notification)
        suffisantes = Droits.lire(this).suffisantes
        boucle.postDelayed(tour, 1000)
    }

    override fun onBind(intent: Intent?) = null

    override fun onDestroy() {
        boucle.removeCallbacks(tour)
        enMarche = false
        super.onDestroy()
    }

    private fun veiller() {
        val maintenant = System.currentTimeMillis()
        val usm = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val evenements = usm.queryEvents(derniereLecture, maintenant)
        // Each window starts where the last one ended, so every event is read in exactly one tick.
        derniereLecture = maintenant
        val e = UsageEvents.Event()
        while (evenements.getNextEvent(e)) {
            if (e.eventType == UsageEvents.Event.ACTIVITY_RESUMED) Interception.premierPlan(this, e.packageName)
        }
        // Keeps the previous verdict. retrait returns null unless the verdict went from sufficient
        // to insufficient while blocking is on, so most ticks write nothing.
        val avant = suffisantes
        suffisantes = Droits.lire(this).suffisantes
        Stockage.modifier(this) { Regles.retrait(it, avant, suffisantes, maintenant) }
    }

    companion object {
        private const val CANAL = "veille"

        /** Vrai de la création du service à sa destruction. */
        @Volatile
        var enMarche = false
            private set

        /**
         * Uses startForegroundService on Android 8 and later and startService before that.
         */
        fun demarrer(ctx: Context) = ContextCompat.startForegroundService(ctx, Intent(ctx, VeilleService::class.java))

        fun arreter(ctx: Context) = ctx.stopService(Intent(ctx, VeilleService::class.java))
    }
}
