/*
 * Opens HTTP connections with fixed timeouts, a fixed user agent and gzip accepted, following
 * redirects by hand. stream detects gzip from the body's first bytes and unpacks it. reader and
 * text decode that stream as UTF-8. All three go through open, so they share its redirect and
 * error handling.
 */
package de.zenmera.app.data

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.Reader
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

/**
 * Einheitlicher HTTP-Client für Playlisten-Verkehr. Weiterleitungen werden
 * selbst verfolgt; gzip wird mitgegeben und im Stream transparent entpackt.
 */
object Http {
    const val USER_AGENT = "ZenmeRa/1.1 (Android TV)"

    /** Öffnet eine Verbindung und folgt dabei höchstens 6 Weiterleitungen. */
    fun open(url: String): HttpURLConnection {
        var current = url
        // At most six requests are made, and relative Location values are resolved against the
        // current URL. If all six answers are redirects, the loop ends and the "too many
        // redirects" error is thrown.
        repeat(6) {
            val conn = URL(current).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("User-Agent", USER_AGENT)
            conn.setRequestProperty("Accept-Encoding", "gzip")
            val code = conn.responseCode
            if (code in 300..399) {
                val location = conn.getHeaderField("Location") ?: throw IOException("Weiterleitung ohne Ziel")
                current = URL(URL(current), location).toString()
                conn.disconnect()
                return@repeat
            }
            // Status 400 or above throws. Anything below 300 returns the still-open connection to
            // the caller.
            if (code >= 400) {
                conn.disconnect()
                throw IOException("Server antwortet mit HTTP $code")
            }
            return conn
        }
        throw IOException("Zu viele Weiterleitungen")
    }

    fun stream(url: String): InputStream {
        val conn = open(url)
        // Transparent Content-Encoding (gzip) entpacken
        val buffered = BufferedInputStream(conn.inputStream, 64 * 1024).also { b ->
            b.mark(4)
            val b0 = b.read(); val b1 = b.read()
            b.reset()
            if (b0 == 0x1f && b1 == 0x8b) return GZIPInputStream(b, 64 * 1024)
        }
        return buffered
    }

    fun reader(url: String): Reader = stream(url).reader(Charsets.UTF_8).buffered(64 * 1024)

    /**
     * Reads the whole body into memory and closes the stream afterwards.
     */
    fun text(url: String): String = stream(url).use { it.readBytes().toString(Charsets.UTF_8) }
}
