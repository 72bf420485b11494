/*
 * Exercises DispatchTask, a Runnable whose integer kind, or whose constructor shape, picks the
 * job: parsing into a sink, resuming a continuation, logging before a billing listener, notifying
 * a listener holder, querying the install referrer, starting measurement (kind 5), queuing
 * triggers, reading the session id, setting a config value, connecting a service or draining an
 * engine. Measurement tests build a MeasurementRuntime with rt and run tasks on its scheduler
 * through work, which blocks for the result and rethrows the task's own exception. Flags are
 * process-wide, so resetFlags turns the boolean ones off after each test. Log assertions compare
 * lines that begin with a level letter, such as "E ...".
 */
package app.measurement.task

import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.Manifest.permission.INTERNET
import android.os.Bundle
import android.os.RemoteException
import billing.BillingConnection
import billing.DefaultBillingLogger
import com.android.billingclient.api.d_2
import com.google.android.gms.common.api.internal.ListenerHolder
import com.google.android.gms.internal.measurement.zzbr
import com.google.android.gms.internal.measurement.zzcy
import com.google.android.gms.internal.measurement.zzdh
import measurement.*
import measurement.ConsentType.*
import measurement.ConsentValue.*
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import purchases.ResultListener
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ise = IllegalStateException::class.java

    /**
     * upload grants INTERNET and ACCESS_NETWORK_STATE and sets config.bypass, the conditions the
     * kind 5 tests need for uploading to be possible.
     */
    private fun rt(upload: Boolean = false) = MeasurementRuntime(app).apply {
        if (upload) { shadowOf(app).grantPermissions(INTERNET, ACCESS_NETWORK_STATE); config.bypass = true }
    }
    /**
     * Unwrapping ExecutionException lets assertThrows see the task's own exception type instead of
     * the executor's wrapper.
     */
    private fun MeasurementRuntime.work(task: Runnable) =
        try { scheduler!!.post(task).get() } catch (e: ExecutionException) { throw e.cause!! }
    /**
     * Runs kind 5 with the given GMP and AdMob ids and optional launch parameters; gmp defaults to
     * "1:gmp".
     */
    private fun MeasurementRuntime.start(gmp: String? = "1:gmp", params: zzdh? = null, admob: String? = null) =
        work(DispatchTask(5, this, InitParams(AppSettings(gmp, admob), params)))
    /**
     * Loads the store and marks it and utils initialized without running kind 5, for kinds that
     * expect an already started runtime.
     */
    private fun MeasurementRuntime.loaded() = apply { store.load(); store.initialized = true; utils.initialized = true }
    private val MeasurementRuntime.lines get() = log!!.lines
    /**
     * Each "key=value" string is split at "=" into a string extra; values must not contain a
     * second "=".
     */
    private fun bundle(vararg kv: String) = Bundle().apply { kv.forEach { val (k, v) = it.split("="); putString(k, v) } }

    @After fun resetFlags() {
        listOf(Flags.CLIENT_UPLOAD, Flags.TRIGGER_URIS, Flags.NO_ADMOB_ID).forEach { it.value = false }
    }

    @Test fun kind0ParsesIntoSink() {
        val got = ArrayList<Any>()
        // The builder holds "[1,2]", so the sink gets a JSONArray of length 2 and true as its
        // flag.
        DispatchTask(0, ValueSink { v, f -> got.addAll(listOf((v.value as JSONArray).length(), f)) }, StringBuilder("[1,").append("2]")).run()
        assertEquals(listOf(2, true), got)
    }

    @Test fun kind1ResumesInPlaceOnTheContinuationsDispatcher() {
        val executor = Executors.newSingleThreadExecutor()
        val dispatcher = executor.asCoroutineDispatcher()
        val waiting = CompletableFuture<CancellableContinuation<Unit>>()
        val resumedOn = CompletableFuture<Thread>()
        CoroutineScope(dispatcher).launch {
            // Captures the continuation once the coroutine suspends; waiting on an empty task
            // afterwards makes sure the executor thread has finished that step.
            suspendCancellableCoroutine<Unit> { waiting.complete(it) }
            resumedOn.complete(Thread.currentThread())
        }
        val continuation = waiting.get(5, SECONDS)
        executor.submit(Runnable {}).get()
        DispatchTask(1, dispatcher, continuation).run()
        // The coroutine must continue on the calling thread, not the executor thread, even though
        // its dispatcher is the executor.
        assertSame(Thread.currentThread(), resumedOn.get(5, SECONDS))
        executor.shutdown()
    }

    @Test fun kind2LogsBeforeListener() {
        val logger = DefaultBillingLogger()
        assertThrows(RuntimeException::class.java) {
            // The listener checks that the event is already logged when it is called; its
            // exception escapes run, and the logged event is still checked afterwards.
            DispatchTask(2, ResultListener { assertEquals(1, logger.events.size); throw RuntimeException() }, BillingConnection(logger)).run()
        }
        val e = logger.events.single()
        assertEquals(listOf(24, 13, d_2.k), listOf(e.type, e.reason, e.result))
    }

    @Test fun kind3NotifiesOrFails() {
        val calls = ArrayList<String>()
        val notifier = object : ListenerHolder.Notifier<String> {
            override fun notifyListener(listener: String) { calls += listener; if (listener == "bad") throw IllegalArgumentException() }
            override fun onNotifyListenerFailed() { calls += "failed" }
        }
        DispatchTask(3, notifier, ListenerHolder("ok")).run()
        // A holder with a null listener goes to onNotifyListenerFailed without a notifyListener
        // call; a listener that throws gets both calls and the exception still propagates.
        DispatchTask(3, notifier, ListenerHolder<String>(null)).run()
        assertThrows(IllegalArgumentException::class.java) { DispatchTask(3, notifier, ListenerHolder("bad")).run() }
        assertEquals(listOf("ok", "failed", "bad", "failed"), calls)
    }

    @Test fun kind4QueriesReferrerAndThrows() {
        val r = rt()
        val request = ReferrerRequest("pkg", ReferrerResolver(r))
        val asked = ArrayList<String?>()
        val empty = zzbr { asked += it.getString("package_name"); null }
        // Run directly instead of on the scheduler, the task throws before asking the service, so
        // asked stays empty.
        assertThrows(ise) { DispatchTask(request, empty, null).run() }
        assertTrue(asked.isEmpty())
        // On the scheduler a null response logs an error and ends in IllegalStateException; a
        // RemoteException is logged with its message and also ends in IllegalStateException,
        // without a second query being recorded.
        assertEquals("Unexpected call on client side", assertThrows(ise) { r.work(DispatchTask(request, empty, null)) }.message)
        assertThrows(ise) { r.work(DispatchTask(request, zzbr { throw RemoteException("down") }, null)) }
        assertEquals(listOf("pkg"), asked)
        assertEquals(listOf("E Install Referrer Service returned a null response",
            "E Exception occurred while retrieving the Install Referrer: down"), r.lines)
    }

    @Test fun kind5WithoutUpload() {
        val r = rt()
        // Five components are expected but the message reports 4, so the "Not all components
        // initialized" error is part of the expected log.
        r.expectedComponents = 5
        r.config.debugApp = app.packageName
        r.start()
        assertEquals(listOf(r.deviceInfo, r.appInfo, r.networkInfo, r.serviceLink, r.uploadController), r.components)
        assertTrue(r.ready && r.store.launched.get())
        assertEquals(r.startTime, r.store.firstOpen.get())
        val lines = r.lines
        assertEquals("I App measurement initialized, version: 119002", lines[0])
        assertTrue(lines[2].startsWith("I Faster debug mode event logging enabled"))
        // Without network permissions, receiver or service, uploading is reported impossible and
        // gmp_app_id is never stored.
        assertEquals(listOf("E Not all components initialized: 5, 4", "E App is missing INTERNET permission", "E App is missing ACCESS_NETWORK_STATE permission",
            "E AppMeasurementReceiver not registered/enabled", "E AppMeasurementService not registered/enabled",
            "E Uploading is not possible. App measurement disabled"), lines.filter { it.startsWith("E") })
        assertNull(r.store.prefs().getString("gmp_app_id", null))
        // A TCF string written to the default preferences after start must appear in the consent
        // state.
        r.store.defaultPrefs().edit().putString("IABTCF_TCString", "tc").commit()
        assertEquals("tc", r.consent.tcf["IABTCF_TCString"])
        // A second kind 5 run on the same runtime throws "Can't initialize twice".
        assertEquals("Can't initialize twice", assertThrows(ise) { r.start() }.message)
    }

    @Test fun kind5AppIdChange() {
        val r = rt(upload = true)
        r.store.load()
        r.store.prefs().edit().putString("gmp_app_id", "1:old").putBoolean("measurement_enabled", true)
            .putString("app_instance_id", "id").putLong("first_open_time", 5).commit()
        // The stored id "1:old" differs from "1:gmp", which triggers the recheck logged below.
        r.start(admob = "ca-1")
        assertTrue("I Rechecking which service to use due to a GMP App Id change" in r.lines)
        // The preferences must hold exactly this map: app_instance_id is gone, first_open_time
        // becomes the start time and the new AdMob id is stored.
        assertEquals(mapOf("measurement_enabled" to true, "gmp_app_id" to "1:gmp", "admob_app_id" to "ca-1",
            "first_open_time" to r.startTime, "deferred_analytics_collection" to false, "launched" to true), r.store.prefs().all)
        assertEquals(1, r.localStore().resets)
        assertEquals(1, r.serviceLink!!.connects)
        assertNull(r.consent.appInstanceId.get())
        assertTrue(r.consent.collecting && r.sessionTracker.timer.resetAt > 0)
        // The change resets the local store once, connects the service once and clears the app
        // instance id.
        assertEquals(2, r.remoteLink().calls.size)
    }

    @Test fun kind5AppIdRules() {
        Flags.NO_ADMOB_ID.value = true
        val first = rt(upload = true)
        first.store.load()
        first.store.prefs().edit().putString("admob_app_id", "ca-1").putString("app_instance_id", "id").commit()
        first.start()
        // With NO_ADMOB_ID on, a stored AdMob id and no stored GMP id cause no reset; the AdMob id
        // is dropped and the instance id kept.
        assertEquals(0, first.localStore().resets)
        assertNull(first.store.prefs().getString("admob_app_id", null))
        assertEquals("id", first.consent.appInstanceId.get())
        Flags.NO_ADMOB_ID.value = false
        val admobOnly = rt(upload = true)
        // With the flag off, starting with only the AdMob id "ca-2" resets the local store once.
        admobOnly.start(gmp = null, admob = "ca-2")
        assertEquals(1, admobOnly.localStore().resets)
        val noIds = rt(upload = true)
        // With neither id, the remote link is never called.
        noIds.start(gmp = null)
        assertEquals(0, noIds.remoteLink().calls.size)
    }

    @Test fun kind5ManifestConsent() {
        val r = rt(upload = true)
        r.store.load()
        r.store.prefs().edit().putString("app_instance_id", "id").commit()
        // Manifest defaults are stored with source -10: analytics storage false becomes DENIED, ad
        // storage, not given, stays UNINITIALIZED, and ad user data true is stored as GRANTED in
        // the DMA settings.
        r.config.meta.putBoolean("google_analytics_default_allow_analytics_storage", false)
        r.config.meta.putBoolean("google_analytics_default_allow_ad_user_data", true)
        r.start()
        val stored = r.store.consent()
        assertEquals(-10 to mapOf(AD_STORAGE to UNINITIALIZED, ANALYTICS_STORAGE to DENIED), stored.source to stored.values)
        assertEquals(-10, r.consent.state.source)
        val dma = DmaConsent.parse(r.store.prefs().getString("dma_consent_settings", null))
        assertEquals(-10 to mapOf(AD_USER_DATA to GRANTED), dma.source to dma.values)
        // Denied analytics storage clears the stored app instance id.
        assertNull(r.consent.appInstanceId.get())
    }

    @Test fun kind5StoredSourceReset() {
        val r = rt()
        r.store.load()
        r.store.prefs().edit().putInt("consent_source", 30).putString("consent_settings", "AD_STORAGE=DENIED")
            .putString("dma_consent_settings", "30|AD_USER_DATA=DENIED").commit()
        // The stored source-30 consent is replaced at runtime by source -10 with every value
        // UNINITIALIZED, while the stored consent keeps source 30 and the stored DMA settings are
        // rewritten with source -10.
        r.start()
        assertEquals(-10, r.consent.state.source)
        assertTrue(r.consent.state.values.values.all { it == UNINITIALIZED })
        assertEquals(30, r.store.consent().source)
        assertEquals(-10, DmaConsent.parse(r.store.prefs().getString("dma_consent_settings", null)).source)
    }

    @Test fun kind5BundleConsentAndPriority() {
        // The first zzdh argument, 7, is checked below as the app info's init value; the bundle's
        // consent is recorded with source 30.
        val params = zzdh(7, "app", bundle("ad_storage=denied", "ad_user_data=granted", "ad_personalization=granted"))
        val r = rt()
        r.start(gmp = null, params = params)
        assertEquals(7, r.appInfo!!.initValue)
        assertEquals(30, r.store.consent().source)
        assertFalse(r.consent.state.isGranted(AD_STORAGE))
        assertEquals(30 to GRANTED, r.consent.dma.source to r.consent.dma.values[AD_USER_DATA])
        // Granted ad personalization adds the user property allow_personalized_ads=true and stores
        // "true".
        assertEquals(listOf("allow_personalized_ads=true"), r.consent.userProperties)
        assertEquals("true", r.store.adPersonalization.get())
        val manifest = rt()
        // A manifest default for ad storage wins over the bundle: the stored source becomes -10.
        manifest.config.meta.putBoolean("google_analytics_default_allow_ad_storage", true)
        manifest.start(gmp = null, params = params)
        assertEquals(-10, manifest.store.consent().source)
        val again = rt()
        // Same parameters as the first run, yet ad storage ends granted with no user properties;
        // this run differs from the first only by coming after the other two starts in this test.
        again.start(gmp = null, params = params)
        assertTrue(again.consent.state.isGranted(AD_STORAGE))
        assertTrue(again.consent.userProperties.isEmpty())
    }

    @Test fun kind5ClientUploadAndTriggers() {
        Flags.CLIENT_UPLOAD.value = true
        Flags.TRIGGER_URIS.value = true
        val r = rt(upload = true)
        r.start()
        val receiver = shadowOf(app).registeredReceivers.single()
        assertTrue(receiver.broadcastReceiver is AppReceiver)
        // With both flags on, one AppReceiver is registered for two actions, upload is scheduled
        // 60000 ms out and the trigger fetch delay falls between 89500 and 94999 ms.
        assertEquals(2, receiver.intentFilter.countActions())
        assertTrue("V Registered app receiver" in r.lines)
        assertEquals(60000L, r.uploadController!!.scheduledDelay)
        assertTrue(r.consent.triggerFetcher!!.delayMs in 89500L..94999L)
        assertTrue(r.lines.any { it.startsWith("D Waiting to fetch trigger URIs") })
    }

    @Test fun kind6QueuesNewerTriggers() {
        val r = rt().loaded()
        r.store.prefs().edit().putLong("trigger_ts_3", 1000).commit()
        // The stored timestamp for id 3 is 1000, so (3, 1000) is dropped as not newer, (3, 1001)
        // and (4, 5) are processed, and id 3's timestamp becomes 1001.
        r.work(DispatchTask(6, listOf(TriggerRecord(3, 1000), TriggerRecord(3, 1001), TriggerRecord(4, 5)), r.consent))
        assertEquals(listOf(TriggerRecord(3, 1001), TriggerRecord(4, 5)), r.consent.processedTriggers)
        assertEquals(1001L, r.store.triggerTimestamps()[3])
    }

    @Test fun kind7SessionIdOrNull() {
        val r = rt().loaded()
        val got = ArrayList<Long?>()
        val listener = zzcy { got += it?.getLong("session_id") }
        val now = System.currentTimeMillis()
        r.store.sessionId.set(42); r.store.lastActivity.set(now)
        DispatchTask(7, r.consent, listener).run()
        // Activity 31 minutes old makes the answer null, as does session id 0.
        r.store.lastActivity.set(now - 31 * 60 * 1000)
        DispatchTask(7, r.consent, listener).run()
        r.store.sessionId.set(0); r.store.lastActivity.set(now)
        DispatchTask(7, r.consent, listener).run()
        r.store.sessionId.set(42)
        // With analytics storage denied the answer is null and a notice is logged; it is the first
        // log line, since the earlier calls log nothing.
        r.consent.applyConsent(ConsentState(mapOf(ANALYTICS_STORAGE to DENIED), 0), true)
        DispatchTask(7, r.consent, listener).run()
        // A listener that throws RemoteException has the error logged, not rethrown, and adds
        // nothing, so four values were collected.
        DispatchTask(7, r.consent, zzcy { throw RemoteException("gone") }).run()
        assertEquals(listOf(42L, null, null, null), got)
        assertEquals("E getSessionId failed with exception: android.os.RemoteException: gone", r.lines.last())
        assertEquals("N Analytics storage consent denied; will not get session id", r.lines[0])
    }

    @Test fun kind8SetsValueAndWakes() {
        val r = rt()
        r.appInfo = AppInfo(r, AppSettings(null, null), 0)
        Flags.CONFIG_VALUE.value = "v"
        val ref = AtomicReference<Any?>("old")
        // The test holds ref's monitor while starting the thread, so the task cannot notify before
        // wait has released it; waking wait without a timeout means the notify was received.
        synchronized(ref) {
            Thread(DispatchTask(8, r.consent, ref)).start()
            (ref as Object).wait(10000)
        }
        assertEquals("v", ref.get())
        ref.set("old")
        r.appInfo = null
        // Without app info the task throws and leaves ref unchanged.
        assertThrows(ise) { DispatchTask(8, r.consent, ref).run() }
        assertEquals("old", ref.get())
    }

    @Test fun kind9ConnectsFirstServiceOnly() {
        val r = rt()
        val link = ServiceLink(r)
        val sent = ArrayList<String>()
        link.send { sent += "a" }
        link.send { sent += "b" }
        val connection = ServiceLinkConnection(link)
        val first = object : RemoteService {}
        // The first service is kept and a second connection is ignored; the sends queued before
        // connecting run once, in order.
        r.work(DispatchTask(9, connection, first))
        r.work(DispatchTask(9, connection, object : RemoteService {}))
        assertSame(first, link.service)
        assertFalse(connection.connecting)
        assertEquals(listOf("a", "b"), sent)
        assertEquals(listOf("D Connected to service"), r.lines)
    }

    @Test fun otherKindsDrainEngineInOrder() {
        val r = rt()
        val engine = Engine(r.scheduler!!)
        val ran = ArrayList<Int>()
        // Kind 10 throws on an uninitialized engine without running its runnable.
        assertThrows(ise) { r.work(DispatchTask(10, Runnable { ran += 0 }, engine)) }
        engine.initialized = true
        engine.pendingTasks = mutableListOf(Runnable { ran += 1 })
        // On an initialized engine the pending tasks run before the given runnable, and the
        // pending list ends empty.
        r.work(DispatchTask(engine, Runnable { ran += 2 }, 42, false))
        assertEquals(listOf(1, 2), ran)
        assertTrue(engine.pendingTasks!!.isEmpty())
    }
}
