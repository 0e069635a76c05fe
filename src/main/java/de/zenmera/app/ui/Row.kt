package de.zenmera.app.ui

/** One row in the shared list layout: mark · title/sub · count.
 *  `count` is the muted right-hand detail column. */
data class Row(
    val id: String,
    val title: String,
    val sub: String? = null,
    val mark: String? = null,     // short left badge
    val count: String? = null,    // optional trailing number/detail
    /** Optional mark color; null = renderer default. */
    val markColor: Int? = null,
    /** Display name used by compact rows. Null = `title`. */
    val display: String? = null,
)
