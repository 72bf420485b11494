// Stand-in for the measurement SDK's consent handling: consent and DMA states kept in the store, TCF values and trigger URIs.
package measurement

import android.content.SharedPreferences
import android.os.Bundle
import java.util.EnumMap
import java.util.concurrent.atomic.AtomicReference

enum class ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA }

enum class ConsentValue {
    UNINITIALIZED, GRANTED, DENIED;

    companion object {
        fun of(granted: Boolean?) = when (granted) { null -> UNINITIALIZED; true -> GRANTED; false -> DENIED }
        fun read(bundle: Bundle, key: String) = of(when (bundle.getString(key)) { "granted" -> true; "denied" -> false; else -> null })
    }
}

private val STORAGE = listOf(ConsentType.AD_STORAGE, ConsentType.ANALYTICS_STORAGE)

private fun valuesOf(types: List<ConsentType>, value: (ConsentType) -> ConsentValue) =
    EnumMap<ConsentType, ConsentValue>(ConsentType::class.java).apply { types.forEach { put(it, value(it)) } }

internal fun encode(values: Map<ConsentType, ConsentValue>) = values.entries.joinToString(";") { "${it.key}=${it.value}" }

internal fun decode(text: String?) = EnumMap<ConsentType, ConsentValue>(ConsentType::class.java).apply {
    text?.split(";")?.filter { it.isNotEmpty() }?.forEach { val (k, v) = it.split("="); put(ConsentType.valueOf(k), ConsentValue.valueOf(v)) }
}

class ConsentState(@JvmField val values: Map<ConsentType, ConsentValue>, @JvmField val source: Int) {
    constructor(source: Int) : this(valuesOf(STORAGE) { ConsentValue.UNINITIALIZED }, source)

    // Only an explicit denial refuses; a type nobody decided on counts as granted.
    fun isGranted(type: ConsentType) = values[type] != ConsentValue.DENIED

    companion object {
        // A lower source has priority; 100 means nothing was stored.
        @JvmStatic fun canOverride(newSource: Int, storedSource: Int) = newSource <= storedSource
        @JvmStatic fun fromBundle(source: Int, bundle: Bundle) = ConsentState(valuesOf(STORAGE) { ConsentValue.read(bundle, it.name.lowercase()) }, source)
    }
}

class DmaConsent(@JvmField val values: Map<ConsentType, ConsentValue>, @JvmField val source: Int, @JvmField val dmaRegion: Boolean?, @JvmField val cps: String?) {
    constructor(adUserData: Boolean?, source: Int, dmaRegion: Boolean?, cps: String?) :
        this(valuesOf(listOf(ConsentType.AD_USER_DATA)) { ConsentValue.of(adUserData) }, source, dmaRegion, cps)

    fun encode() = "$source|${encode(values)}"

    companion object {
        @JvmStatic fun parse(settings: String?): DmaConsent {
            val parts = settings?.split("|")
            return DmaConsent(decode(parts?.getOrNull(1)), parts?.get(0)?.toInt() ?: 100, null, null)
        }
        @JvmStatic fun fromBundle(source: Int, bundle: Bundle) =
            DmaConsent(valuesOf(listOf(ConsentType.AD_USER_DATA)) { ConsentValue.read(bundle, "ad_user_data") }, source, null, null)
        @JvmStatic fun personalization(bundle: Bundle) = when (bundle.getString("ad_personalization")) { "granted" -> true; "denied" -> false; else -> null }
    }
}

class ConsentManager(runtime: MeasurementRuntime) : Module(runtime) {
    @JvmField var state = ConsentState(100)
    @JvmField var dma = DmaConsent.parse(null)
    @JvmField var prefTask: ConsentTask? = null
    @JvmField var prefListener: TcfListener? = null
    @JvmField var tcf: Map<String, *> = emptyMap<String, Any>()
    @JvmField val triggerState = TriggerState(runtime)
    @JvmField val appInstanceId = AtomicReference<String?>()
    @JvmField var collecting = false
    @JvmField var triggerFetcher: TriggerFetchTask? = null
    @JvmField val userProperties = ArrayList<String>()
    @JvmField val processedTriggers = ArrayList<TriggerRecord>()
    private val pending = ArrayList<TriggerRecord>()

    fun applyConsent(consent: ConsentState, persist: Boolean) {
        state = consent
        if (persist) rt.store.prefs().edit().putString("consent_settings", encode(consent.values)).putInt("consent_source", consent.source).apply()
    }
    fun setConsent(consent: ConsentState) { if (ConsentState.canOverride(consent.source, state.source)) state = consent }
    fun applyDmaConsent(consent: DmaConsent, persist: Boolean) {
        dma = consent
        if (persist) rt.store.prefs().edit().putString("dma_consent_settings", consent.encode()).apply()
    }
    fun setUserProperty(origin: String?, name: String, value: String, fromApp: Boolean, timeMs: Long) {
        userProperties += "$name=$value"
        if (name == "allow_personalized_ads") rt.store.adPersonalization.set(value)
    }
    fun refreshTcf() { tcf = rt.store.defaultPrefs().all.filterKeys { it.startsWith("IABTCF_") } }
    fun startCollection() { collecting = true }
    fun pendingTriggers(): MutableList<TriggerRecord> = pending
    fun processTriggers() {
        val editor = rt.store.prefs().edit()
        pending.forEach { editor.putLong(TRIGGER_TS + it.id, it.timestamp) }
        editor.apply()
        processedTriggers += pending
        pending.clear()
    }
}

class ConsentTask(private val consent: ConsentManager, runtime: MeasurementRuntime, private val kind: Int) : Runnable {
    override fun run() { if (kind == 0) consent.refreshTcf() }
}

class TcfListener(private val consent: ConsentManager) : SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
        if (key?.startsWith("IABTCF_") == true) consent.prefTask?.run()
    }
}

class TriggerState(@JvmField val runtime: MeasurementRuntime) {
    fun isSupported() = runtime.utils.triggerSupport() == 1L
    fun isEnabled() = Flags.TRIGGER_URIS.get(null) == true
}

class TriggerFetchTask(consent: ConsentManager, runtime: MeasurementRuntime) {
    @JvmField var delayMs = -1L
    fun schedule(delayMs: Long) { this.delayMs = delayMs }
}

data class TriggerRecord(@JvmField val id: Int, @JvmField val timestamp: Long)
