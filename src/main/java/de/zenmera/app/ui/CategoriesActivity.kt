/*
 * Lets the user switch the categories of one playlist on or off, separately for each kind (live,
 * movies, series), with a search field and tag-based quick filters. onCreate reads the playlist id
 * and starting kind from the intent, wires the tabs, list and buttons, and then loads every
 * category state in a lifecycle coroutine. Every change is written through Store.updateCategories
 * and copied into the local `states` list, so nothing has to be reloaded, and the tabs, chips,
 * preview and list are then redrawn. The chip selection in `selTags` is only a pending choice
 * until applyTags saves it for the current kind. `shown` is rebuilt by render, and toggle and
 * setAll read it, so render must run after any change to `states`, `kind` or the search text.
 */
package de.zenmera.app.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.zenmera.app.R
import de.zenmera.app.data.CategoryState
import de.zenmera.app.data.ContentRepo
import de.zenmera.app.data.ItemKind
import de.zenmera.app.data.Store
import de.zenmera.app.data.Tags
import kotlinx.coroutines.launch

/**
 * Kategorien einer Playlist je Bereich ein- und ausschalten, mit Schnellfiltern.
 * Die Anzeige kommt aus [ContentRepo.categoryStates].
 */
class CategoriesActivity : ComponentActivity() {

    /**
     * Playlist id from the "id" extra, and the key for every Store call. onCreate finishes early
     * if it or its playlist is missing.
     */
    private lateinit var id: String
    private lateinit var info: TextView
    private lateinit var filter: EditText
    private lateinit var adapter: RowAdapter
    private lateinit var list: RecyclerView
    private lateinit var chips: LinearLayout
    private lateinit var preview: TextView

    /**
     * Category states of all kinds. They stay empty until the coroutine in onCreate finishes, so
     * the tabs show no counts and the list is empty until then.
     */
    private var states: List<CategoryState> = emptyList()
    private var errors: List<String> = emptyList()
    private var kind: ItemKind = ItemKind.LIVE
    /**
     * Rows currently in the adapter, in the same order. toggle indexes this list with an adapter
     * position, so it must match what the list shows.
     */
    private var shown: List<CategoryState> = emptyList()
    /**
     * LinkedHashMap keeps the tabs in insertion order: LIVE, MOVIE, SERIES.
     */
    private val tabs = LinkedHashMap<ItemKind, Button>()

    // Schnellfilter: passende Kategorien gehen beim Übernehmen an, alle anderen aus.
    private var selTags: List<String> = emptyList()   // ausgewählte Tag-Namen (Multi-Auswahl)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categories)
        // finish() returns Unit, so `return finish()` leaves onCreate before any view is wired.
        id = intent.getStringExtra("id") ?: return finish()
        val playlist = Store.get(id) ?: return finish()
        // An unknown name such as "MOVIES" makes valueOf throw. runCatching catches the exception
        // and falls back to LIVE.
        kind = runCatching { ItemKind.valueOf(intent.getStringExtra("kind") ?: "LIVE") }
            .getOrDefault(ItemKind.LIVE)
        findViewById<TextView>(R.id.title).text = "Kategorien · ${playlist.name}"
        info = findViewById(R.id.info)
        filter = findViewById(R.id.filter)
        list = findViewById(R.id.list)
        chips = findViewById(R.id.chips)
        preview = findViewById(R.id.preview)
        // Schnellfilter sind pro Bereich gespeichert — Live, Filme und Serien
        // filtern also unabhängig.
        selTags = playlist.tagFilters[kind.name] ?: emptyList()
        tabs[ItemKind.LIVE] = findViewById(R.id.tabLive)
        tabs[ItemKind.MOVIE] = findViewById(R.id.tabMovie)
        tabs[ItemKind.SERIES] = findViewById(R.id.tabSeries)
        tabs.forEach { (k, b) -> b.setOnClickListener { selectTab(k) } }
        // The click callback passes the adapter position to toggle(pos) and ignores the second
        // argument.
        adapter = RowAdapter({ pos, _ -> toggle(pos) })
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // Achtung: berücksichtigt den Suchfilter — bei aktivem Suchbegriff nur die
        // gefilterten Kategorien.
        findViewById<Button>(R.id.allOn).setOnClickListener { setAll(disabled = false) }
        findViewById<Button>(R.id.allOff).setOnClickListener { setAll(disabled = true) }
        filter.addTextChangedListener(object : TextWatcher {
            // Each edit re-filters the list and updates the info line.
            override fun afterTextChanged(s: Editable?) = render()
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
        })
        // Tastatur-Aktion → direkt in die Liste springen.
        filter.setOnEditorActionListener { _, _, _ -> list.requestFocus(); false }

