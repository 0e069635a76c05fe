package de.zenmera.app.ui

import android.view.KeyEvent
import android.widget.EditText
import de.zenmera.app.Provider
import de.zenmera.app.R
import de.zenmera.app.runLooper
import de.zenmera.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ListsScreenTest : TvScreen() {
    @Test
    fun favouritesAndRecentsListWhatWasMarkedAndPlayed() {
        val main = dashboard(Provider.xtream())
        main.tile(R.id.row1, 1)
        val m = main.opened<BrowseActivity>()
        val grid = m.list(R.id.right)
        waitFor("Filme") { grid.childCount == 4 }
        grid.row(1).requestFocus()
        m.press(KeyEvent.KEYCODE_MENU)
        assertEquals("Zu Favoriten hinzugefügt", ShadowToast.getTextOfLatestToast())
        waitFor("Stern") { grid.rows()[1] == "★ Lola rennt (1998)" }
        grid.row(0).performClick()
        m.opened<PlayerActivity>()
        main.tile(R.id.row2, 0)
        val fav = main.opened<EntryListActivity>()
        val ctl = controller<EntryListActivity>()
        waitFor("Favoriten") { fav.list(R.id.list).rows() == listOf("Lola rennt (1998) ★ Film") }
        assertEquals("Favoriten" to "1 Eintrag   ·   Menü-Taste: Favorit", fav.text(R.id.title) to fav.text(R.id.info))
        fav.list(R.id.list).row(0).performClick()
        val p = fav.opened<PlayerActivity>()
        ctl.pause().stop()
        p.press(KeyEvent.KEYCODE_MENU)
        waitFor("entfernt") { ShadowToast.getTextOfLatestToast() == "Aus Favoriten entfernt" }
        p.finish()
        ctl.restart().resume()
        waitFor("leer") { fav.text(R.id.info) == fav.getString(R.string.hint_fav) && fav.list(R.id.list).childCount == 0 }
        main.tile(R.id.row2, 1)
        val rec = main.opened<EntryListActivity>()
        waitFor("Zuletzt") { rec.list(R.id.list).rows() == listOf("Lola rennt (1998) Film", "Das Boot (1981) Film") }
        assertEquals("Zuletzt", rec.text(R.id.title))
    }

    @Test
    fun searchFindsAllKindsFromTwoCharacters() {
        val main = dashboard(Provider.xtream())
        main.tile(R.id.row2, 2)
        val s = main.opened<EntryListActivity>()
        val q = s.findViewById<EditText>(R.id.query)
        assertTrue(q.isFocused)
        q.setText("d")
        runLooper(600)
        assertEquals("Mindestens 2 Zeichen …" to 0, s.text(R.id.info) to s.list(R.id.list).childCount)
        q.setText("da")
        waitFor("Treffer") { s.text(R.id.info).startsWith("3 Einträge") }
        val rows = s.list(R.id.list).rows()
        assertTrue(rows[0], rows[0].startsWith("1 Das Erste HD"))
        assertEquals(listOf("Das Boot (1981) Film", "Dark Serie"), rows.drop(1))
        s.list(R.id.list).row(2).performClick()
        assertEquals(SeriesActivity::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
        val a = s.list(R.id.list).adapter as EntryAdapter
        val h = s.list(R.id.list).findViewHolderForAdapterPosition(0) as EntryAdapter.VH
        a.onBindViewHolder(h, 0); a.onBindViewHolder(h, 1)
        runLooper(600)
        assertEquals(listOf("Das Boot (1981)", "Film"), texts(h.itemView))
    }
}
