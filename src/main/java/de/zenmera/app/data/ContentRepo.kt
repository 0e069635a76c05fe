/*
 * Keeps channel, movie and series lists and XMLTV guide data for every stored playlist, in three
 * layers: an in-memory Cache per playlist, section files on disk and network loads. Readers call
 * section, search or cached. These try memory first, then a one-time disk read, then fetch, where
 * concurrent callers for the same playlist, kind and signature share one Deferred. refreshAll and
 * refreshPlaylist reload all three kinds from the network, write them to disk, hide new categories
 * that miss a quick filter, then load the guide and notify listeners on the main thread. init must
 * run first; until then dir is null, so every file helper yields null and nothing is read or
 * written.
 */
package de.zenmera.app.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Xml
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.Writer
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import de.zenmera.app.data.refreshAll as runRefreshAll

object ContentRepo {
    const val TAG = "ZenmeRa"
    const val ALL = "__all__"
    /**
     * Guide history kept before now when parsing XMLTV, in milliseconds: 10,800,000 ms is three
     * hours.
     */
    private const val EPG_PAST = 10_800_000L
    /**
     * Guide range kept after now, in milliseconds: 129,600,000 ms is 36 hours.
     */
    private const val EPG_FUTURE = 129_600_000L
    @Volatile
    var lastRefreshStart: Long = 0
        private set

    /**
     * SupervisorJob keeps one failing child, such as a shared fetch, from cancelling the scope or
     * its other children; IO suits the blocking network and file work.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lazy, so the main Looper is looked up only when the first notification is posted.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /** Speicher je Verbindung, nach Playlist-ID. */
    private val caches = ConcurrentHashMap<String, Cache>()
    /**
     * Null until init; sectionFile and epgFile then return null and disk steps are skipped.
     */
    private var dir: File? = null

    /** Zuletzt gewählter Ladeplan je Playlist-ID + Art. */
    internal val lastPlan = ConcurrentHashMap<String, String>()
    /**
     * A plain HashMap; every access shown here is synchronized on the map itself. Keys include the
     * connection signature, so a changed login never joins an older load.
     */
    internal val inflight = HashMap<String, Deferred<CachedSection>>()

    /**
     * Copy-on-write lets listeners add or remove themselves while a notification is iterating.
     */
    private val epgListeners = CopyOnWriteArrayList<() -> Unit>()
    private val contentListeners = CopyOnWriteArrayList<(ItemKind) -> Unit>()
    /**
     * Guards refreshAll so at most one full refresh runs at a time.
     */
    internal val refreshing = AtomicBoolean(false)

    /** Große Gesamtlisten nacheinander laden. */
    private val heavy = ReentrantLock()

    /** Zählt, wie oft eine Art gerade benutzt wird; unbenutzte Filme/Serien werden aus dem Speicher entfernt. */
    internal val inUse = ConcurrentHashMap<ItemKind, Int>()
    /**
     * Pair each use with a release so trim can tell which kinds are still shown.
     */
    fun use(kind: ItemKind) { inUse[kind] = (inUse[kind] ?: 0) + 1 }
    /**
     * A missing count is treated as 1, so a release without a use ends at 0 rather than below.
     * trim runs immediately, so a kind whose count reaches 0 leaves memory at once.
     */
    fun release(kind: ItemKind) { inUse[kind] = ((inUse[kind] ?: 1) - 1).coerceAtLeast(0); trim() }
    /**
     * Only MOVIE and SERIES are ever dropped. Clearing diskTried lets the next cached call reread
     * the section file instead of going to the network. Each Cache is locked as in cached, so
     * removal does not interleave with a disk load putting the section back.
     */
    fun trim() {
        for (k in listOf(ItemKind.MOVIE, ItemKind.SERIES)) if ((inUse[k] ?: 0) <= 0)
            caches.values.forEach { c -> synchronized(c) { if (c.sections.remove(k) != null) c.diskTried.remove(k) } }
    }

    /** Abspiel-Adresse; `xt:`-Adressen werden über die Xtream-API aufgelöst. */
    fun playUrl(e: Entry): String {
        if (!e.url.startsWith("xt:")) return e.url
        // If the playlist no longer exists, the xt: address is returned unchanged.
        val p = Store.get(e.playlistId) ?: return e.url
        return XtreamApi(p.server, p.username, p.password).resolve(e.url)
    }

