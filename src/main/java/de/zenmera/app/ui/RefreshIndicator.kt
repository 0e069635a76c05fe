/*
 * Overlay bar added to the activity's content view. It shows the current refresh step and progress
 * while a refresh runs, and its errors afterwards. attach registers a RefreshState listener and
 * draws the current state at once, and detach removes it.
 */
package de.zenmera.app.ui

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.zenmera.app.R
import de.zenmera.app.data.RefreshState

/**
 * Hinweis-Leiste über dem Bildschirm: Schritt und Fortschritt einer laufenden Aktualisierung,
 * danach ihre Fehler; sonst ausgeblendet. Hört nur zwischen attach() und detach() zu.
 */
class RefreshIndicator(act: Activity) {
    private val content: ViewGroup = act.findViewById(android.R.id.content)
    /**
     * Inflated against content for its layout parameters but not attached, since init adds it
     * once.
     */
    private val box: View = LayoutInflater.from(act).inflate(R.layout.refresh_indicator, content, false)
    private val spin: View = box.findViewById(R.id.refreshSpin)
    private val text: TextView = box.findViewById(R.id.refreshText)
    private val listener: (RefreshState.State) -> Unit = { show(it) }

    init { content.addView(box) }

    fun attach() {
        RefreshState.add(listener)
        show(RefreshState.state)
    }

    fun detach() { RefreshState.remove(listener) }

    private fun show(s: RefreshState.State) {
        // After a run, the bar stays visible only while errors remain.
        box.visibility = if (s.running || s.errors.isNotEmpty()) View.VISIBLE else View.GONE
        spin.visibility = if (s.running) View.VISIBLE else View.GONE
        text.text = if (s.running) "Aktualisiere ${s.step}  ${s.done}/${s.total}"
        else "Aktualisierung mit Fehlern:\n" + s.errors.joinToString("\n")
    }
}
