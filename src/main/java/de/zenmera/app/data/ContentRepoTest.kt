/*
 * Checks whether a playlist is reachable on the IO dispatcher and returns a success flag with a
 * German status message. Xtream playlists are probed through the authentication response. M3U
 * playlists are checked by downloading and parsing the whole list. Any thrown exception becomes
 * false with a "Fehler:" message.
 */
package de.zenmera.app.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Testet eine Playlist-Verbindung und liefert ein deutsches Ergebnis. */
suspend fun ContentRepo.test(p: Playlist): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    runCatching {
        when (p.type) {
            PlaylistType.XTREAM -> {
                val api = XtreamApi(p.server, p.username, p.password)
                val auth = api.parseAuth(Http.text(api.apiUrl()))
                if (auth.ok) {
                    // expires is treated as Unix seconds and multiplied by 1000 for Date's
                    // milliseconds; when it is null the suffix is empty.
                    val date = auth.expires?.let {
                        " · gültig bis " + SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(Date(it * 1000))
                    } ?: ""
                    true to "Verbindung ok – Status: ${auth.status}$date"
                } else false to "Anmeldung abgelehnt" + (auth.message?.let { ": $it" } ?: "")
            }
            PlaylistType.M3U -> {
                val parsed = M3uParser.parse(Http.text(p.m3uUrl))
                // A list that downloads and parses but has zero entries still counts as a failure.
                if (parsed.entries.isEmpty()) false to "Playlist geladen, aber keine Einträge gefunden"
                else true to "Verbindung ok – ${parsed.entries.size} Einträge in ${parsed.categories.size} Kategorien"
            }
        }
    }.getOrElse { false to ("Fehler: " + errText(p, it)) }
}
