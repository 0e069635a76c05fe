/*
 * Shared UI helpers: finding the device's LAN address and the admin web URL, drawing QR bitmaps,
 * German-style time and number formatting, dimming title suffixes, and focus colors and zoom.
 * webUrl builds on localIp and WebAdmin.PORT.
 */
package de.zenmera.app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.animation.DecelerateInterpolator
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import de.zenmera.app.R
import de.zenmera.app.web.WebAdmin
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import android.view.View

object Util {

    /** Lokale IPv4-Adresse (LAN), bevorzugt von wlan-/eth-Schnittstellen. */
    fun localIp(): String? {
        // Any error returns null. Interfaces named wlan* or eth* sort first, with the stable sort
        // keeping their original order. The result is the first site-local IPv4 address, or null
        // if there is none.
        return try {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .sortedBy { if (it.name.startsWith("wlan")) 0 else if (it.name.startsWith("eth")) 0 else 1 }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { it.isSiteLocalAddress }
                ?.hostAddress
        } catch (e: Throwable) { null }
    }

    /**
     * Null whenever localIp finds no address.
     */
    fun webUrl(): String? = localIp()?.let { "http://$it:${WebAdmin.PORT}" }

    /** QR-Code (schwarz/weiß) für [text]. */
    fun qr(text: String, size: Int): Bitmap {
        // A margin of 1 keeps the quiet zone narrow. The matrix comes back at the requested size,
        // so each pixel maps to one matrix cell.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
        val px = IntArray(size * size)
        for (y in 0 until size) for (x in 0 until size) {
            // The matrix is read as (x, y) but stored row by row, giving index y*size+x; the
            // colors are opaque black and white.
            px[y * size + x] = if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888)
    }

    private val TIME = SimpleDateFormat("HH:mm", Locale.GERMANY)
    /**
     * German grouping uses a dot, for example 12345 becomes "12.345"; TIME gives a 24-hour clock
     * in the default time zone.
     */
    private val NUM = NumberFormat.getIntegerInstance(Locale.GERMANY)

    fun time(ms: Long): String = TIME.format(Date(ms))
    fun num(n: Int): String = NUM.format(n)

    /** Hebt den " · …"-Suffix von [title] farbig & verkleinert ab. */
    fun dimSuffix(title: String, color: Int): CharSequence {
        // Only the last " · " counts. For "Film · HD", sep is 4 and the spans cover " · HD". A sep
        // of 0 or less means the separator is absent or at the start, and the title is returned
        // unchanged.
        val sep = title.lastIndexOf(" · ")
        if (sep <= 0) return title
        return SpannableString(title).apply {
            setSpan(ForegroundColorSpan(color), sep, title.length, 0)
            setSpan(RelativeSizeSpan(0.82f), sep, title.length, 0)
        }
    }

    /**
     * Farbpaar für fokussierte Buttons:
     * ok → ok_on_focus, danger → danger_on_focus, sonst on_focus_dim.
     */
    fun onFocusVariant(ctx: Context, baseColor: Int): ColorStateList {
        // Colors are compared by value, so any base color other than ok or danger gets the dim
        // focus color.
        val onFocus = when {
            baseColor == ctx.getColor(R.color.ok) -> ctx.getColor(R.color.ok_on_focus)
            baseColor == ctx.getColor(R.color.danger) -> ctx.getColor(R.color.danger_on_focus)
            else -> ctx.getColor(R.color.on_focus_dim)
        }
        // Order matters: the focused state is matched first, and the empty set then serves as the
        // fallback for all other states.
        return ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
            intArrayOf(onFocus, baseColor))
    }

    /**
     * Leichter Zoom + Anheben beim Fokuswechsel.
     */
    fun zoomOnFocus(v: View, scale: Float = 1.06f) {
        // Replaces any existing focus listener. The lift is 16 dp, converted to pixels by the
        // screen density, and is animated over 160 ms.
        v.setOnFocusChangeListener { view, has ->
            view.animate()
                .scaleX(if (has) scale else 1f)
                .scaleY(if (has) scale else 1f)
                .translationZ(if (has) view.resources.displayMetrics.density * 16f else 0f)
                .setInterpolator(DecelerateInterpolator(2f)).setDuration(160).start()
        }
    }
}
