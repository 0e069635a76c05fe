package de.zenmera.app.data

/**
 * Geladener Stand einer Art: alle Kategorien, die Einträge erlaubter Kategorien und die beim
 * Laden ausgeschlossenen Kategorie-Schlüssel.
 */
data class CachedSection(
    val categories: List<Category>,
    val entries: List<Entry>,
    val excluded: Set<String>,
    val fetchedAt: Long,
)
