// Stand-in for the in-app messaging internals: campaign caches, preference store, test-device helper and cache client.
package n4

import android.content.Context
import android.content.SharedPreferences

class F_2

class G_2 { var c: io.reactivex.Maybe<F_2>? = null }

class q_2 { var b: io.reactivex.Maybe<R4.b_2>? = null }

class SharedPreferencesUtils(private val prefs: SharedPreferences) {
    fun setBooleanPreference(key: String, value: Boolean) { prefs.edit().putBoolean(key, value).apply() }
}

class TestDeviceHelper(val preferences: SharedPreferencesUtils) {
    var isTestDevice = false
    var isFreshInstall = true
    var fetchCount = 0
}

fun interface Clock { fun a(): Long }

class e_2(val b: Context, val c: Clock)
