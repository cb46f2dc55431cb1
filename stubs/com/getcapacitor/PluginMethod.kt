// Remplace le pont Capacitor (absent ici) : marque les méthodes que la page appelle.
package com.getcapacitor

@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod
