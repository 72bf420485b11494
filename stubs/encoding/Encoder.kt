// Stand-in for an image-loading library's encoder: writes an object to a file under request options.
package encoding

import java.io.File

interface Encoder {
    fun writeToFile(`object`: Any, file: File, requestMetadata: Options): Boolean
}

class Options
