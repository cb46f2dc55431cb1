/*
 * Answers the permission and device questions the plugin reports, querying the system afresh on
 * each call and keeping no state beyond the fixed store set. lire combines usage access, overlay,
 * this app's accessibility service and notifications into one Autorisations. The other checks
 * report battery-optimization exemption and whether the installer is a recognized store.
 */
package ch.sellalio.merentia

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

/**
 * Lit les autorisations spéciales nécessaires au blocage.
 */
object Droits {

    /** Sources d'installation reconnues comme boutiques (les autres alertent). */
    private val BOUTIQUES = setOf("com.android.vending", "com.sec.android.app.samsungapps")

    fun lire(ctx: Context) = Autorisations(
        usage = usage(ctx),
        superposition = Settings.canDrawOverlays(ctx),
        accessibilite = accessibilite(ctx),
        notifications = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    )

    /** Vrai si l'application échappe aux optimisations de batterie. */
    fun batterie(ctx: Context): Boolean =
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(ctx.packageName)

    /**
     * Vrai si l'application n'a pas été installée depuis une boutique reconnue
     * (ou si la source ne peut pas être lue).
     */
    fun horsBoutique(ctx: Context): Boolean = try {
        // API 30 and later use getInstallSourceInfo; older versions use the deprecated
        // getInstallerPackageName.
        val source = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            ctx.packageManager.getInstallerPackageName(ctx.packageName)
        }
        // A null installer name is not in BOUTIQUES, so it also counts as outside a store.
        source !in BOUTIQUES
    } catch (_: Exception) {
        // Any failure to read the source is reported as outside a store.
        true
    }

    private fun usage(ctx: Context): Boolean {
        val ops = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // API 29 and later use unsafeCheckOpNoThrow; older versions use the deprecated
        // checkOpNoThrow with the same arguments.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName)
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName)
        }
        // Only MODE_ALLOWED counts, so MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all read as
        // false.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    private fun accessibilite(ctx: Context): Boolean {
        // The setting holds the enabled services as colon-separated component names, and is null
        // when it is unset.
        val activees = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            ?: return false
        val monService = ComponentName(ctx, MerentiaAccessibilite::class.java).flattenToString()
        // Each entry is compared, ignoring case, with this app's accessibility service in the same
        // flattened form.
        return activees.split(':').any { it.equals(monService, ignoreCase = true) }
    }
}