    fun init(ctx: Context) {
        // mkdirs creates the folder when missing; its result is ignored.
        dir = File(ctx.filesDir, "content").apply { mkdirs() }
    }

    fun addEpgListener(l: () -> Unit) { epgListeners.add(l) }
    fun removeEpgListener(l: () -> Unit) { epgListeners.remove(l) }
    fun addContentListener(l: (ItemKind) -> Unit) { contentListeners.add(l) }
    fun removeContentListener(l: (ItemKind) -> Unit) { contentListeners.remove(l) }

    /**
     * Listeners run on the main thread; runCatching keeps one throwing listener from stopping the
     * rest. Returns whether the post was queued.
     */
    internal fun notifyContent(kind: ItemKind): Boolean =
        main.post { contentListeners.forEach { l -> runCatching { l(kind) } } }

    internal fun notifyEpg(): Boolean =
        main.post { epgListeners.forEach { l -> runCatching { l() } } }

    fun categoryKey(categoryId: String): String? = ContentLogic.categoryKey(categoryId)

    /**
     * SHA-256 as lowercase hex is 64 characters; only the first 32 are kept.
     */
    private fun hash(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }.take(32)

    /**
     * Speicher einer Verbindung.
     * @property sig Hash der Verbindungssignatur; ändert sie sich, wird ein neuer Speicher angelegt
     * @property epgDiskTried die EPG-Datei wird nur einmal von der Platte gelesen
     */
    internal class Cache(val sig: String) {
        // One section per kind; diskTried records kinds whose file has already been read for this
        // Cache.
        val sections = ConcurrentHashMap<ItemKind, CachedSection>()
        val diskTried = ConcurrentHashMap<ItemKind, Boolean>()
        @Volatile
        var m3u: Pair<Long, M3uResult?>? = null
        @Volatile
        var xmltv: Map<String, List<EpgProgram>> = emptyMap()
        @Volatile
        var xmltvAt: Long = 0

        /** Kurz-EPG je Sender; wird nach einem XMLTV-Abruf geleert. */
        val shortEpg = ConcurrentHashMap<String, Pair<Long, List<EpgProgram>>>()
        // Seasons per series address, filled by seriesInfo.
        val series = ConcurrentHashMap<String, List<Season>>()
        @Volatile
        var epgDiskTried = false
    }

    /**
     * A changed connection signature replaces the whole Cache, discarding every section, guide and
     * series entry held in memory. Disk reads pass the new sig to CacheCodec, so files written
     * under the old one are checked against it.
     */
    internal fun cacheFor(p: Playlist): Cache {
        val sig = hash(p.connectionSignature())
        val existing = caches[p.id]
        if (existing != null && existing.sig == sig) return existing
        return Cache(sig).also { caches[p.id] = it }
    }

    /** Entfernt Zugangsdaten aus Fehlertexten für Anzeige und Log. */
    private fun secret(p: Playlist, msg: String): String =
        ContentLogic.sanitize(msg, p.password, p.username)

    /**
     * Falls back to the exception class name when there is no message, then strips credentials.
     */
    internal fun errText(p: Playlist, e: Throwable): String =
        secret(p, e.message ?: e.javaClass.simpleName)

    /**
     * Names follow id_KIND.txt; cleanupDisk relies on the text before the first underscore being
     * the playlist id.
     */
    internal fun sectionFile(p: Playlist, kind: ItemKind): File? =
        dir?.let { File(it, "${p.id}_${kind.name}.txt") }

    private fun epgFile(p: Playlist): File? = dir?.let { File(it, "${p.id}_EPG.txt") }

    /** Schreibt über eine temporäre Nachbardatei und benennt sie danach um. */
    @Synchronized
    internal fun writeAtomic(f: File, block: (Writer) -> Unit) {
        // The temporary file sits beside the target, so the rename stays within one directory.
        // @Synchronized locks ContentRepo itself, so all writes run one after another.
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.bufferedWriter(Charsets.UTF_8, 65536).use(block)
        // If renaming over an existing file fails, the target is deleted and the rename is tried
        // once more.
        if (!tmp.renameTo(f)) {
            f.delete(); tmp.renameTo(f)
        }
    }

