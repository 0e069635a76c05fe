/*
 * Refreshes a playlist's EPG, rethrowing cancellation and turning any other failure into a log
 * line and an error entry, so old EPG data stays.
 */
package de.zenmera.app.data

import android.util.Log
import java.util.concurrent.CancellationException

internal suspend fun refreshEpgSafely(p: Playlist, c: ContentRepo.Cache, errors: MutableList<String>) {
    try {
        ContentRepo.refreshEpg(p, c)
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        Log.w(ContentRepo.TAG, "[${p.name}] EPG FEHLER: ${ContentRepo.errText(p, t)} – alte EPG-Daten bleiben")
        errors += "${p.name} EPG: ${ContentRepo.errText(p, t)}"
    }
    // Counts as one progress step whether or not the refresh failed.
    RefreshState.update { it.copy(done = it.done + 1) }
}
