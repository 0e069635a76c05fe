package de.zenmera.app.ui

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.activity.ComponentActivity

import de.zenmera.app.R
import de.zenmera.app.data.ContentRepo
import de.zenmera.app.data.Entry
import de.zenmera.app.data.ItemKind
import de.zenmera.app.data.Section
import de.zenmera.app.data.Store
import de.zenmera.app.data.visibleSection

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BrowseActivity : ComponentActivity() {

    private lateinit var kind: ItemKind
    private lateinit var header: TextView
    private lateinit var info: TextView
    private lateinit var left: RecyclerView
    private lateinit var right: RecyclerView
    private lateinit var cats: RowAdapter
    private lateinit var entries: EntryAdapter
    private var preview: LivePreview? = null
    private var section: Section? = null
    private var currentCat: String = ContentRepo.ALL
    private var loadedSig: String? = null
    private var showJob: Job? = null
    private var loadJob: Job? = null
    private lateinit var indicator: RefreshIndicator

    private val listener = {
        val sig = Store.contentSignature()
        if (sig != loadedSig) {
            load(quiet = true)        // Playlist geändert → neu bauen
        } else {
            // Favoriten geändert → aktuelle Liste neu zeichnen (Position bleibt)
            entries.notifyDataSetChanged()
        }
    }

    // Inhalt wurde gerade komplett neu geladen (Sync) → Ansicht auffrischen, ohne Flackern.
    private val contentListener = { k: ItemKind ->
        if (k == kind) load(quiet = true)
    }

    // EPG ist frisch gekommen → Live-Zeilen mit aktueller Sendung neu zeichnen.
    private val epgListener = {
        if (kind == ItemKind.LIVE) entries.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browse)
        // A missing extra means LIVE; an unknown name makes valueOf throw.
        kind = ItemKind.valueOf(intent.getStringExtra("kind") ?: "LIVE")
        findViewById<TextView>(R.id.title).text = when (kind) {
            ItemKind.LIVE -> getString(R.string.live)
            ItemKind.MOVIE -> getString(R.string.movies)
            else -> getString(R.string.series)
        }
        header = findViewById(R.id.header)
        info = findViewById(R.id.info)
        left = findViewById(R.id.left)
        right = findViewById(R.id.right)

        cats = RowAdapter(
            onClick = { i, row -> cats.selected = i; show(row.id, row.title, 0L); right.post { right.getChildAt(0)?.requestFocus() } },
            onFocus = { i, row ->
                // Beim Durchrollen die Auswahl mitziehen und die Kategorie leicht verzögert zeigen.
                if (row.id != currentCat) {
                    // The header updates at once, even though the entries arrive only after the
                    // delay.
                    header.text = Util.dimSuffix(row.title, getColor(R.color.text_mute))
                    cats.selected = i
                    // Each show() cancels the previous job, so while scrolling only the category
                    // held for 250 ms loads its entries.
                    show(row.id, row.title, delayMs = 250L)
                }
            },
            onLong = { _, row -> toggleFavCategory(row) },
            compact = true
        )
        left.layoutManager = LinearLayoutManager(this)
        left.adapter = cats

        val isGrid = kind != ItemKind.LIVE
        // Livefernsehen: dreispaltig – links Kategorien, mitte Sender, rechts Live-Vorschau.
        val isLive = kind == ItemKind.LIVE
        if (isLive) {
            // Vorschau-Spalte einblenden und verdrahten.
            findViewById<View>(R.id.previewCol).visibility = View.VISIBLE
            preview = LivePreview(this, lifecycleScope, window.decorView)
        }
        entries = EntryAdapter(
            poster = isGrid,
            scope = lifecycleScope,
            onClick = { pos, e ->
                // Mit Vorschau: Ok auf einen anderen Sender zeigt ihn erst in der Vorschau;
                // Ok auf den dort bereits laufenden Sender öffnet ihn.
                val p = preview
                if (p != null && p.currentKey != e.key) p.focus(e, 0L) else { p?.release(); Nav.open(this, entries.items, pos) }
            },
            onLong = { e -> Nav.toggleFav(this, e) },
            // Live: Fokus auf einen Sender startet dessen Vorschau.
            onFocus = if (isLive) ({ e -> preview?.focus(e) }) else null
        )
        // Raster: Spaltenzahl richtet sich nach der nutzbaren Breite der Liste.
        // Six columns are used until the first layout change computes the real count.
        right.layoutManager = if (isGrid) GridLayoutManager(this, 6) else LinearLayoutManager(this)
        if (isGrid) {
            right.addOnLayoutChangeListener { v, l, _, r, _, ol, _, or, _ ->
                val w = r - l
                // Only width changes matter; pure height changes leave the column count alone.
                if (w == or - ol) return@addOnLayoutChangeListener
                // ~128dp Ziel-Spaltenbreite, 3 bis 10 Spalten.
                val target = 128f
                // For example, 1600 px wide, no padding and density 2 gives 800 dp / 128 = 6.25,
                // so 6 columns, clamped to 3..10.
                val spans = ((w - v.paddingLeft - v.paddingRight) / resources.displayMetrics.density / target).toInt().coerceIn(3, 10)
                val lm = right.layoutManager as GridLayoutManager
                // The span count is changed after the current layout pass, not inside the layout
                // callback.
                if (lm.spanCount != spans) v.post { lm.spanCount = spans }
            }
        }
        if (isLive) entries.showNumbers = false   // klassische TV-Senderliste: kein Nummern-Ballast
        right.adapter = entries
        right.itemAnimator = null      // Refresh nicht animieren
        left.itemAnimator = null

        // Hinweis-Leiste, während im Hintergrund aktualisiert wird.
        indicator = RefreshIndicator(this)

        load(quiet = false)
    }

    private fun load(quiet: Boolean) {
        // The signature is taken before the coroutine starts, so the Store listener compares
        // against what this load is based on; an equal signature only redraws.
        loadedSig = Store.contentSignature()
        // Nur leeren, wenn wirklich nichts anzuzeigen wäre (Erststart/Laden oder leer). Sonst
        // bleibt die bestehende Liste stehen und wird geräuschlos aufgefrischt (kein Flackern).
        if (!quiet || section == null) { info.text = getString(R.string.loading); header.text = "" }
        // Cancelling the previous load keeps an older, slower result from overwriting a newer one.
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            val s = visibleSection(kind)
            // A quiet reload that already has a section bypasses the loading state and show(), so
            // the chosen category, scroll position and focus survive a background sync.
            if (quiet && section != null) { applyQuiet(s); return@launch }
            section = s
            val rows = rowsOf(s)
            cats.items = rows
            // The previous category is kept if it still exists, otherwise "Alle". rows is never
            // empty, so rows[sel] is valid.
            val sel = rows.indexOfFirst { it.id == currentCat }.takeIf { it >= 0 } ?: 0
            cats.selected = sel
            show(rows[sel].id, rows[sel].title, 0L)
            // Gewählte Kategorie fokussieren.
            left.post { (left.findViewHolderForAdapterPosition(sel)?.itemView ?: left.getChildAt(0))?.requestFocus() }
        }
    }

    private fun rowsOf(s: Section): List<Row> {
        // Kategorie-Liste: „Alle“ zuerst, dann favorisierte markiert oben, übrige dahinter.
        val bare = { n: String -> n.substringBeforeLast(" · ") }
        val favIds = Store.favCategories()
        // Kurzname ohne den Teil nach „ · “, außer er wäre dann mehrdeutig.
        val byName = s.categories.groupingBy { bare(it.name) }.eachCount()
        // For example, "Sport · DE" and "Sport · AT" both shorten to "Sport", so both keep their
        // full names, while a lone "News · DE" shows as "News".
        fun shown(n: String) = if ((byName[bare(n)] ?: 0) > 1) n else bare(n)
        val (favs, others) = s.categories.partition { it.id in favIds }
        return buildList {
            val counts = s.entries.groupingBy { it.categoryId }.eachCount()
            add(Row(ContentRepo.ALL, getString(R.string.all), count = Util.num(s.entries.size)))
            for (c in favs) add(Row(c.id, "★ " + c.name, count = Util.num(counts[c.id] ?: 0), display = "★ " + shown(c.name)))
            for (c in others) add(Row(c.id, c.name, count = Util.num(counts[c.id] ?: 0), display = shown(c.name)))
        }
    }

    private fun toggleFavCategory(row: Row) {
        val id = row.id
        // "Alle" is not a real category and cannot become a favourite.
        if (id == ContentRepo.ALL) return
        val fav = Store.toggleFavCategory(id)
        // Strips the marker added by rowsOf so the message shows the plain name.
        val name = row.title.removePrefix("★ ")
        info.text = if (fav) "★ „${name.substringBefore(" · ")}“ ist jetzt Favorit und steht oben"
        else "„${name.substringBefore(" · ")}“ ist kein Favorit mehr"
        val s = section ?: return
        val rows = rowsOf(s)
        cats.items = rows
        val newPos = rows.indexOfFirst { it.id == id }.coerceAtLeast(0)
        // The highlight stays on the category whose entries are shown, while focus follows the
        // toggled row to its new place.
        cats.selected = rows.indexOfFirst { it.id == currentCat }
        left.scrollToPosition(newPos)
        left.post { left.findViewHolderForAdapterPosition(newPos)?.itemView?.requestFocus() }
    }

    /** Geräuschloses Nachziehen nach neuem Inhalt: Kategorien + Sender direkt aktualisieren
     *  (kein Lade-Schild, keine Verzögerung) und den bisherigen Fokus behalten. */
    private fun applyQuiet(s: Section) {
        val onRight = right.hasFocus()
        val src = if (onRight) right else left
        // The focused position is read before the adapters get new items, because adapter
        // positions no longer match the old rows afterwards.
        val focusPos = src.focusedChild?.let { src.getChildAdapterPosition(it) } ?: -1
        section = s
        val rows = rowsOf(s)
        cats.items = rows
        val sel = (rows.indexOfFirst { it.id == currentCat }.takeIf { it >= 0 } ?: 0)
        cats.selected = sel
        // If the previous category has vanished, this falls back to ContentRepo.ALL at index 0,
        // which rowsOf always puts first.
        currentCat = rows[sel].id
        val items = s.inCategory(currentCat)
        entries.items = items
        header.text = Util.dimSuffix(rows[sel].title, getColor(R.color.text_mute))
        updateInfo(items)

        val target = if (onRight) right else left
        val count = target.adapter?.itemCount ?: 0
        if (focusPos >= 0 && count > 0) {
            // If the list shrank, focus moves to the last remaining item. If that row is not laid
            // out yet, it is only scrolled into view and no focus is requested.
            val p = focusPos.coerceAtMost(count - 1)
            target.post {
                val vh = target.findViewHolderForAdapterPosition(p)
                if (vh != null) vh.itemView.requestFocus() else target.scrollToPosition(p)
            }
        } else if (!left.hasFocus() && !right.hasFocus()) {
            left.post {
                (left.findViewHolderForAdapterPosition(sel)?.itemView ?: left.getChildAt(0))?.requestFocus()
            }
        }
    }

    private fun updateInfo(items: List<Entry>) {
        info.text = when {
            Store.playlists().isEmpty() -> getString(R.string.no_playlist)
            Store.enabledPlaylists().isEmpty() -> "Alle Playlists sind deaktiviert – unter „Playlists“ aktivieren."
            // Load errors replace the count only when nothing can be shown; otherwise they are
            // appended to it.
            section?.errors?.isNotEmpty() == true && items.isEmpty() ->
                "Fehler beim Laden: " + section!!.errors.joinToString("; ")
            // An empty list during a refresh shows "Wird geladen …" instead of the empty message.
            items.isEmpty() -> if (ContentRepo.isRefreshing()) "Wird geladen …" else getString(R.string.empty)
            else -> {
                val errs = section?.errors?.takeIf { it.isNotEmpty() }
                val note = if (errs != null) "  ·  Fehler: " + errs.joinToString("; ") else ""
                // For example, 1 gives "1 Eintrag" and 2 gives "2 Einträge".
                Util.num(items.size) + " " + (if (items.size == 1) "Eintrag" else "Einträge") +
                    "   ·   Menü-Taste: Favorit" + note
            }
        }
    }

    private fun show(catId: String, title: String, delayMs: Long) {
        currentCat = catId
        showJob?.cancel()
        showJob = lifecycleScope.launch {
            // Beim schnellen Durchrollen verzögert, damit nur die zuletzt gewählte Kategorie lädt.
            if (delayMs > 0) delay(delayMs)
            val items = section?.inCategory(catId) ?: emptyList()
            entries.items = items
            // Every category change starts at the top of the list.
            right.scrollToPosition(0)
            header.text = Util.dimSuffix(title, getColor(R.color.text_mute))
            updateInfo(items)
        }
    }

    /** Kategorie-Navigation in der linken Spalte: Auf/Ab mit Umlauf, bei langem Halten Sprung
     *  an den Anfang bzw. das Ende; Seiten-, Pos1/Ende- und Kanaltasten springen direkt. */
    private fun moveInCategories(e: KeyEvent): Boolean {
        val count = cats.itemCount
        if (count == 0) return false
        val focused = left.focusedChild ?: return false
        val pos = left.getChildAdapterPosition(focused)
        if (pos < 0) return false
        val first = 0
        val last = count - 1
        val target = when (e.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP ->
                when {
                    // Holding the key (12 or more repeats) jumps to the end of the list; single
                    // presses wrap around.
                    e.repeatCount >= 12 -> first
                    pos == 0           -> last
                    else               -> pos - 1
                }
            KeyEvent.KEYCODE_DPAD_DOWN ->
                when {
                    e.repeatCount >= 12 -> last
                    pos == last        -> first
                    else               -> pos + 1
                }
            KeyEvent.KEYCODE_MOVE_HOME, KeyEvent.KEYCODE_PAGE_UP,
            KeyEvent.KEYCODE_CHANNEL_UP -> first
            KeyEvent.KEYCODE_MOVE_END, KeyEvent.KEYCODE_PAGE_DOWN,
            KeyEvent.KEYCODE_CHANNEL_DOWN -> last
            else -> return false
        }
        if (target == pos) return true   // schon dort: nichts zu tun
        focusCategory(target)
        return true
    }

    /** Fokussiert [pos] in der linken Spalte und scrollt vorher dorthin, falls die Zeile nicht
     *  vollständig sichtbar ist. */
    private fun focusCategory(pos: Int) {
        val lm = left.layoutManager as LinearLayoutManager
        val first = lm.findFirstCompletelyVisibleItemPosition()
        val last = lm.findLastCompletelyVisibleItemPosition()
        // With no row completely visible, both bounds are -1, so any valid position is treated as
        // off-screen and scrolled to.
        if (pos !in first..last) {
            val rowH = left.getChildAt(0)?.height ?: 0
            // For example, with a list 1000 px high and rows 100 px high, the target is placed at
            // offset 800, leaving one row of space below it.
            if (pos < first) lm.scrollToPositionWithOffset(pos, rowH)   // eine Zeile Abstand nach oben
            else lm.scrollToPositionWithOffset(pos, (left.height - rowH * 2).coerceAtLeast(0))
            // Ganz oben: Kategorie 0 bündig anliegen lassen.
            if (pos == 0) lm.scrollToPositionWithOffset(0, 0)
        }
        val vh = left.findViewHolderForAdapterPosition(pos)
        // After a scroll the old view holder may be stale, so focus is requested right away only
        // if the row was already fully visible.
        if (vh != null && pos in first..last) vh.itemView.requestFocus()
        else left.post { left.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus() }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Kategorie-Liste: Sprungnavigation (s. moveInCategories).
        if (event.action == KeyEvent.ACTION_DOWN && left.hasFocus() && moveInCategories(event)) return true
        // Links aus der ersten Spalte der Sender-Liste: zur gewählten Kategorie springen.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT &&
            right.hasFocus()) {
            val pos = right.focusedChild?.let { right.getChildAdapterPosition(it) } ?: -1
            val spans = (right.layoutManager as? GridLayoutManager)?.spanCount ?: 1
            // A linear list reports one span, so every row counts as the first column and Left
            // always returns to the categories.
            if (pos >= 0 && pos % spans == 0) {   // erste Spalte
                // The selection may be -1 after toggling a favourite; row 0 is used then.
                val target = cats.selected.coerceAtLeast(0)
                val vh = left.findViewHolderForAdapterPosition(target)
                if (vh != null) vh.itemView.requestFocus()
                else { left.scrollToPosition(target)
                       left.post { left.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus() } }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onStart() {
        super.onStart()
        // use/release and the listeners are paired with onStop, so updates arrive only while the
        // screen is visible.
        ContentRepo.use(kind)
        Store.addListener(listener)
        listener()      // Änderungen, während die Liste verdeckt war, nachholen
        ContentRepo.addEpgListener(epgListener)
        ContentRepo.addContentListener(contentListener)
        indicator.attach()
        // Vorschau für den fokussierten Sender wieder aufnehmen.
        preview?.let { p -> right.post {
            // Runs after layout, so that the focused row exists and its entry can resume the
            // preview.
            val pos = right.focusedChild?.let { right.getChildAdapterPosition(it) } ?: -1
            if (pos >= 0) entries.items.getOrNull(pos)?.let { p.focus(it) }
        } }
    }

    override fun onStop() {
        super.onStop()
        Store.removeListener(listener)
        ContentRepo.removeEpgListener(epgListener)
        ContentRepo.removeContentListener(contentListener)
        indicator.detach()
        ContentRepo.release(kind)
        preview?.release()
    }
}