    private fun readDisk(p: Playlist, c: Cache, kind: ItemKind): CachedSection? {
        // put returns the previous flag, so the file is read at most once per Cache and kind until
        // trim clears the flag. Unreadable files yield null, and only the exception class is
        // logged.
        if (c.diskTried.put(kind, true) == true) return null
        val f = sectionFile(p, kind) ?: return null
        if (!f.exists()) return null
        return runCatching { f.bufferedReader(Charsets.UTF_8, 65536).use { CacheCodec.readSection(it, c.sig) } }
            .onFailure { Log.w(TAG, "Cache ${p.name}/$kind unlesbar: ${it.javaClass.simpleName}") }
            .getOrNull()
    }

    /** Liest den Plattenstand, ohne diskTried zu setzen. */
    private fun readDiskNoFlag(p: Playlist, c: Cache, kind: ItemKind): CachedSection? {
        // Used by loadNet to recover earlier entries for failed categories without blocking a
        // later disk read through cached.
        val f = sectionFile(p, kind) ?: return null
        if (!f.exists()) return null
        return runCatching { f.bufferedReader(Charsets.UTF_8, 65536).use { CacheCodec.readSection(it, c.sig) } }
            .getOrNull()
    }

    internal fun cleanupDisk() {
        // Example: abc_LIVE.txt, abc_EPG.txt and abc_LIVE.txt.tmp all give base abc and are
        // removed once playlist abc is gone. A name without an underscore yields the whole name,
        // matches no id and is deleted.
        val live = Store.playlists().map { it.id }.toSet()
        dir?.listFiles()?.forEach { f ->
            val base = f.name.substringBefore('_')
            if (base !in live) f.delete()
        }
        // Memory caches of removed playlists are dropped as well.
        caches.keys.retainAll(live)
    }

    internal fun cached(p: Playlist, kind: ItemKind): CachedSection? {
        // Lock-free hit first. On a miss the Cache is locked so two threads do not both read the
        // file. putIfAbsent keeps a section that refreshPlaylist stored in the meantime.
        val c = cacheFor(p)
        c.sections[kind]?.let { return it }
        return synchronized(c) {
            c.sections[kind]
                ?: readDisk(p, c, kind)?.also { c.sections.putIfAbsent(kind, it) }
        }
    }

    /** Lädt eine Art aus dem Netz; gleichzeitige Anfragen teilen sich einen Abruf. */
    internal suspend fun fetch(p: Playlist, kind: ItemKind): CachedSection {
        val c = cacheFor(p)
        val key = "${p.id}|${kind.name}|${c.sig}"
        // Under the lock, only the first caller starts the load; later callers get the same
        // Deferred. It runs in the repo scope, so cancelling one caller does not cancel the shared
        // load, and a failure reaches every awaiter through await.
        val deferred = synchronized(inflight) {
            inflight[key] ?: scope.async { loadAndCacheSection(p, c, kind, key) }.also { inflight[key] = it }
        }
        return deferred.await()
    }

    /** Lädt eine Art direkt aus dem Netz. */
    internal suspend fun raw(p: Playlist, kind: ItemKind): CachedSection = withContext(Dispatchers.IO) {
        loadNet(p, cacheFor(p), kind)
    }

