package de.zenmera.app.data

import java.io.FilterInputStream
import java.io.InputStream
import kotlin.jvm.internal.Ref

/** Zaehlt die gelesenen Bytes. */
internal class CountingInputStream(stream: InputStream, private val bytes: Ref.LongRef) : FilterInputStream(stream) {
    /**
     * Counts only bytes actually read; end of stream and empty reads add nothing.
     */
    override fun read(): Int = super.read().also { if (it >= 0) bytes.element++ }
    override fun read(b: ByteArray, off: Int, len: Int): Int =
        super.read(b, off, len).also { if (it > 0) bytes.element += it }
}
