package de.zenmera.app.data

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Prozessweiter Fortschritt der Aktualisierung.
 */
object RefreshState {

    /**
     * Volatile so reads outside update() see the latest state.
     */
    @Volatile
    var state: State = State()
        private set

    private val listeners = CopyOnWriteArrayList<(State) -> Unit>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /** Listener bekommen Änderungen immer auf dem Main-Thread gemeldet. */
    fun add(l: (State) -> Unit) {
        listeners.add(l)
    }

    fun remove(l: (State) -> Unit) {
        listeners.remove(l)
    }

    /** Nimmt [f] atomar vor und meldet das Ergebnis an alle Listener. */
    @Synchronized
    fun update(f: (State) -> State) {
        // State is replaced under the lock, and a snapshot is posted so each callback gets this
        // exact value even if later updates follow. One throwing listener does not stop the
        // others.
        state = f(state)
        val current = state
        main.post { listeners.forEach { runCatching { it(current) } } }
    }

    data class State(
        val running: Boolean = false,
        val done: Int = 0,
        val total: Int = 0,
        val step: String = "",
        /** Zeitpunkt der letzten Aktualisierung, 0 = noch keine. */
        val finishedAt: Long = 0L,
        /** Schritte, die wegen eines Fehlers keine neuen Daten holen konnten. */
        val errors: List<String> = emptyList(),
    )
}
