package de.zenmera.app.ui

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.zenmera.app.R

/** Shared flat-list adapter: [mark] [title … sub] [count], with an optional compact
 *  density mode. Click runs onClick, focus runs onFocus, and long-click /
 *  MENU runs the optional onLong action. */
class RowAdapter(
    private val onClick: (Int, Row) -> Unit,
    private val onFocus: ((Int, Row) -> Unit)? = null,
    private val onLong: ((Int, Row) -> Unit)? = null,
    private val compact: Boolean = false,
) : RecyclerView.Adapter<RowAdapter.VH>() {

    /**
     * Every assignment rebinds the whole list.
     */
    var items: List<Row> = emptyList()
        set(v) { field = v; notifyDataSetChanged() }

    /** Index of the selected row, or -1. */
    var selected: Int = -1
        set(v) {
            // Only the previously and newly selected rows are redrawn; -1 on either side skips
            // that refresh.
            val old = field; field = v
            if (old >= 0) notifyItemChanged(old)
            if (v >= 0) notifyItemChanged(v)
        }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val mark: TextView = v.findViewById(R.id.mark)
        val t1: TextView = v.findViewById(R.id.t1)
        val t2: TextView = v.findViewById(R.id.t2)
        val count: TextView = v.findViewById(R.id.count)
    }

    override fun onCreateViewHolder(p: ViewGroup, t: Int): VH {
        val v = LayoutInflater.from(p.context).inflate(R.layout.item_row, p, false)
        if (compact) {
            val d = p.resources.displayMetrics.density
            // Padding is given in dp; at density 2 this is 20, 12, 16 and 12 px.
            v.setPadding((10 * d).toInt(), (6 * d).toInt(), (8 * d).toInt(), (6 * d).toInt())
            (v.layoutParams as? ViewGroup.MarginLayoutParams)?.let { it.bottomMargin = (2 * d).toInt() }
            v.findViewById<TextView>(R.id.t1).textSize = 15f
            v.findViewById<TextView>(R.id.count).textSize = 13f
            v.findViewById<TextView>(R.id.count).setPadding((6 * d).toInt(), 0, 0, 0)
            v.findViewById<TextView>(R.id.mark).textSize = 14f
        }
        return VH(v)
    }

    override fun getItemCount() = items.size
    /**
     * Mixing in the position keeps two rows with the same id distinct, but a row's id changes
     * whenever it shifts position. Example: id hash 5 at position 2 gives 5 * 31 + 2 = 157.
     */
    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong() * 31 + position

    init { setHasStableIds(true) }

    override fun onBindViewHolder(h: VH, pos: Int) {
        val r = items[pos]
        // Compact rows: display name with a dimmed suffix.
        h.t1.text = if (compact) Util.dimSuffix(r.display ?: r.title, h.t1.context.getColor(R.color.text_mute))
                    else r.title
        h.t2.visibility = if (r.sub.isNullOrBlank()) View.GONE else View.VISIBLE
        h.t2.text = r.sub
        h.mark.visibility = if (r.mark != null) View.VISIBLE else View.GONE
        h.mark.text = r.mark
        // Colored marks get the focus-variant shade of their color, the others the layout's colour.
        h.mark.setTextColor(r.markColor?.let { Util.onFocusVariant(h.mark.context, it) }
            ?: h.mark.context.getColorStateList(R.color.fg_primary))
        // An empty string clears any count left on a recycled view.
        h.count.text = r.count ?: ""
        // Highlight the selected row regardless of focus.
        h.itemView.isSelected = (pos == selected)
        // The position is -1 while the row is being removed or rebound, and such clicks are
        // dropped.
        h.itemView.setOnClickListener { h.bindingAdapterPosition.takeIf { it >= 0 }?.let { onClick(it, items[it]) } }
        h.itemView.setOnFocusChangeListener { _, has ->
            val p = h.bindingAdapterPosition
            if (has && p >= 0) onFocus?.invoke(p, items[p])
        }
        // If this row is already focused when bound, the focus listener never fires,
        // so onFocus is fired here instead.
        if (h.itemView.isFocused) {
            // Posted so onFocus runs after binding finishes; focus and position are rechecked
            // because either can change before it runs.
            h.itemView.post {
                val p = h.bindingAdapterPosition
                if (h.itemView.isFocused && p >= 0) onFocus?.invoke(p, items[p])
            }
        }
        if (onLong != null) {
            h.itemView.setOnLongClickListener {
                h.bindingAdapterPosition.takeIf { it >= 0 }?.let { onLong.invoke(it, items[it]) }
                // Returning true consumes the long-press so a normal click does not follow it.
                true
            }
            // Remote MENU button = long-press.
            h.itemView.setOnKeyListener { _, keyCode, ev ->
                if (keyCode == KeyEvent.KEYCODE_MENU && ev.action == KeyEvent.ACTION_UP) {
                    h.bindingAdapterPosition.takeIf { it >= 0 }?.let { onLong.invoke(it, items[it]) }
                    // Only MENU key-up triggers onLong; key-down and other keys return false and
                    // keep their default handling.
                    true
                } else false
            }
        }
    }
}