    internal fun loadNet(p: Playlist, c: Cache, kind: ItemKind): CachedSection {
        // Serves both as the reference for the M3U age check and as the section timestamp.
        val fetchedAt = System.currentTimeMillis()
        val disabled = p.disabledCategories
        return when (p.type) {
            PlaylistType.M3U -> {
                // A parse younger than 120,000 ms (two minutes) is reused; a stored null result
                // causes a fresh download.
                val m = c.m3u?.takeIf { fetchedAt - it.first < 120_000 }?.second
                    ?: M3uParser.parse(Http.text(p.m3uUrl)).also { c.m3u = fetchedAt to it }
                // Series sections are built from M3U entries of kind EPISODE.
                val ik = if (kind == ItemKind.SERIES) ItemKind.EPISODE else kind
                val entries = m.entries.filter { it.kind == ik }
                // Nur Kategorien, die Einträge dieser Art enthalten.
                val used = entries.mapTo(HashSet()) { it.categoryId }
                val cats = m.categories.filter { it.id in used }
                ContentLogic.build(p.id, kind, cats, entries, disabled, fetchedAt, M3uParser.NO_GROUP)
            }

            PlaylistType.XTREAM -> {
                val api = XtreamApi(p.server, p.username, p.password, true)
                val (catAct, streamAct) = when (kind) {
                    ItemKind.LIVE -> "get_live_categories" to "get_live_streams"
                    ItemKind.MOVIE -> "get_vod_categories" to "get_vod_streams"
                    else -> "get_series_categories" to "get_series"
                }
                val cats = Http.reader(api.apiUrl(catAct)).use { api.parseCategories(it) }
                // null means the whole list in one request, an empty plan means nothing to load,
                // otherwise each listed category id is loaded separately.
                val plan = ContentLogic.perCategoryPlan(kind, cats.map { it.id }, disabled)

                val parsed = when {
                    // Whole movie and series lists go through heavy, so across all playlists only
                    // one such large download and parse runs at a time; live lists skip the lock.
                    plan == null ->
                        if (kind == ItemKind.LIVE) loadNetParse(kind, api, api.apiUrl(streamAct))
                        else heavy.withLock { loadNetParse(kind, api, api.apiUrl(streamAct)) }

                    plan.isEmpty() -> emptyList()
                    else -> {
                        // At most two threads; a plan of one category gets one.
                        val pool = Executors.newFixedThreadPool(minOf(2, plan.size))
                        val failed = Collections.synchronizedList(ArrayList<String>())
                        try {
                            val futures = plan.map { catId ->
                                pool.submit<List<Entry>?> {
                                    val url = api.apiUrl(streamAct, "&category_id=" +
                                        URLEncoder.encode(catId, "UTF-8"))
                                    // Each category gets one retry after 700 ms; a second failure
                                    // records the id and yields null instead of throwing.
                                    try {
                                        loadNetParse(kind, api, url)
                                    } catch (e: Exception) {
                                        Thread.sleep(700)
                                        try {
                                            loadNetParse(kind, api, url)
                                        } catch (e2: Exception) {
                                            failed.add(catId)
                                            Log.w(TAG, "[${p.name}] ${kind.name} Kategorie $catId: ${errText(p, e2)}")
                                            null
                                        }
                                    }
                                }
                            }
                            val batches = futures.map { it.get() }
                            // The load fails only if every category failed: 5 of 5 throws, while 4
                            // of 5 goes on with the single success.
                            if (failed.size == plan.size)
                                throw IOException("Keine Kategorie ladbar (${failed.size} Fehler)")
                            val fresh = batches.filterNotNull().flatten()
                            // Für fehlgeschlagene Kategorien den vorherigen Stand behalten.
                            val kept = if (failed.isEmpty()) emptyList() else {
                                // Stored entries carry prefixes that build adds. Example with
                                // playlist p1: categoryId p1|MOVIE|42 becomes 42 and key p1|x
                                // becomes x, so kept entries look freshly parsed before build
                                // prefixes them again.
                                val prefix = p.id + "|" + ContentLogic.sectionKind(kind).name + "|"
                                val failedKeys = failed.mapTo(HashSet()) { prefix + it }
                                // Memory first, else the file without touching diskTried.
                                val prev = c.sections[kind] ?: readDiskNoFlag(p, c, kind)
                                (prev?.entries ?: emptyList())
                                    .filter { it.categoryId in failedKeys }
                                    .map { e -> e.copy(
                                        key = e.key.removePrefix("${p.id}|"),
                                        categoryId = e.categoryId.removePrefix(prefix)) }
                            }
                            (fresh + kept).distinctBy { it.key }
                        } finally {
                            // Runs even when the all-failed exception is thrown.
                            pool.shutdownNow()
                        }
                    }
                }

                // The key joins id and kind without a separator, for example p1LIVE.
                lastPlan[p.id + kind.name] =
                    if (plan == null) "alle auf einmal"
                    else "${plan.size} Kategorien einzeln (je 2 parallel)"

                ContentLogic.build(p.id, kind, cats, parsed, disabled, fetchedAt, M3uParser.NO_GROUP)
            }
        }
    }

