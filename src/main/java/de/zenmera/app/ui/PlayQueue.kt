package de.zenmera.app.ui

import de.zenmera.app.data.Entry

/** Warteschlange des aktuell abzuspielenden Inhalts (plus Zap-Position). */
object PlayQueue {
    /**
     * Shared across screens. Readers use getOrNull, so an index outside items counts as "nothing
     * to play".
     */
    var items: List<Entry> = emptyList()
    var index: Int = 0
}
