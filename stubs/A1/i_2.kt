// Stand-in for the in-app messaging logger: writes info lines to the Android log.
package A1

import android.util.Log

object i_2 {
    fun C(msg: String) { Log.i("FIAM.Headless", msg) }
}
