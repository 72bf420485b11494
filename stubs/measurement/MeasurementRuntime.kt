// Stand-in for the measurement SDK's runtime: its components, worker thread, config, flags and log channels.
package measurement

import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.Manifest.permission.INTERNET
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.util.Log
import com.google.android.gms.internal.measurement.zzcy
import com.google.android.gms.internal.measurement.zzdh
import com.google.android.gms.internal.measurement.zzih
import components.Component
import platform.AppKind
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class MeasurementRuntime(@JvmField val context: Context) {
    @JvmField var scheduler: Scheduler? = Scheduler()
    @JvmField var log: EventLog? = EventLog()
    @JvmField val config = Config()
    @JvmField var deviceInfo: DeviceInfo? = null
    @JvmField var appInfo: AppInfo? = null
    @JvmField var networkInfo: NetworkInfo? = null
    @JvmField var serviceLink: ServiceLink? = null
    @JvmField var uploadController: UploadController? = null
    @JvmField val utils = Utils(this)
    @JvmField val store = PreferenceStore(this)
    @JvmField val consent = ConsentManager(this).apply { initialized = true }
    @JvmField val sessionTracker = SessionTracker(this).apply { initialized = true }
    @JvmField var appIdOverride: String? = null
    @JvmField var expectedComponents = 4
    @JvmField val initializedComponents = AtomicInteger()
    @JvmField var ready = false
    @JvmField val startTime = System.currentTimeMillis()
    @JvmField val components = ArrayList<Module>()
    private val localStore = LocalStore()
    private val remoteLink = RemoteLink()

    fun currentAppInfo() = checkNotNull(appInfo) { "AppInfo not created" }
    fun canUpload() = utils.hasPermission(INTERNET) && utils.hasPermission(ACCESS_NETWORK_STATE) &&
        (AppKind.of(context).isEphemeral() || config.bypassChecks() || Utils.isReceiverEnabled(context) && Utils.isServiceEnabled(context))
    fun isEnabled() = store.prefs().getBoolean("measurement_enabled", true)
    fun localStore() = localStore
    fun remoteLink() = remoteLink

    companion object {
        @JvmStatic fun checkReady(x: Any?) = verify(x)
        @JvmStatic fun checkActive(x: Any?) = verify(x)
        @JvmStatic fun checkStarted(x: Any?) = verify(x)
        @JvmStatic fun checkPresent(x: Any?) = verify(x)
        private fun verify(x: Any?) = check(x != null && (x !is Module || x.initialized)) { "Component not initialized" }
    }
}

open class Module(runtime: MeasurementRuntime) : Component(runtime) {
    @JvmField var initialized = false
    protected val rt get() = owner as MeasurementRuntime
    fun register() { rt.components += this }
    fun attach() = register()
    fun assertWorkerThread() = rt.scheduler!!.assertWorkerThread()
    open fun onInit() {}
}

class Scheduler {
    private var worker: Thread? = null
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r).also { it.isDaemon = true; worker = it } }
    fun post(task: Runnable): Future<*> = executor.submit(task)
    fun assertWorkerThread() = check(Thread.currentThread() === worker) { "Call expected from worker thread" }
}

class EventLog {
    @JvmField val lines = ArrayList<String>()
    @JvmField val error = LogChannel("E", Log.ERROR, lines)
    @JvmField val warning = LogChannel("W", Log.WARN, lines)
    @JvmField val notice = LogChannel("N", Log.INFO, lines)
    @JvmField val info = LogChannel("I", Log.INFO, lines)
    @JvmField val debug = LogChannel("D", Log.DEBUG, lines)
    @JvmField val verbose = LogChannel("V", Log.VERBOSE, lines)
}

class LogChannel(private val tag: String, private val priority: Int, private val lines: MutableList<String>) {
    fun write(msg: String) { lines += "$tag $msg"; Log.println(priority, "FA", msg) }
    fun writeValue(value: Any?, msg: String) = write("$msg: $value")
    fun writeValues(msg: String, a: Any?, b: Any?) = write("$msg: $a, $b")
}

class Config {
    @JvmField val meta = Bundle()
    @JvmField var debugApp: String? = null
    @JvmField var bypass = false
    @JvmField var deferred = false
    fun refresh() {}
    fun isFeatureEnabled(appId: String?, flag: Flag) = flag.get(null) == true
    fun consentDefault(key: String, forAds: Boolean) = ConsentValue.of(readFlag(key))
    fun readFlag(key: String) = if (meta.containsKey(key)) meta.getBoolean(key) else null
    fun bypassChecks() = bypass
    fun isDeferredCollection() = deferred
    fun valueFor(packageName: String?, flag: Flag) = flag.get(null)
}

class Flag(@JvmField var value: Any?) {
    fun get(override: Any?) = override ?: value
}

