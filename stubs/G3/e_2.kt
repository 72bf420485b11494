// Stand-in for the crash reporter's logger: writes debug and warning lines to the Android log.
package G3

import android.util.Log

class e_2 {
    fun b(msg: String) { Log.d("FirebaseCrashlytics", msg) }
    fun d(msg: String, t: Throwable?) { Log.w("FirebaseCrashlytics", msg, t) }
    companion object {
        @JvmField val a = e_2()
    }
}
