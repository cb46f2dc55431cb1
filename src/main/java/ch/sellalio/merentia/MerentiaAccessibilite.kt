/*
 * Passes the package of each window-state change to Interception.premierPlan. Other event types
 * and events without a package are ignored, and an interruption needs no action.
 */
package ch.sellalio.merentia

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/** Service d'accessibilité : signale l'app de chaque fenêtre qui passe au premier plan. */
class MerentiaAccessibilite : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        event.packageName?.let { Interception.premierPlan(this, it.toString()) }
    }

    override fun onInterrupt() {}
}
