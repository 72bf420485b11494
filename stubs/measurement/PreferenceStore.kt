// Stand-in for the measurement SDK's preference store: its own SharedPreferences file of the app and typed prefs on it.
package measurement

import android.content.Context
import android.content.SharedPreferences
import android.util.SparseArray

internal const val TRIGGER_TS = "trigger_ts_"

class PreferenceStore(runtime: MeasurementRuntime) : Module(runtime) {
    @JvmField var preferences: SharedPreferences? = null
    @JvmField val firstOpen = LongPref(this, "first_open_time")
    @JvmField val sessionId = LongPref(this, "session_id")
    @JvmField val lastActivity = LongPref(this, "last_activity")
    @JvmField val appInstanceId = StringPref(this, "app_instance_id")
    @JvmField val rollouts = StringPref(this, "rollouts")
    @JvmField val adPersonalization = StringPref(this, "allow_personalized_ads")
    @JvmField val triggerCache = StringPref(this, "trigger_uris")
    @JvmField val pendingConsent = StringPref(this, "pending_consent")
    @JvmField val launched = BooleanPref(this, "launched")
    fun load() { preferences = rt.context.getSharedPreferences("measurement.prefs", Context.MODE_PRIVATE) }
    fun prefs() = checkNotNull(preferences) { "Store not loaded" }
    fun defaultPrefs(): SharedPreferences = rt.context.getSharedPreferences(rt.context.packageName + "_preferences", Context.MODE_PRIVATE)
    fun consent() = ConsentState(decode(prefs().getString("consent_settings", null)), prefs().getInt("consent_source", 100))
    fun setDeferredCollection(deferred: Boolean) = prefs().edit().putBoolean("deferred_analytics_collection", deferred).apply()
    fun triggerTimestamps() = SparseArray<Long>().apply {
        prefs().all.forEach { (k, v) -> if (k.startsWith(TRIGGER_TS)) put(k.removePrefix(TRIGGER_TS).toInt(), v as Long) }
    }
    /**
     * The 30-minute timeout is fixed here, whereas the analytics SDK uses 30 minutes only as a
     * default that FirebaseAnalytics.setSessionTimeoutDuration can change.
     */
    fun isSessionExpired(nowMs: Long) = nowMs - lastActivity.get() > 30 * 60 * 1000L
}

open class Pref(private val store: PreferenceStore, @JvmField val key: String) {
    protected fun prefs() = store.prefs()
    protected fun edit(change: SharedPreferences.Editor.() -> Unit) = prefs().edit().apply(change).apply()
}

class LongPref(store: PreferenceStore, key: String) : Pref(store, key) {
    fun get() = prefs().getLong(key, 0L)
    fun set(value: Long) = edit { putLong(key, value) }
}

class StringPref(store: PreferenceStore, key: String) : Pref(store, key) {
    fun get(): String? = prefs().getString(key, null)
    fun set(value: String?) = edit { putString(key, value) }
}

class BooleanPref(store: PreferenceStore, key: String) : Pref(store, key) {
    fun get() = prefs().getBoolean(key, false)
    fun set(value: Boolean) = edit { putBoolean(key, value) }
}
