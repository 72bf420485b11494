// Stand-in for the core plugin's background work: deletes the named app and completes the source.
package plugintasks

import appcore.App
import com.google.android.gms.tasks.TaskCompletionSource

class BackgroundTask(kind: Int, private val appName: String?, private val source: TaskCompletionSource<Any?>) : Runnable {
    override fun run() {
        try {
            App.byName(appName!!).delete()
            source.setResult(null)
        } catch (e: Exception) {
            source.setException(e)
        }
    }
}
