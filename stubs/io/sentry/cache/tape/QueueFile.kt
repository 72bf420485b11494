// Stand-in for the crash reporter's tape queues: a bounded queue file and object queues on a file or in memory.
package io.sentry.cache.tape

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

interface Converter<T> {
    fun from(bytes: ByteArray): T

    fun toBytes(value: T): ByteArray
}

interface ObjectQueue<E> {
    fun add(element: E)

    fun asList(): List<E>
}

class a_2<E> : ObjectQueue<E> {
    private val elements = ArrayList<E>()

    override fun add(element: E) {
        elements.add(element)
    }

    override fun asList() = elements.toList()
}

class b_2<E>(queueFile: d_2?, private val converter: Converter<E>) : ObjectQueue<E> {
    private val file = queueFile!!

    override fun add(element: E) = file.add(converter.toBytes(element))

    override fun asList() = file.elements().map { converter.from(it) }
}

class d_2(private val file: File, private val raf: RandomAccessFile, private val maxElements: Int) {
    private val entries = ArrayDeque<ByteArray>()

    init {
        raf.seek(0)
        if (raf.readInt() != MAGIC) throw IOException("Corrupt queue file $file")
        while (raf.filePointer < raf.length()) {
            val size = raf.readInt()
            if (size < 0 || size > raf.length() - raf.filePointer) throw IOException("Corrupt queue file $file")
            entries.add(ByteArray(size).also { raf.readFully(it) })
        }
    }

    fun elements(): List<ByteArray> = entries.toList()

    /**
     * Unlike tape's QueueFile, which writes only the new element into the file and updates its
     * header, this stub truncates the file and rewrites every kept element on each add.
     */
    fun add(data: ByteArray) {
        entries.add(data)
        while (entries.size > maxElements) entries.removeFirst()
        raf.setLength(0)
        raf.writeInt(MAGIC)
        entries.forEach { raf.writeInt(it.size); raf.write(it) }
    }

    companion object {
        private const val MAGIC = 0x54415045

        fun o0(file: File): RandomAccessFile {
            if (!file.exists()) {
                val tmp = File(file.path + ".tmp")
                RandomAccessFile(tmp, "rwd").use { it.setLength(0); it.writeInt(MAGIC) }
                if (!tmp.renameTo(file)) throw IOException("Rename failed")
            }
            return RandomAccessFile(file, "rwd")
        }
    }
}
