/*
 * One guide entry: start and stop times, title, optional description.
 */
package de.zenmera.app.data

data class EpgProgram(val start: Long, val stop: Long, val title: String, val description: String? = null)
