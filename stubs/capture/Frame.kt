// Stand-in for a screen-capture library: a captured frame's data size and bitmap.
package capture

import android.graphics.Bitmap

class Frame(val dataSize: Long, val bitmap: Bitmap)
