/*
 * Pairs a season number with the list of its episode entries.
 */
package de.zenmera.app.data

data class Season(val number: Int, val episodes: List<Entry>)
