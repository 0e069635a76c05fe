package de.zenmera.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import de.zenmera.app.data.ContentRepo
import de.zenmera.app.data.Playlist
import de.zenmera.app.data.Store
import de.zenmera.app.freshStore
import de.zenmera.app.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import providerstub.ProviderStub

/** Screen tests run on a 1080p TV and leave the store empty for the next test class. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
abstract class TvScreen {
    /** Closes the screens (their Store and ContentRepo listeners go with them), then empties the store. */
    @After
    fun closeScreens() {
        screens.forEach { it.close() }
        screens.clear()
        freshStore()
    }
}

val screens = ArrayList<ActivityController<*>>()

fun <T : Activity> ActivityController<T>.shown(): T = also { screens += it }.setup().get()

/** The dashboard after an app start with [lists] stored (the start refresh has run). */
fun dashboard(vararg lists: Playlist): MainActivity {
    freshStore()
    lists.forEach { Store.add(it) }
    if (lists.isNotEmpty() && ContentRepo.refreshAll("Test")) waitFor("Aktualisierung") { !ContentRepo.isRefreshing() }
    InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
    return Robolectric.buildActivity(MainActivity::class.java).shown()
}

/** Builds the screen this one started, as Android would. */
inline fun <reified T : Activity> Activity.opened(): T {
    val i = shadowOf(this).nextStartedActivity
    assertEquals(T::class.java.name, i?.component?.className)
    return Robolectric.buildActivity(T::class.java, i).shown()
}

/** The controller of the shown [T] screen, to stop and start it again around another screen, as Android does. */
inline fun <reified T : Activity> controller() = screens.first { it.get() is T }

fun MainActivity.tile(row: Int, i: Int) = findViewById<LinearLayout>(row).getChildAt(i).performClick()
fun Activity.click(id: Int) = findViewById<View>(id).performClick()
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
fun Activity.type(vararg f: Pair<Int, String>) = f.forEach { (id, s) -> findViewById<EditText>(id).setText(s) }
fun Activity.list(id: Int): RecyclerView = findViewById(id)
fun Activity.press(code: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { dispatchKeyEvent(KeyEvent(it, code)) }
fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
fun hits(path: String) = ProviderStub.HITS[path]?.get() ?: 0

/** The visible, non-empty texts under [v]. */
fun texts(v: View): List<String> = if (v.visibility != View.VISIBLE) emptyList() else when (v) {
    is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

fun RecyclerView.rows() = (0 until childCount).map { texts(getChildAt(it)).joinToString(" ") }
fun RecyclerView.row(i: Int): View {
    scrollToPosition(i)
    waitFor("Zeile $i") { findViewHolderForAdapterPosition(i) != null }
    return findViewHolderForAdapterPosition(i)!!.itemView
}