    /** Liest eine Stream-Liste passend zur Art. */
    private fun loadNetParse(kind: ItemKind, api: XtreamApi, url: String): List<Entry> =
        Http.reader(url).use { r ->
            when (kind) {
                ItemKind.LIVE -> api.parseLiveStreams(r)
                ItemKind.MOVIE -> api.parseVodStreams(r)
                else -> api.parseSeries(r)
            }
        }

    /** Sichtbarer Inhalt einer Art über alle Listen. */
    suspend fun section(kind: ItemKind): Section = withContext(Dispatchers.Default) {
        // Each playlist tries memory or disk, then a shared fetch. A failed fetch becomes null, so
        // that playlist is simply absent from the merged result.
        val parts = Store.playlists().mapNotNull { p ->
            val s = cached(p, kind) ?: runCatching { fetch(p, kind) }.getOrNull()
            s?.let { ContentLogic.visible(it, p.disabledCategories) }
        }
        ContentLogic.merge(kind, parts)
    }

    /**
     * Zählt Einträge je Kategorie; `-1` steht für ausgeschlossene Kategorien ohne Einträge.
     * Liefert zusätzlich die Fehlertexte je Art.
     */
    suspend fun categoryStates(p: Playlist): Pair<List<CategoryState>, List<String>> {
        // Uses raw, so all three kinds are fetched from the network one after another and none is
        // cached.
        val out = ArrayList<CategoryState>()
        val problems = ArrayList<String>()
        for (kind in listOf(ItemKind.LIVE, ItemKind.MOVIE, ItemKind.SERIES)) {
            val s = try { raw(p, kind) } catch (e: Exception) {
                // A failing kind is recorded and the loop moves on to the next kind.
                problems += "${kindLabel(kind)}: ${errText(p, e)}"; continue
            }
            val counts = s.entries.groupingBy { it.categoryId }.eachCount()
            for (cat in s.categories) {
                val key = categoryKey(cat.id) ?: continue
                // Example: a category with 7 entries gives 7; one with none gives -1 if its key is
                // in excluded, otherwise 0.
                val n = counts[cat.id] ?: if (key in s.excluded) -1 else 0
                out += CategoryState(key, kind, cat.name, key in p.disabledCategories, n)
            }
        }
        return out to problems.distinct()
    }

    fun kindLabel(k: ItemKind) = when (k) {
        ItemKind.LIVE -> "Live-TV"
        ItemKind.MOVIE -> "Filme"
        else -> "Serien"
    }

    /** Startet eine Aktualisierung aller Listen; false, wenn bereits eine läuft. */
    fun refreshAll(reason: String): Boolean {
        // Only the caller that flips false to true starts a run; all others get false.
        if (!refreshing.compareAndSet(false, true)) return false
        lastRefreshStart = System.currentTimeMillis()
        scope.launch {
            try {
                Log.i(TAG, "Aktualisierung: $reason")
                // Calls the package-level refreshAll, imported under another name so this method
                // does not call itself.
                runRefreshAll(reason)
            } finally {
                // Resets the flag even when the run fails or is cancelled.
                refreshing.set(false)
            }
        }
        return true
    }

    fun isRefreshing(): Boolean = refreshing.get()

    internal suspend fun refreshPlaylist(p: Playlist): List<String> = coroutineScope {
        val c = cacheFor(p)
        val jobs = listOf(ItemKind.LIVE, ItemKind.MOVIE, ItemKind.SERIES).map { kind ->
            async {
                // Taken before loading so autoHideNew can spot new categories; null when nothing
                // was cached, and then nothing gets hidden.
                val before = cached(p, kind)?.categories?.map { it.id }?.toSet()
                try {
                    val s = loadNet(p, c, kind)
                    // Memory is updated before the disk write; a failed write is ignored and
                    // memory keeps the new section.
                    c.sections[kind] = s
                    sectionFile(p, kind)?.let { f ->
                        runCatching { writeAtomic(f) { w -> CacheCodec.writeSection(w, c.sig, s) } }
                    }
                    autoHideNew(p, kind, before, s)
                    notifyContent(kind)
                    null
                } catch (e: Exception) {
                    "${kindLabel(kind)}: ${errText(p, e)}"
                }
            }
        }
        val problems = jobs.awaitAll().filterNotNull()
        // Runs after all kinds because it needs the new LIVE section; guide errors are swallowed.
        runCatching { refreshEpg(p, c) }
        problems
    }

