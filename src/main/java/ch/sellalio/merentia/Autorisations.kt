package ch.sellalio.merentia

/** État des autorisations indispensables au blocage. */
data class Autorisations(
    val usage: Boolean,
    val superposition: Boolean,
    val accessibilite: Boolean,
    val notifications: Boolean
) {
    /** Le blocage est armé : overlay + (usage et/ou accessibilité). */
    val suffisantes: Boolean get() = superposition && (usage || accessibilite)
}
