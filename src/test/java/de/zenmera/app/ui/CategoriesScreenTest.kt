package de.zenmera.app.ui

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import de.zenmera.app.Provider
import de.zenmera.app.R
import de.zenmera.app.data.Store
import de.zenmera.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class CategoriesScreenTest : TvScreen() {
    private lateinit var main: MainActivity

    /** Playlists → OK on the playlist → "Kategorien". */
    private fun categories(): CategoriesActivity {
        main = dashboard(Provider.xtream())
        main.tile(R.id.row2, 3)
        val pl = main.opened<PlaylistsActivity>()
        pl.list(R.id.list).row(0).performClick()
        shadowOf(dialog()).clickOnItem(2)
        return pl.opened<CategoriesActivity>().also { c -> waitFor("Kategorien") { c.list(R.id.list).childCount == 4 } }
    }

    private fun CategoriesActivity.tabs() = listOf(R.id.tabLive, R.id.tabMovie, R.id.tabSeries).map { text(it) }

    @Test
    fun tabsCountSwitchHidesInLiveTvAndFilterLimitsAllOnOff() {
        val c = categories()
        val list = c.list(R.id.list)
        assertEquals(listOf("Live-TV  4/4", "Filme  2/2", "Serien  2/2"), c.tabs())
        assertEquals("✓ DE | Nachrichten 3 Einträge", list.rows()[0])
        list.row(2).performClick()
        waitFor("aus") { list.rows()[2] == "✗ UK | News ausgeblendet" }
        assertEquals("Live-TV  3/4", c.tabs()[0])
        main.tile(R.id.row1, 0)
        val b = main.opened<BrowseActivity>()
        waitFor("Live-TV") { b.list(R.id.left).childCount == 4 }
        assertEquals(listOf("Alle 6", "DE | Nachrichten 3", "DE | Sport 2", "FR | Généraliste 1"), b.list(R.id.left).rows())
        c.type(R.id.filter to "de")
        waitFor("Filter") { list.childCount == 2 }
        assertEquals(listOf("✓ DE | Nachrichten 3 Einträge", "✓ DE | Sport 2 Einträge"), list.rows())
        c.click(R.id.allOff)
        assertEquals("Live-TV  1/4", c.tabs()[0])
        c.type(R.id.filter to "")
        waitFor("alle") { list.childCount == 4 }
        assertEquals(listOf("✗", "✗", "✗", "✓"), list.rows().map { it.take(1) })
        c.type(R.id.filter to "de")
        c.click(R.id.allOn)
        assertEquals(listOf("Live-TV  3/4", "Filme  2/2", "Serien  2/2"), c.tabs())
        assertEquals(setOf("LIVE|3"), Store.playlists()[0].disabledCategories)
    }

    @Test
    fun quickFiltersPreviewApplyAndOwnTagDeletes() {
        val c = categories()
        val chips = c.findViewById<LinearLayout>(R.id.chips)
        fun chip(tag: String) = chips.findViewWithTag<View>(tag)
        assertEquals(listOf("DE  2", "EN  1", "US  0", "RO  0", "Sports  1", "+ Tag"), texts(chips))
        chip("tag:DE").performClick()
        assertEquals("Vorschau DE: 2 AN · 2 AUS von 4 (2 Änderungen) → „Übernehmen“ drücken", c.text(R.id.preview))
        chip("apply").performClick()
        assertEquals("Übernommen: 2 an, 2 aus", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Live-TV  2/4", "Filme  2/2", "Serien  2/2"), c.tabs())
        chip("add").performClick()
        (shadowOf(dialog()).view as EditText).setText("FR")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("FR-Chip") { texts(chips).contains("FR  1") }
        chip("tag:FR").performClick()
        assertEquals("Vorschau DE + FR: 3 AN · 1 AUS von 4 (1 Änderungen) → „Übernehmen“ drücken", c.text(R.id.preview))
        chip("apply").performClick()
        assertEquals(listOf("Live-TV  3/4", "Filme  2/2", "Serien  2/2"), c.tabs())
        assertEquals(setOf("LIVE|3"), Store.playlists()[0].disabledCategories)
        chip("tag:FR").performLongClick()
        assertEquals("Tag „FR“ löschen?", shadowOf(dialog()).message)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("gelöscht") { chip("tag:FR") == null }
        assertEquals(emptyList<String>(), Store.customTags())
    }
}