    /** Blendet neue Kategorien aus, die zu keinem gesetzten Schnellfilter passen. */
    internal fun autoHideNew(p: Playlist, k: ItemKind, before: Set<String>?, s: CachedSection) {
        // Reads the current playlist from Store, since p may carry outdated filters; filters are
        // keyed by kind name.
        val current = Store.get(p.id) ?: return
        val filter = current.tagFilters[k.name] ?: emptyList()
        if (before == null || filter.isEmpty()) return
        // Keeps only known and custom tags whose names match a filter entry, ignoring case.
        val tags = Tags.all(Store.customTags()).filter { tag -> filter.any { it.equals(tag.name, ignoreCase = true) } }
        if (tags.isEmpty()) return
        // Only categories absent from before and matching none of those tags are hidden.
        val hide = s.categories
            .filter { it.id !in before && !Tags.matchesAny(it.name, tags) }
            .mapNotNull { categoryKey(it.id) }
        if (hide.isNotEmpty()) {
            Store.updateCategories(p.id, emptyList(), hide)
            Log.i(TAG, "[${p.name}] ${k.name}: ${hide.size} neue Kategorien passen nicht zum Schnellfilter $filter \u2192 ausgeblendet")
        }
    }

    private fun epgUrl(p: Playlist, c: Cache): String? {
        // An explicit guide address wins. For M3U the address comes from the cached parse, which
        // exists only after loadNet read the M3U on this Cache; a blank result becomes null.
        val url = p.epgUrl.ifBlank {
            when (p.type) {
                PlaylistType.XTREAM -> XtreamApi(p.server, p.username, p.password).xmltvUrl()
                PlaylistType.M3U -> c.m3u?.second?.epgUrl ?: ""
            }
        }
        return url.takeIf { it.isNotBlank() }
    }

    internal fun loadEpgFromDisk(p: Playlist) {
        val c = cacheFor(p)
        // The flag is set before reading, so each Cache makes one attempt even when the file is
        // missing or unreadable.
        if (c.epgDiskTried) return
        c.epgDiskTried = true
        if (c.xmltv.isNotEmpty()) return
        val f = epgFile(p)?.takeIf { it.exists() } ?: return
        val (at, map) = runCatching {
            f.bufferedReader(Charsets.UTF_8, 65536).use { CacheCodec.readEpg(it, c.sig) }
        }.getOrNull() ?: return
        // Checked again after reading so a guide loaded from the network meanwhile is not
        // overwritten by the older file.
        if (c.xmltv.isEmpty()) {
            c.xmltv = map
            c.xmltvAt = at
        }
    }

