/*
 * Drives the app by hand under Robolectric rather than checking anything. It sets up MainActivity
 * in a TV-sized landscape configuration, runs the main looper in real time and replays the keys
 * given in system properties. It then prints the visible text tree and, in native graphics mode,
 * saves a PNG. The controller stack is shared state: runFor pushes a controller when the top
 * activity starts another and pops one that finishes. press, focused and the final dump act on a
 * showing dialog first, else on the top activity.
 */
package de.zenmera.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import de.zenmera.app.ui.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowDialog
import providerstub.ProviderStub

/**
 * Starts the app in Robolectric as a user would (README): the Application from the manifest,
 * then MainActivity, with the main looper run in real time. Not a test: run it with -Dtest=Start.
 * -Dseconds=N (wait before and after the keys), -Dkeys=DPAD_DOWN,ENTER,text=abc,wait=5,
 * -Dstub=PORT (also serves the provider stand-in), -Dpng=FILE (with -Drobolectric.graphicsMode=NATIVE).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class Start {
    /**
     * Controllers in start order; MainActivity is the first and is never popped, since runFor pops
     * only while more than one remains.
     */
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val top get() = stack.last().get()

    @Test
    fun run() {
        System.getProperty("stub")?.let { ProviderStub.start(it.toInt(), File("stubs/catalog.txt").toPath()) }
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        stack += Robolectric.buildActivity(MainActivity::class.java).setup()
        val seconds = (System.getProperty("seconds") ?: "5").toDouble()
        runFor(seconds)
        // Blank tokens are dropped, and every token is followed by 0.5 s of looper time. For
        // example "DPAD_DOWN,text=ab,wait=2" presses KEYCODE_DPAD_DOWN, appends "ab" to the
        // focused field, then waits 2 s. A text cannot contain a comma.
        for (k in System.getProperty("keys").orEmpty().split(',').filter { it.isNotBlank() }) {
            when {
                k.startsWith("wait=") -> runFor(k.substringAfter('=').toDouble())
                // Throws when nothing has focus or the focused view is not an EditText.
                k.startsWith("text=") -> (focused() as EditText).append(k.substringAfter('='))
                else -> press(KeyEvent.keyCodeFromString("KEYCODE_" + k.trim()))
            }
            runFor(0.5)
        }
        runFor(seconds)
        val root = dialog()?.window?.decorView ?: top.window.decorView
        println("=== " + top.javaClass.simpleName + (if (dialog() != null) " + Dialog" else ""))
        texts(root, "")
        // Robolectric draws for real only in its native graphics mode (x86_64 Linux, macOS, Windows).
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) return
        val png = File(System.getProperty("png") ?: "target/screen.png")
        // A view not yet laid out has zero size; coerceAtLeast(1) gives createBitmap a valid size.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== PNG: " + png.absolutePath)
    }

    /**
     * The latest dialog may already be dismissed, hence the isShowing filter.
     */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun focused(): View? = (dialog()?.window ?: top.window).decorView.findFocus()

    /** A key as the system hands it on: to the window, else D-pad focus moves. */
    private fun press(code: Int) {
        val w = dialog()?.window ?: top.window
        val now = SystemClock.uptimeMillis()
        val send = { action: Int -> KeyEvent(now, now, action, code, 0).let { dialog()?.dispatchKeyEvent(it) ?: top.dispatchKeyEvent(it) } }
        // Non-short-circuit or, so the up event is sent even when the down event was handled.
        val handled = send(KeyEvent.ACTION_DOWN) or send(KeyEvent.ACTION_UP)
        val dir = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)[code]
        // Only an unhandled D-pad key moves focus, searching from the focused view inside the
        // window's decor; with no candidate nothing happens.
        if (!handled && dir != null) FocusFinder.getInstance().findNextFocus(w.decorView as ViewGroup, focused(), dir)?.requestFocus(dir)
    }

    /** Runs the main looper in real time; follows started and finished screens as Android would. */
    private fun runFor(s: Double) {
        // Wall-clock deadline: each pass advances looper time by 50 ms and sleeps 50 ms, so 2 s is
        // about 40 passes. Only one start or finish is handled per pass.
        val end = System.currentTimeMillis() + (s * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            val next: Intent? = shadowOf(top).nextStartedActivity
            if (next != null) {
                stack.last().pause().stop()
                // The class comes from the intent's component, and the intent itself is handed to
                // the new activity so it sees the extras. The covered screen stays on the stack,
                // paused and stopped.
                @Suppress("UNCHECKED_CAST")
                stack += Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup()
            } else if (top.isFinishing && stack.size > 1) {
                // The finishing top is paused, stopped, destroyed and removed before the one below
                // comes back.
                stack.removeAt(stack.size - 1).pause().stop().destroy()
                stack.last().restart().resume()      // restart() runs onRestart and onStart
            }
        }
    }

    /**
     * Depth-first dump. A view that is not visible hides its whole subtree. TextViews with text
     * and every EditText, with its hint in brackets, are printed, with line breaks shown as " / ".
     * The focused view gets "> ", and children of a focused group are indented two more spaces.
     */
    private fun texts(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && (v.text.isNotEmpty() || v is EditText))
            println(indent + (if (v.isFocused) "> " else "") + v.text.toString().replace("\n", " / ") + (if (v is EditText) " [${v.hint ?: ""}]" else ""))
        else if (v.isFocused) println("$indent> (${v.javaClass.simpleName})")
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), if (v.isFocused) "$indent  " else indent)
    }
}
