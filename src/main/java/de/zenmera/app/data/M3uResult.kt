/*
 * Parser output: optional EPG URL, categories in first-seen order, entries.
 */
package de.zenmera.app.data

data class M3uResult(
    val epgUrl: String?,
    val categories: List<Category>,
    val entries: List<Entry>,
)