    internal fun refreshEpg(p: Playlist, c: Cache) {
        // Needs the in-memory LIVE section, which refreshPlaylist stores just before calling this.
        val live = c.sections[ItemKind.LIVE]
        if (live == null) {
            Log.i(TAG, "[${p.name}] EPG \u00fcbersprungen: keine Senderliste")
            return
        }
        // Prefers the current disabled set from Store over the possibly outdated p.
        val disabled = Store.get(p.id)?.disabledCategories ?: p.disabledCategories
        // Only guide ids of visible channels are parsed, which keeps the map small.
        val ids = ContentLogic.visible(live, disabled).entries.mapNotNullTo(HashSet()) { it.epgId }
        if (ids.isEmpty()) {
            Log.i(TAG, "[${p.name}] EPG \u00fcbersprungen: keine sichtbaren Sender mit EPG-ID")
            return
        }
        val url = epgUrl(p, c)
        if (url == null) {
            Log.i(TAG, "[${p.name}] EPG: keine XMLTV-Adresse, nur Kurz-EPG")
            return
        }
        val t0 = System.currentTimeMillis()
        // Defines the window and is stored as xmltvAt.
        val now = System.currentTimeMillis()
        var bytesRead = 0L
        val map = Http.stream(url).use { stream ->
            // Zählt die gelesenen Bytes für das Log.
            val input = object : FilterInputStream(stream) {
                // Adds only bytes actually returned; end of stream (-1) and empty reads add
                // nothing.
                override fun read(): Int = super.read().also { if (it >= 0) bytesRead++ }
                override fun read(b: ByteArray, off: Int, len: Int): Int =
                    super.read(b, off, len).also { if (it > 0) bytesRead += it }
            }
            val parser = Xml.newPullParser()
            // A null encoding lets the pull parser take the encoding from the XML itself.
            parser.setInput(input, null)
            XmltvParser.parse(parser, ids, now - EPG_PAST, now + EPG_FUTURE)
        }
        val programmeCount = map.values.sumOf { it.size }
        Log.i(TAG, "[${p.name}] EPG: ${map.size} von ${ids.size} Sendern mit Programm, $programmeCount Sendungen, " +
            "${bytesRead / 1024} KB XMLTV in ${System.currentTimeMillis() - t0} ms" +
            (if (map.isEmpty()) " \u2192 Kurz-EPG je Sender wird genutzt" else ""))
        // An empty result keeps the previous guide and the short guide entries.
        if (map.isEmpty()) return
        c.xmltv = map
        c.xmltvAt = now
        // Short guide data is cleared because the full guide now takes over.
        c.shortEpg.clear()
        epgFile(p)?.let { f ->
            runCatching { writeAtomic(f) { CacheCodec.writeEpg(it, c.sig, now, map) } }
        }
        notifyEpg()
    }

    /**
     * Passes 2 as max to programmes.
     */
    suspend fun nowNext(e: Entry): List<EpgProgram> = programmes(e, 2)

    suspend fun programmes(e: Entry, max: Int = 12): List<EpgProgram> = withContext(Dispatchers.IO) {
        programmesFor(e, max)
    }

    suspend fun seriesInfo(e: Entry): List<Season> = withContext(Dispatchers.IO) {
        // An unknown playlist gives no seasons. Results are cached per series address in the
        // Cache, so a connection change drops them.
        val p = Store.get(e.playlistId) ?: return@withContext emptyList()
        val c = cacheFor(p)
        c.series[e.url] ?: XtreamApi(p.server, p.username, p.password).seriesInfo(e.url)
            .also { c.series[e.url] = it }
    }

    /** Sucht in allen Arten nach Namen, höchstens 300 Treffer. */
    suspend fun search(q: String): List<Entry> {
        val query = q.trim()
        // After trimming, queries shorter than two characters return nothing.
        if (query.length < 2) return emptyList()
        val out = ArrayList<Entry>()
        for (kind in listOf(ItemKind.LIVE, ItemKind.MOVIE, ItemKind.SERIES)) {
            visibleSection(kind).entries.forEach { if (it.name.contains(query, ignoreCase = true)) out += it }
            trim()  // freimachen, nicht erst beim naechsten Suchaufruf
        }
        // The cap is applied after all kinds are scanned in the order live, movies, series, so
        // live matches come first.
        return out.take(300)
    }

    /** Prüft eine Verbindung anhand der Live-Liste. */
    suspend fun test(p: Playlist): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        runCatching {
            // Uses raw, so no stored section changes. Any exception becomes false with a message
            // stripped of credentials.
            val s = raw(p, ItemKind.LIVE)
            val cats = s.categories.size
            val streams = s.entries.size
            // No categories and no streams is reported as failure, even though the request itself
            // worked.
            if (cats == 0 && streams == 0)
                false to "Keine Kategorien gefunden. Passen die Zugangsdaten?"
            else
                true to "Verbindung in Ordnung ($cats Kategorien, $streams Sender)."
        }.getOrElse { false to "Fehler: ${secret(p, it.message ?: it.javaClass.simpleName)}" }
    }
}
