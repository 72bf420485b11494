// Stand-in for a platform helper that tells what kind of app a context belongs to.
package platform

import android.content.Context
import android.os.Build

class AppKind private constructor(private val context: Context) {
    fun isEphemeral() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.packageManager.isInstantApp

    companion object {
        @JvmStatic fun of(context: Context) = AppKind(context)
    }
}
