// Stand-in for a ByteBuffer utility: writes a buffer's bytes to a file.
package buffers

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

object ByteBufferUtils {
    @JvmStatic
    fun toFile(buffer: ByteBuffer, file: File) {
        val bytes = buffer.duplicate().apply { position(0) }
        FileOutputStream(file).channel.use { while (bytes.hasRemaining()) it.write(bytes) }
    }
}