        renderTabs()
        info.setText(R.string.loading)
        tabs[kind]?.requestFocus()
        // After the load, states and errors are replaced and every view is rebuilt. Load errors
        // appear only in the info line.
        lifecycleScope.launch {
            val (s, e) = ContentRepo.categoryStates(playlist)
            states = s
            errors = e
            renderTabs()
            renderChips()
            render()
        }
    }

    override fun onStop() {
        super.onStop()
        ContentRepo.trim()
    }

    private fun selectTab(k: ItemKind) {
        kind = k
        // Schnellfilter-Set des Bereichs holen.
        selTags = Store.get(id)?.tagFilters?.get(k.name) ?: emptyList()
        renderTabs()
        renderChips()
        render()
        list.scrollToPosition(0)
    }

    // ---- Auswahl-Filter ----

    private fun tagDefs() = Tags.all(Store.customTags())
    /**
     * Selected names are matched to definitions ignoring case. A selected name that has no
     * definition, such as a deleted tag, is ignored.
     */
    private fun selectedDefs() = tagDefs().filter { d -> selTags.any { it.equals(d.name, ignoreCase = true) } }
    /**
     * Always false when nothing is selected, so no row gets "✓passt" and the preview counts no
     * matches.
     */
    private fun matchSel(c: CategoryState) =
        selTags.isNotEmpty() && Tags.matchesAny(c.name, selectedDefs())

    /** Chip-Leiste: ein Chip je Schnellfilter mit Trefferzahl, eigene per langem OK
     *  löschbar. Mehrfachauswahl; "+ Tag" fügt eigene hinzu; "Übernehmen" schaltet
     *  passende Kategorien an, alle anderen aus. */
    fun renderChips() {
        // Remembers the View.tag of the focused chip (for example "tag:Kids", "add" or "apply")
        // before all chips are removed, so focus can be restored after the rebuild.
        val keep = (currentFocus as? Button)?.tag
        chips.removeAllViews()
        val c = states.filter { it.kind == kind }
        val dp = resources.displayMetrics.density
        fun chip(label: String, tagId: String, active: Boolean, onClick: () -> Unit, onLongClick: (() -> Unit)? = null) = Button(this, null, 0, R.style.Btn).apply {
            text = label
            tag = tagId
            isSelected = active
            textSize = 16f
            val h = (44 * dp).toInt()
            minHeight = h; minimumHeight = h
            setPadding((16 * dp).toInt(), 0, (16 * dp).toInt(), 0)
            setOnClickListener { onClick() }
            if (onLongClick != null) setOnLongClickListener { onLongClick(); true }
            chips.addView(this, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                rightMargin = (8 * dp).toInt()
            })
        }
        // Local helper, separate from toggle(pos). `on` is the state before the click: if it was
        // selected, every case-insensitive match is removed; otherwise the name is appended.
        fun toggle(name: String, on: Boolean) { selTags = if (on) selTags.filterNot { it.equals(name, true) } else selTags + name }
        tagDefs().forEach { t ->
            val cnt = c.count { Tags.matches(it.name, t) }
            val on = selTags.any { it.equals(t.name, true) }
            // Only tags whose name is not built in get a long-click delete.
            val custom = Tags.BUILTIN.none { it.name == t.name }
            chip((if (on) "✓ " else "") + t.name + "  " + cnt, "tag:" + t.name,
                on, { toggle(t.name, on); renderChips(); render() },
                onLongClick = if (custom) ({ confirmDelete(t.name) }) else null)
        }
        chip("+ Tag", "add", false, { addTag() })
        val applied = Store.get(id)?.tagFilters?.get(kind.name) ?: emptyList()
        // The apply chip also appears when nothing is selected but a saved filter exists, so that
        // filter can be removed. In that case it is labelled "Filter entfernen".
        if (selTags.isNotEmpty() || applied.isNotEmpty()) {
            chip(if (selTags.isEmpty()) "Filter entfernen" else "Übernehmen", "apply", false, { applyTags() })
        }
        // Fokus nach dem Neuaufbau auf dem zuvor fokussierten Chip halten.
        keep?.let { key ->
            for (i in 0 until chips.childCount) {
                val v = chips.getChildAt(i)
                if (v.tag == key) { v.requestFocus(); break }
            }
        }
        renderPreview()
    }

    private fun renderPreview() {
        val c = states.filter { it.kind == kind }
        val active = Store.get(id)?.tagFilters?.get(kind.name) ?: emptyList()
        preview.visibility = android.view.View.VISIBLE
        preview.text = when {
            selTags.isNotEmpty() -> {
                val wouldOn = c.count { matchSel(it) }
                // Counts the categories that would flip. A disabled one that matches turns on, and
                // an enabled one that does not match turns off. Example: 10 categories, 3 matching
                // (2 of them disabled), 5 non-matching enabled gives 3 on, 7 off and 7 changes.
                val changes = c.count { it.disabled == matchSel(it) }
                "Vorschau ${selTags.joinToString(" + ")}: $wouldOn AN · ${c.size - wouldOn} AUS von ${c.size} ($changes Änderungen) → „Übernehmen“ drücken"
            }
            active.isNotEmpty() -> "Aktiver Schnellfilter: ${active.joinToString(", ")} – „Filter entfernen“ lässt die Schalter wie sie sind"
            else -> "Schnellfilter wählen (mehrere möglich): passende Kategorien AN, alle anderen AUS. Lange OK auf eigenem Tag = löschen"
        }
    }

    /** Anwenden: passende Kategorien AN, alle anderen Kategorien GENAU dieses Bereichs
     *  (Live/Filme/Serien) AUS. Die Auswahl wird je Bereich gemerkt. */
    private fun applyTags() {
        val c = states.filter { it.kind == kind }
        // With an empty selection, both lists stay empty. Only the empty tag list is saved for the
        // kind, and every switch keeps its state.
        val allow = if (selTags.isEmpty()) emptyList() else c.filter { matchSel(it) }.map { it.key }
        val hide = if (selTags.isEmpty()) emptyList() else c.filter { !matchSel(it) }.map { it.key }
        Store.updateCategories(id, allow, hide, kind.name, selTags)
        // States lokal nachziehen (gleiche Logik).
        val an = allow.toSet(); val aus = hide.toSet()
        // Mirrors the Store update locally. Keys outside both sets, including those of other
        // kinds, stay unchanged.
        states = states.map { when (it.key) { in an -> it.copy(disabled = false); in aus -> it.copy(disabled = true); else -> it } }
        android.widget.Toast.makeText(this, if (selTags.isEmpty())
            "Schnellfilter entfernt" else
            "Übernommen: ${allow.size} an, ${hide.size} aus", android.widget.Toast.LENGTH_SHORT).show()
        renderTabs(); renderChips(); render()
    }

    /** "+ Tag" = den eigenen Schnellfilter hinzufügen (ein Stichwort → Liste). */
    private fun addTag() {
        val input = EditText(this).apply { hint = "z. B. NL, TR, Kids"; setSingleLine() }
        android.app.AlertDialog.Builder(this)
            .setTitle("Eigener Schnellfilter")
            .setView(input)
            .setPositiveButton("Hinzufügen") { _, _ ->
                val t = input.text.toString().trim(); if (t.isNotEmpty()) {
                    // The trimmed name is appended without a duplicate check.
                    Store.setCustomTags(Store.customTags() + t)
                    // Das bloße Anlegen wählt den Schnellfilter nicht aus.
                    renderChips()
                }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun confirmDelete(tag: String) {
        android.app.AlertDialog.Builder(this)
            .setMessage("Tag „$tag“ löschen?")
            .setPositiveButton(R.string.delete) { _, _ ->
                Store.setCustomTags(Store.customTags().filter { it != tag })
                // Removes only a case-sensitive match from the pending selection.
                selTags = selTags.filter { it != tag }; renderChips(); render()
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    fun renderTabs() {
        tabs.forEach { (k, b) ->
            val inKind = states.filter { it.kind == k }
            val on = inKind.count { !it.disabled }
            // Gives a label such as "Live  12/40" (enabled/total). The count is left out while the
            // kind has no loaded categories.
            b.text = ContentRepo.kindLabel(k) + if (inKind.isNotEmpty()) "  $on/${inKind.size}" else ""
            b.isSelected = (k == kind)
        }
    }

    /**
     * A blank filter matches everything. Otherwise the trimmed text must appear in the name,
     * ignoring case.
     */
    private fun matches(s: CategoryState, f: String) =
        f.isBlank() || s.name.contains(f.trim(), ignoreCase = true)

    fun render() {
        val f = filter.text.toString()
        shown = states.filter { it.kind == kind && matches(it, f) }
        adapter.items = shown.map {
            Row(
                id = it.key,
                title = it.name + if (matchSel(it)) "  ✓passt" else "",
                count = when {
                    // A disabled category shows "ausgeblendet" instead of its count, and a
                    // negative count shows nothing.
                    it.disabled -> "ausgeblendet"
                    it.count >= 0 -> "${it.count} Einträge"
                    else -> null
                },
                mark = if (it.disabled) "✗" else "✓",
                markColor = getColor(if (it.disabled) R.color.danger else R.color.ok)
            )
        }
        // The summary counts the whole kind, not only the rows the search leaves.
        val c = states.filter { it.kind == kind }
        val off = c.count { it.disabled }
        info.text = "${ContentRepo.kindLabel(kind)}: ${c.size} Kategorien · ${c.size - off} an · $off aus" +
            (if (f.isNotBlank()) " · Filter „${f.trim()}“: ${shown.size} Treffer (Alle an/aus gilt nur für diese)" else "") +
            " · OK = ein/aus" +
            if (errors.isNotEmpty()) " · Fehler: ${errors.joinToString("; ")}" else ""
    }

    private fun toggle(pos: Int) {
        // getOrNull ignores a position that no longer exists in `shown`.
        val s = shown.getOrNull(pos) ?: return
        val nextDisabled = !s.disabled
        // Enabling sends the key in the first (allow) list, and disabling sends it in the second
        // (hide) list.
        Store.updateCategories(
            id,
            if (nextDisabled) emptyList() else listOf(s.key),
            if (nextDisabled) listOf(s.key) else emptyList()
        )
        states = states.map { if (it.key == s.key) it.copy(disabled = nextDisabled) else it }
        // Chips are not rebuilt because their counts do not depend on the switches, but the
        // preview's change count does.
        renderTabs(); renderPreview(); render()
    }

    private fun setAll(disabled: Boolean) {
        // Only the visible keys change. With the search "sport" showing 4 of 40 rows, only those 4
        // are switched.
        val keys = shown.map { it.key }.toSet()
        Store.updateCategories(
            id,
            if (disabled) emptyList() else keys,
            if (disabled) keys else emptyList()
        )
        states = states.map { if (it.key in keys) it.copy(disabled = disabled) else it }
        renderTabs(); renderPreview(); render()
    }
}
