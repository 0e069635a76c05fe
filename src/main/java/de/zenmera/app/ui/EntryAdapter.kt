/*
 * Binds a list of Entry values to RecyclerView rows, using either poster tiles or list rows as
 * chosen once by the poster flag. Each bind fills the name, favorite marker, channel number and a
 * Coil image, with a kind-specific icon as the placeholder. For LIVE entries it launches a
 * coroutine in the supplied scope that fetches now/next data and fills the subtitle, progress bar
 * and next line. The sub view's tag holds the bound key so that a late result for a recycled row
 * is dropped. All listeners read the holder's position when the event fires and pass the current
 * entry to the callbacks.
 */
package de.zenmera.app.ui

import android.content.res.ColorStateList
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.util.CoilUtils

import de.zenmera.app.R
import de.zenmera.app.data.ContentRepo
import de.zenmera.app.data.Entry
import de.zenmera.app.data.ItemKind
import de.zenmera.app.data.Store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class EntryAdapter(
    private val poster: Boolean,
    private val scope: CoroutineScope,
    private val onClick: (Int, Entry) -> Unit,
    private val onLong: (Entry) -> Unit,
    private val onFocus: ((Entry) -> Unit)? = null
) : RecyclerView.Adapter<EntryAdapter.VH>() {

    /**
     * Every assignment rebinds all rows through notifyDataSetChanged, with no diffing.
     */
    var items: List<Entry> = emptyList(); set(v) { field = v; notifyDataSetChanged() }
    /**
     * This is read only in onBindViewHolder and its setter does not notify, so a change reaches
     * only rows bound afterwards.
     */
    var showNumbers = true

    init { setHasStableIds(true) }
    /**
     * The id mixes the key hash with the position, so the same key at another index gets another
     * id: a key hash of 5 at position 2 gives 5*31+2 = 157.
     */
    override fun getItemId(pos: Int): Long = items[pos].key.hashCode().toLong() * 31 + pos
    override fun getItemCount(): Int = items.size
    /**
     * The last four views are nullable, so a layout without them still binds, and every use goes
     * through ?.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val logo: ImageView = v.findViewById(R.id.logo)
        val name: TextView = v.findViewById(R.id.name)
        val fav: TextView = v.findViewById(R.id.fav)
        val sub: TextView? = v.findViewById(R.id.sub)
        val num: TextView? = v.findViewById(R.id.num)
        val next: TextView? = v.findViewById(R.id.next)
        val prog: ProgressBar? = v.findViewById(R.id.prog)
    }

    override fun onCreateViewHolder(parent: ViewGroup, vt: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(if (poster) R.layout.item_poster else R.layout.item_entry, parent, false)
        if (poster) Util.zoomOnFocus(v, 1.10f)
        return VH(v)
    }

    override fun onBindViewHolder(h: VH, pos: Int) {
        val e = items[pos]
        h.name.text = e.name
        h.fav.visibility = if (Store.isFavorite(e)) View.VISIBLE else View.GONE
        // When showNumbers is true, non-LIVE entries get empty text but the view stays visible.
        h.num?.text = if (showNumbers && e.kind == ItemKind.LIVE) e.number.toString() else ""
        h.num?.visibility = if (showNumbers) View.VISIBLE else View.GONE
        val placeholder = when (e.kind) {
            ItemKind.LIVE -> R.drawable.ic_channel
            ItemKind.MOVIE -> R.drawable.ic_movie
            else -> R.drawable.ic_series
        }
        // Poster styling is reset on every bind because a recycled tile may still carry the crop
        // and no-tint state of an earlier successful load; 34dp at density 2.0 becomes 68px of
        // padding.
        if (poster) {
            // Platzhalter: Symbol mittig mit Rand und getönt; nach erfolgreichem
            // Laden füllt das Bild die Kachel
            val pad = (34 * h.logo.resources.displayMetrics.density).toInt()
            h.logo.scaleType = ImageView.ScaleType.FIT_CENTER
            h.logo.setPadding(pad, pad, pad, pad)
            h.logo.imageTintList =
                ColorStateList.valueOf(h.logo.context.getColor(R.color.surface2))
        }
        // A null or blank logo takes the else branch and shows only the placeholder.
        if (!e.logo.isNullOrBlank()) {
            val req = ImageRequest.Builder(h.logo.context).data(e.logo).target(h.logo)
                .placeholder(placeholder).error(placeholder).crossfade(false)
            if (poster) {
                req.listener(object : ImageRequest.Listener {
                    override fun onSuccess(
                        request: ImageRequest,
                        result: SuccessResult
                    ) {
                        // This runs only on success and undoes the placeholder padding, tint and
                        // centering so the image fills the tile.
                        h.logo.setPadding(0, 0, 0, 0)
                        h.logo.imageTintList = null
                        h.logo.scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                })
            }
            Coil.imageLoader(h.logo.context).enqueue(req.build())
        } else {
            // Disposing cancels any request still pending on this recycled view, so an older image
            // cannot replace the placeholder.
            CoilUtils.dispose(h.logo)
            h.logo.setImageResource(placeholder)
        }
        // Both views are hidden on every bind, and only the LIVE coroutine below shows them again.
        h.prog?.visibility = View.GONE
        h.next?.visibility = View.GONE
        h.sub?.let { s ->
            s.textSize = 14f
            s.setTextColor(s.context.getColorStateList(R.color.fg_secondary))
            s.text = when (e.kind) {
                ItemKind.LIVE -> ""
                ItemKind.MOVIE -> "Film"
                ItemKind.SERIES -> "Serie"
                ItemKind.EPISODE -> "Folge"
            }
            // Every bind sets the tag, so a live load still pending from an earlier bind drops its
            // result.
            s.tag = e.key
            if (e.kind == ItemKind.LIVE) {
                // The job is not cancelled on recycling, so the tag check is what protects a
                // reused row.
                scope.launch {
                    val np = ContentRepo.nowNext(e)
                    // An empty now/next list leaves the empty LIVE subtitle in place.
                    if (s.tag != e.key || np.isEmpty()) return@launch
                    val p = np[0]
                    val time = "${Util.time(p.start)}–${Util.time(p.stop)}   "
                    val span = SpannableString(time + p.title)
                    // Both spans cover the time prefix, including its three trailing spaces, but
                    // not the title.
                    span.setSpan(RelativeSizeSpan(0.78f), 0, time.length, 0)
                    span.setSpan(
                        ForegroundColorSpan(s.context.getColor(R.color.text_mute)), 0,
                        time.length, 0
                    )
                    s.textSize = 18f
                    s.setTextColor(s.context.getColorStateList(R.color.fg_primary))
                    s.text = span
                    // Fortschrittsbalken: wie weit „Jetzt" läuft
                    val now = System.currentTimeMillis()
                    if (p.stop > p.start && now in p.start..p.stop) {
                        h.prog?.progress =
                            (((now - p.start) * 1000L) / (p.stop - p.start)).toInt()
                        h.prog?.visibility = View.VISIBLE
                    }
                    // Ausblick: was als Nächstes kommt
                    np.getOrNull(1)?.let { n ->
                        h.next?.text = "Danach ${Util.time(n.start)}   ${n.title}"
                        h.next?.visibility = View.VISIBLE
                    }
                }
            }
        }
        h.itemView.setOnClickListener {
            // At event time, a position below zero means the row is no longer bound, so the click
            // is ignored.
            val p = h.bindingAdapterPosition; if (p >= 0) onClick(p, items[p])
        }
        h.itemView.setOnLongClickListener {
            // Returning true consumes the long click even when no position is available.
            val p = h.bindingAdapterPosition; if (p >= 0) onLong(items[p]); true
        }
        onFocus?.let { f ->
            h.itemView.setOnFocusChangeListener { _, has ->
                val p = h.bindingAdapterPosition; if (has && p >= 0) f(items[p])
            }
        }
        // Menü-Taste: wie langer Klick
        h.itemView.setOnKeyListener { _, keyCode, ev ->
            if (keyCode == KeyEvent.KEYCODE_MENU && ev.action == KeyEvent.ACTION_UP) {
                val p = h.bindingAdapterPosition
                if (p >= 0) onLong(items[p]); true
            } else false
        }
    }
}
