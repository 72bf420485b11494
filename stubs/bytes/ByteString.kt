// Stand-in for okio's byte strings: immutable bytes, and the same bytes held as segments.
package bytes

open class ByteString(val data: ByteArray) {
    fun size(): Int = data.size
}

class SegmentedByteString(val segments: Array<ByteArray>) :
    ByteString(segments.fold(ByteArray(0)) { all, segment -> all + segment }) {
    val directory = IntArray(segments.size).also { var end = 0; segments.forEachIndexed { i, s -> end += s.size; it[i] = end } }
}
