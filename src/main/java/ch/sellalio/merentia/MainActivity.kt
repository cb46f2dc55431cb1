/*
 * Registers BlocagePlugin before super.onCreate, because the bridge creates the registered
 * plug-ins during onCreate.
 */
package ch.sellalio.merentia

import android.os.Bundle
import com.getcapacitor.BridgeActivity

/** Activité de l'application : enregistre le plug-in Blocage auprès du pont. */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(BlocagePlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
