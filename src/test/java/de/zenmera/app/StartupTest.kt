/*
 * Checks a cold start from an empty store. The Application from the manifest is ZenmeRaApp, and
 * MainActivity shows three tiles in the first row and four in the second. The status reads "Keine
 * Playlist", and the footer ends with the store's PIN, which must be exactly four digits.
 */
package de.zenmera.app

import android.widget.TextView
import de.zenmera.app.data.Store
import de.zenmera.app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @Test
    fun appStartsToDashboard() {
        freshStore()
        assertTrue(RuntimeEnvironment.getApplication() is ZenmeRaApp)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(3, a.findViewById<android.widget.LinearLayout>(R.id.row1).childCount)
        assertEquals(4, a.findViewById<android.widget.LinearLayout>(R.id.row2).childCount)
        assertEquals("Keine Playlist", a.findViewById<TextView>(R.id.status).text.toString())
        assertTrue(a.findViewById<TextView>(R.id.footer).text.endsWith("PIN ${Store.pin}"))
        assertTrue(Store.pin.matches(Regex("\\d{4}")))
    }
}
