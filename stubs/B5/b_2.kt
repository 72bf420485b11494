// Stand-in for the shared-preferences plugin's host API and the crash reporter's analytics event logger.
package B5

import android.content.SharedPreferences

object b_2 {
    interface b_3
    @JvmStatic fun a(exception: Throwable) = pigeon.PluginMessages.wrapError(exception)
}

class a_2(val a: SharedPreferences) : b_2.b_3

class t_2(val connector: w3.a_2, val tag: Int)
