/*
 * Shows one series as two lists, with seasons on the left and the selected season's episodes on
 * the right, plus a header and an info line. onCreate decodes the entry from the intent's JSON
 * extra and wires both adapters. It then loads the seasons in a coroutine into the shared seasons
 * field. Every selection goes through showSeason, which reads that field, so nothing can be
 * selected until loading has finished.
 */
package de.zenmera.app.ui

import android.os.Bundle
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.zenmera.app.R
import de.zenmera.app.data.ContentRepo
import de.zenmera.app.data.Entry
import de.zenmera.app.data.Season
import de.zenmera.app.data.seriesInfo as loadSeriesInfo
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Staffeln links, Folgen rechts; Auswahl links füllt die Folgenliste. */
class SeriesActivity : ComponentActivity() {

    private var seasons: List<Season> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browse)
        // The "entry" extra is required; if it is missing, the !! throws and the activity fails to
        // start.
        val entry = Entry.fromJson(JSONObject(intent.getStringExtra("entry")!!))
        findViewById<TextView>(R.id.title).text = entry.name
        val header = findViewById<TextView>(R.id.header)
        val info = findViewById<TextView>(R.id.info)
        val left = findViewById<RecyclerView>(R.id.left)
        val right = findViewById<RecyclerView>(R.id.right)

        // Declared lateinit so each adapter's callbacks can refer to both adapters; the callbacks
        // only run on user input, after both are assigned.
        lateinit var rows: RowAdapter
        lateinit var eps: EntryAdapter
        // The first callback also moves focus to the first visible episode row, posted so it runs
        // after the list has been laid out; the second only switches the season.
        rows = RowAdapter({ i, _ -> showSeason(rows, header, eps, info, i); right.post { right.getChildAt(0)?.requestFocus() } },
            { i, _ -> showSeason(rows, header, eps, info, i) })
        eps = EntryAdapter(false, lifecycleScope, { i, _ -> Nav.open(this, eps.items, i) },
            { Nav.toggleFav(this, it) })
        eps.showNumbers = false
        left.layoutManager = LinearLayoutManager(this); left.adapter = rows
        right.layoutManager = LinearLayoutManager(this); right.adapter = eps

        info.setText(R.string.loading)
        lifecycleScope.launch {
            // A failed load writes the error into the info line and continues with an empty list,
            // so no seasons are shown.
            seasons = runCatching { ContentRepo.loadSeriesInfo(entry) }
                .onFailure { info.text = "Fehler: ${it.message}" }
                .getOrDefault(emptyList())
            rows.items = seasons.map { Row(it.number.toString(), "Staffel ${it.number}", count = it.episodes.size.toString()) }
            if (seasons.isNotEmpty()) { showSeason(rows, header, eps, info, 0); left.post { left.getChildAt(0)?.requestFocus() } }
            else if (info.text == getString(R.string.loading)) info.text = "Keine Folgen gefunden"
        }
    }

    private fun showSeason(rows: RowAdapter, header: TextView, eps: EntryAdapter, info: TextView, i: Int) {
        // An index outside the loaded seasons is ignored and changes nothing.
        val s = seasons.getOrNull(i) ?: return
        rows.selected = i
        header.text = "Staffel ${s.number}"
        eps.items = s.episodes
        info.text = "${s.episodes.size} Folgen"
    }
}