object Flags {
    @JvmField val CLIENT_UPLOAD = Flag(false)
    @JvmField val TRIGGER_URIS = Flag(false)
    @JvmField val NO_ADMOB_ID = Flag(false)
    @JvmField val UPLOAD_DELAY = Flag(60000L)
    @JvmField val BOOT_DELAY = Flag(90)
    @JvmField val CONFIG_VALUE = Flag(null)
}

class AppSettings(@JvmField val gmpAppId: String?, @JvmField val admobAppId: String?)

class InitParams(@JvmField val appSettings: AppSettings, @JvmField val parameters: zzdh?)

class DeviceInfo(runtime: MeasurementRuntime) : Module(runtime)

class NetworkInfo(runtime: MeasurementRuntime) : Module(runtime)

class AppInfo(runtime: MeasurementRuntime, private val settings: AppSettings, @JvmField val initValue: Long) : Module(runtime) {
    private var pkg: String? = null
    override fun onInit() { pkg = rt.context.packageName }
    fun packageName() = pkg
    fun gmpAppId() = settings.gmpAppId
    fun admobAppId() = settings.admobAppId
}

class UploadController(runtime: MeasurementRuntime) : Module(runtime) {
    @JvmField var scheduledDelay: Long? = null
    fun eligibility() = if (rt.canUpload()) zzih.CLIENT_UPLOAD_ELIGIBLE else zzih.CLIENT_UPLOAD_INELIGIBLE
    fun schedule(delayMs: Long) { scheduledDelay = delayMs }
}

class Utils(runtime: MeasurementRuntime) : Module(runtime) {
    fun setUp() {}
    fun isDebugApp(packageName: String?, debugApp: String?) = !packageName.isNullOrEmpty() && packageName == debugApp
    fun triggerSupport() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) 1L else 0L
    fun hasPermission(perm: String) = rt.context.checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_GRANTED
    fun appIdsChanged(gmp: String?, storedGmp: String?, admob: String?, storedAdmob: String?): Boolean {
        val stored = if (storedGmp.isNullOrEmpty()) storedAdmob else storedGmp
        return !stored.isNullOrEmpty() && (if (gmp.isNullOrEmpty()) admob else gmp) != stored
    }
    fun deliverSessionId(listener: zzcy, sessionId: Long) = try {
        listener.zze(Bundle().apply { putLong("session_id", sessionId) })
    } catch (e: RemoteException) {
        rt.log!!.error.writeValue(e, "getSessionId failed with exception")
    }

    companion object {
        @JvmStatic fun isReceiverEnabled(context: Context) = enabled { context.packageManager.getReceiverInfo(name(context, "AppMeasurementReceiver"), 0).enabled }
        @JvmStatic fun isServiceEnabled(context: Context) = enabled { context.packageManager.getServiceInfo(name(context, "AppMeasurementService"), 0).enabled }
        private fun name(context: Context, cls: String) = ComponentName(context, "com.google.android.gms.measurement.$cls")
        private fun enabled(check: () -> Boolean) = runCatching(check).getOrDefault(false)
    }
}

class SessionTracker(runtime: MeasurementRuntime) : Module(runtime) {
    @JvmField val timer = SessionTimer()
}

class SessionTimer {
    @JvmField var resetAt = 0L
    fun reset() { resetAt = System.currentTimeMillis() }
}

interface RemoteService

class ServiceLink(runtime: MeasurementRuntime) : Module(runtime) {
    @JvmField var service: RemoteService? = null
    @JvmField var connects = 0
    private val pending = ArrayList<Runnable>()
    fun connect() { connects++ }
    fun disconnect() { service = null }
    fun isConnected() = service != null
    fun onServiceConnected() {}
    fun send(request: Runnable) { if (isConnected()) request.run() else pending += request }
    fun flushPending() { pending.forEach { it.run() }; pending.clear() }
}

class ServiceLinkConnection(@JvmField val link: ServiceLink) {
    @JvmField var connecting = true
}

class ReferrerResolver(@JvmField val runtime: MeasurementRuntime)

class ReferrerRequest(@JvmField val packageName: String, @JvmField val resolver: ReferrerResolver)

class AppReceiver(@JvmField val runtime: MeasurementRuntime) : BroadcastReceiver() {
    @JvmField val actions = ArrayList<String?>()
    override fun onReceive(context: Context, intent: Intent) { actions += intent.action }
}

class Engine(private val scheduler: Scheduler) {
    @JvmField var initialized = false
    @JvmField var pendingTasks: MutableList<Runnable>? = null
    fun verifyInitialized() = check(initialized) { "Engine not initialized" }
    fun scheduler() = scheduler
    fun drainPending() { val tasks = pendingTasks!!; while (tasks.isNotEmpty()) tasks.removeAt(0).run() }
}

class LocalStore {
    @JvmField var resets = 0
    fun reset() { resets++ }
}

class RemoteLink {
    @JvmField val calls = ArrayList<Any?>()
    fun query(ref: AtomicReference<Any?>) { calls += ref }
    fun applyState(state: String?) { calls += state }
}
