// Remplace le pont Capacitor (absent ici) : nom du plug-in vu de la page.
package com.getcapacitor.annotation

@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(val name: String)
