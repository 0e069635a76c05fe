/*
 * Shows favourites, recently watched entries or search results in one list, picked by the "mode"
 * extra, which defaults to "fav". load fills the list: it reads favourites and recents from the
 * store at once and runs searches in a debounced coroutine. show sets the items and the info line.
 * A store listener, active only between onStart and onStop, reloads the list or, while searching,
 * only redraws it.
 */
package de.zenmera.app.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.zenmera.app.R
import de.zenmera.app.data.ContentRepo
import de.zenmera.app.data.Entry
import de.zenmera.app.data.Store
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Favoriten ("fav"), Zuletzt angesehen ("recent") oder Suche ("search") als Liste. */
class EntryListActivity : ComponentActivity() {
    private lateinit var mode: String
    private lateinit var info: TextView
    private lateinit var query: EditText
    private lateinit var adapter: EntryAdapter
    private var searchJob: Job? = null
    /**
     * While searching, a store change only redraws the rows and does not repeat the search.
     */
    private val listener: () -> Unit = { if (mode == "search") adapter.notifyDataSetChanged() else load() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        mode = intent.getStringExtra("mode") ?: "fav"
        findViewById<TextView>(R.id.title).setText(when (mode) {
            "recent" -> R.string.recent
            "search" -> R.string.search
            else -> R.string.favorites
        })
        info = findViewById(R.id.info)
        query = findViewById(R.id.query)
        adapter = EntryAdapter(false, lifecycleScope, { i, _ -> Nav.open(this, adapter.items, i) }, { Nav.toggleFav(this, it) })
        findViewById<RecyclerView>(R.id.list).apply { layoutManager = LinearLayoutManager(this@EntryListActivity); adapter = this@EntryListActivity.adapter }
        if (mode == "search") {
            query.visibility = View.VISIBLE
            query.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) = load()
                override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
                override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            })
            query.requestFocus()
            // Search mode loads here itself, since its listener call in onStart does not load.
            load()
        }
    }

    override fun onStart() {
        super.onStart()
        Store.addListener(listener)
        // Called once right away, so changes made while the screen was stopped show up.
        listener()
    }

    override fun onStop() {
        super.onStop()
        Store.removeListener(listener)
    }

    private fun load() {
        when (mode) {
            "fav" -> show(Store.favorites())
            "recent" -> show(Store.recents())
            else -> {
                val q = query.text.toString()
                // Each keystroke cancels the pending search, so typing "abc" quickly runs only one
                // search, 300 ms after the last key.
                searchJob?.cancel()
                searchJob = lifecycleScope.launch {
                    // Kurz warten, damit nicht jeder Tastendruck eine Suche startet.
                    delay(300)
                    // Queries shorter than two characters after trimming show no loading text.
                    if (q.trim().length >= 2) info.setText(R.string.loading)
                    show(ContentRepo.search(q))
                }
            }
        }
    }

    private fun show(items: List<Entry>) {
        adapter.items = items
        // A non-empty list shows its count. Otherwise favourites mode shows a hint, search mode
        // shows a search hint for queries under two characters, and any other case shows the empty
        // text.
        info.text = when {
            items.isNotEmpty() -> "${Util.num(items.size)} " + (if (items.size == 1) "Eintrag" else "Einträge") + "   ·   Menü-Taste: Favorit"
            mode == "fav" -> getString(R.string.hint_fav)
            mode == "search" && query.text.trim().length < 2 -> getString(R.string.search_hint)
            else -> getString(R.string.empty)
        }
    }
}
