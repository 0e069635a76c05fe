/*
 * Screen tests on TvScreen that open browse, series and player screens for the Xtream demo
 * playlist. They wait on view contents and use request counts to tell when a preview or playback
 * really started. The live test covers category counts, now/next rows, preview on focus, the click
 * that plays only once the preview matches, and MENU moving a favourite category up. The second
 * test covers the poster grid, series seasons and an episode that plays and lands in recents.
 */
package de.zenmera.app.ui

import android.view.KeyEvent
import androidx.recyclerview.widget.GridLayoutManager
import de.zenmera.app.Provider
import de.zenmera.app.R
import de.zenmera.app.data.ItemKind
import de.zenmera.app.data.Store
import de.zenmera.app.runLooper
import de.zenmera.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BrowseScreenTest : TvScreen() {
    @Test
    fun liveCategoriesNowNextFavouritePreviewAndOpen() {
        val main = dashboard(Provider.xtream())
        main.tile(R.id.row1, 0)
        val b = main.opened<BrowseActivity>()
        val (cats, chans) = b.list(R.id.left) to b.list(R.id.right)
        waitFor("Sender") { cats.childCount == 5 && chans.adapter!!.itemCount == 8 }
        // "Alle" plus four categories, each with its channel count.
        assertEquals(listOf("Alle 8", "DE | Nachrichten 3", "DE | Sport 2", "UK | News 2", "FR | Généraliste 1"), cats.rows())
        // Each row holds the name, the running slot's times and title, and the next start after
        // "Danach".
        val nowNext = Regex("^(Das Erste HD|ZDF HD|tagesschau24) \\d\\d:\\d\\d–\\d\\d:\\d\\d   (Tagesschau|Tagesthemen|Brennpunkt) Danach \\d\\d:\\d\\d   \\w+$")
        waitFor("Jetzt/Danach") { (0..2).all { nowNext.matches(chans.rows()[it]) } }
        chans.row(0).requestFocus()
        waitFor("Vorschau") { hits("live/demo/demo/101.ts") > 0 }
        assertEquals("Das Erste HD", b.text(R.id.previewName))
        assertTrue(b.text(R.id.previewNowTime).startsWith("Jetzt  "))
        val (first, second) = chans.row(0) to chans.row(1)
        // Passing over row 1 and back within a second must not request stream 102.
        second.requestFocus(); first.requestFocus()
        runLooper(1000)
        assertEquals("Das Erste HD" to 0, b.text(R.id.previewName) to hits("live/demo/demo/102.ts"))
        // The first click on a row not yet previewed only moves the preview; the second click
        // starts PlayerActivity.
        chans.row(2).performClick()
        assertNull(shadowOf(b).nextStartedActivity)
        waitFor("Vorschau 3") { b.text(R.id.previewName) == "tagesschau24" && hits("live/demo/demo/103.ts") > 0 }
        chans.row(2).performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(b).nextStartedActivity.component!!.className)
        // The queue holds all 8 live channels, with the clicked row at index 2.
        assertEquals(List(8) { ItemKind.LIVE } to 2, PlayQueue.items.map { it.kind } to PlayQueue.index)
        cats.row(2).requestFocus()
        waitFor("Sport") { chans.adapter!!.itemCount == 2 }
        b.press(KeyEvent.KEYCODE_MENU)
        // The favourite category gets a star and moves just below "Alle".
        waitFor("Favorit oben") { cats.rows()[1] == "★ DE | Sport 2" }
        assertEquals(listOf("Alle 8", "★ DE | Sport 2", "DE | Nachrichten 3", "UK | News 2", "FR | Généraliste 1"), cats.rows())
    }

    @Test
    fun postersSeriesSeasonsAndEpisodePlays() {
        val main = dashboard(Provider.xtream())
        main.tile(R.id.row1, 1)
        val m = main.opened<BrowseActivity>()
        waitFor("Filme") { m.list(R.id.right).childCount == 4 }
        // Movies show as a grid, titled with their year.
        assertTrue(m.list(R.id.right).layoutManager is GridLayoutManager)
        assertEquals(listOf("Das Boot (1981)", "Lola rennt (1998)", "Der Schuh des Manitu (2001)", "Le Fabuleux Destin d'Amélie Poulain (2001)"),
            m.list(R.id.right).rows())
        main.tile(R.id.row1, 2)
        val s = main.opened<BrowseActivity>()
        waitFor("Serien") { s.list(R.id.right).rows() == listOf("Dark", "Sherlock") }
        s.list(R.id.right).row(0).performClick()
        val d = s.opened<SeriesActivity>()
        val (seasons, eps) = d.list(R.id.left) to d.list(R.id.right)
        waitFor("Staffeln") { seasons.childCount == 2 && eps.childCount == 3 }
        assertEquals("Dark", d.text(R.id.title))
        // Each season row carries its episode count.
        assertEquals(listOf("Staffel 1 3", "Staffel 2 2"), seasons.rows())
        assertEquals(listOf("Geheimnisse Folge", "Lügen Folge", "Vergangenheit und Gegenwart Folge"), eps.rows())
        seasons.row(1).performClick()
        waitFor("Staffel 2") { eps.rows() == listOf("Anfänge und Enden Folge", "Dunkle Materie Folge") }
        assertEquals("Staffel 2" to "2 Folgen", d.text(R.id.header) to d.text(R.id.info))
        eps.row(1).performClick()
        val p = d.opened<PlayerActivity>()
        assertEquals("Dunkle Materie", p.text(R.id.oName))
        // Playback is shown by the request for stream 30202.mkv, after which the episode is first
        // in recents.
        waitFor("Folge läuft") { hits("series/demo/demo/30202.mkv") > 0 }
        assertEquals("Dunkle Materie", Store.recents().first().name)
    }
}
