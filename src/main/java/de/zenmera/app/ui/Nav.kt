/*
 * Routes the opening of an entry. A series opens SeriesActivity with the entry as a JSON extra.
 * Any other kind fills the shared PlayQueue with the matching entries and its position before
 * PlayerActivity starts.
 */
package de.zenmera.app.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import de.zenmera.app.R
import de.zenmera.app.data.Entry
import de.zenmera.app.data.ItemKind
import de.zenmera.app.data.Store

/**
 * Einheitliches Öffnen eines Eintrags. Serien -> Seriendetail, sonst Wiedergabe
 * (Live: Vorwärts/Rückwärts über die Live-Sender der übergebenen Liste).
 */
object Nav {
    fun open(ctx: Context, list: List<Entry>, index: Int) {
        // index must be within list bounds, or this throws.
        val e = list[index]
        if (e.kind == ItemKind.SERIES) {
            ctx.startActivity(Intent(ctx, SeriesActivity::class.java).putExtra("entry", e.toJson().toString()))
            return
        }
        // Live opens a queue of only live entries, while other kinds get every non-series entry.
        PlayQueue.items = if (e.kind == ItemKind.LIVE) list.filter { it.kind == ItemKind.LIVE } else list.filter { it.kind != ItemKind.SERIES }
        // Matched by key. If no entry matches, -1 is coerced to 0.
        PlayQueue.index = PlayQueue.items.indexOfFirst { it.key == e.key }.coerceAtLeast(0)
        ctx.startActivity(Intent(ctx, PlayerActivity::class.java))
    }

    fun toggleFav(a: ComponentActivity, e: Entry) {
        // The returned flag is the new state and picks the added or removed toast.
        val now = Store.toggleFavorite(e)
        Toast.makeText(a, if (now) R.string.fav_added else R.string.fav_removed, Toast.LENGTH_SHORT).show()
    }
}
