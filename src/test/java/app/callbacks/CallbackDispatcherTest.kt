/*
 * Exercises CallbackDispatcher, which wraps a target and an integer kind and, depending on which
 * listener or callback method is invoked and what target it holds, forwards work to that target.
 * Tests build dispatchers with d, read produced values with g, and drive channel-style handlers
 * with send, which waits for the reply list. Error replies are checked either whole, as `[code,
 * message, details]`, or by their first element, which the assertions expect to hold the
 * exception's class name or an error code. Some tests set up process-wide state first, such as
 * App.initialize names or MultiFactorHost.sessionUsers entries.
 */
package app.callbacks

import android.os.Bundle
import android.os.ResultReceiver
import androidx.credentials.playservices.HiddenActivity
import appcore.App
import authplugin.*
import authplugin.AuthMessages.*
import authuser.UserRecord
import authuser.UserRecord.AppInfo
import billing.BillingMessages
import campaign.CampaignContent
import campaign.CampaignContent.PayloadCase
import campaign.CampaignContent.PayloadCase.*
import campaignfetch.CampaignsResponse
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.*
import com.google.firebase.auth.FirebaseAuth
import coreplugin.AppHostImpl
import crashevents.*
import crashnative.*
import crashproxy.DeferredEventProxy
import deferred.DeferredValue
import dynamiclinks.PendingLink
import inappmessaging.*
import io.reactivex.Maybe
import io.sentry.*
import io.sentry.y1_2.*
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.cache.g_2
import io.sentry.cache.tape.*
import io.sentry.util.d_2
import com.google.gson.JsonIOException
import linksplugin.DynamicLinksPlugin
import messagemodel.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pigeon.PluginMessages
import reactiveops.CreatedMaybe
import triggers.TriggerCondition
import java.io.File
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class CallbackDispatcherTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Records every reply in arrival order: "ok" for either success form and the wrapError list
     * for an error. Implementing both VoidResult interfaces lets one recorder serve plugin and
     * billing callbacks.
     */
    class Res : PluginMessages.VoidResult, BillingMessages.VoidResult {
        val got = mutableListOf<Any?>()
        override fun success(value: Void?) { got.add("ok") }
        override fun success() { got.add("ok") }
        override fun error(error: Throwable) { got.add(PluginMessages.wrapError(error)) }
    }

    /**
     * Kind defaults to 0, so many tests differ only in the target and the method called, not in
     * the kind.
     */
    private fun d(t: Any?, k: Int = 0) = CallbackDispatcher(t, k)
    private fun g(t: Any?, k: Int) = d_2(d(t, k)).value
    /**
     * Completes a future from the reply callback and waits at most five seconds, so a handler that
     * never replies fails with a timeout instead of hanging the run. The reply is cast to List
     * because every reply checked here is a list.
     */
    private fun send(t: Any?, k: Int, vararg m: Any?) =
        CompletableFuture<Any?>().also { f -> d(t, k).onMessage(arrayListOf(*m)) { f.complete(it) } }.get(5, SECONDS) as List<*>
    /**
     * Each event name becomes one trigger condition; s and e go into the payload as start and end,
     * and test sets the campaign's test flag.
     */
    private fun camp(case: PayloadCase, s: Long, e: Long, vararg ev: String, test: Boolean = false) =
        CampaignContent(ev.map { TriggerCondition(TriggerCondition.Event(it)) }, case, CampaignContent.Payload(s, e), test)

    @Test fun onCompleteRelaysFuture() {
        val r = Res()
        val ok = CompletableFuture<Any?>()
        val failed = CompletableFuture<Any?>()
        // Each future's completion calls onComplete on that same future, so the normal one yields
        // "ok" and the failed one yields the error list carrying "down".
        for (f in listOf(ok, failed)) f.whenComplete { _, _ -> d(r).onComplete(f) }
        ok.complete(null)
        failed.completeExceptionally(IOException("down"))
        // With the thread interrupted, onComplete on a future that never completes is expected to
        // reply with an error whose message is null. Thread.interrupted then both confirms the
        // flag was kept and clears it, so the interrupt cannot leak into later tests.
        Thread.currentThread().interrupt()
        d(r).onComplete(CompletableFuture())
        assertTrue(Thread.interrupted())
        assertEquals(listOf("ok", listOf("exception", "down", null), listOf("exception", null, null)), r.got)
    }
    @Test fun acceptRegistersTriggerNames() {
        val sync = ContextualTriggerSync(ContextualTriggerSync.TriggerRegistry())
        fun accept(vararg c: CampaignContent) = d(sync).accept(CampaignsResponse(listOf(*c), 0))
        // The empty event name is skipped and "a", present in both campaigns, is stored once,
        // giving {a, b}.
        accept(camp(VANILLA_PAYLOAD, 0, 0, "a", "", "b"), camp(VANILLA_PAYLOAD, 0, 0, "a"))
        assertEquals(setOf("a", "b"), sync.triggerRegistry.triggers)
        // The result is 51, not 53, so each accept replaces the earlier names instead of adding to
        // them.
        accept(camp(VANILLA_PAYLOAD, 0, 0, *Array(51) { "e$it" }))
        assertEquals(51, sync.triggerRegistry.triggers.size)
    }
    @Test fun applyFetchesAndCaches() {
        val resp = CampaignsResponse(listOf(), 0)
        val pipeline = RequestPipeline(CampaignClient(mapOf("p" to resp)))
        val req = CampaignRequest("p")
        (d(pipeline).apply(req) as Maybe<Any>).test().assertResult(resp)
        assertSame(resp, pipeline.cache[req])
    }
    @Test fun spanFinishedStep() {
        val seen = mutableListOf<B1_2>()
        val span = B1_2(true)
        // Only t has a callback, so the expected seen list holds the span just once; t also
        // receives the finish status whose message is "ok".
        val t = y1_2(Options(null, true)) { seen.add(it) }.apply { f = FinishStatus(true, "ok"); children.add(B1_2(false)) }
        val unset = y1_2(Options(null, false), null)
        val idle = y1_2(Options(500, true), null).apply { f = t.f; children.add(B1_2(false)) }
        for (x in listOf(t, unset, idle)) d(x).c(span)
        assertEquals(listOf(span), seen)
        assertEquals("ok", t.finishedWith)
        assertNull(unset.finishedAt)
        // While idle still has a child in its children list no idle finish is scheduled; once the
        // list is cleared the same call schedules it.
        assertFalse(idle.idleFinishScheduled)
        idle.children.clear()
        d(idle).c(span)
        assertTrue(idle.idleFinishScheduled)
    }
    @Test fun nativeComponentAvailable() {
        val proxy = NativeComponentProxy()
        val component = object : NativeComponent {}
        // The dispatcher is registered before the value is provided; providing the component must
        // then pass it through to the proxy.
        DeferredValue<Any?>().apply { whenAvailable(d(proxy)) }.provide { component }
        assertSame(component, proxy.availableComponent.get())
    }
    @Test fun sessionForStoredUser() {
        App.initialize("s21")
        MultiFactorHost.sessionUsers["u"] = UserRecord(AppInfo("s21"), "token")
        MultiFactorHost.sessionUsers["gone"] = UserRecord(AppInfo("s21"), null)
        // Kind 21 looks up the user by id and replies with its token; a stored user with a null
        // token produces an IllegalStateException error reply.
        assertEquals(listOf("token"), send(UserSessionHost(), 21, "u"))
        assertEquals("IllegalStateException", send(UserSessionHost(), 21, "gone")[0])
    }
    @Test fun hostValue() {
        assertEquals(listOf(42), send(HostApiImpl(42), 0))
        // A handler that is not a HostApiImpl leads to a ClassCastException error reply instead of
        // a value.
        assertEquals("ClassCastException", send(object : HostApi.Handler {}, 0)[0])
    }
    @Test fun enrollPhoneFactor() {
        val user = UserRecord(AppInfo("e22"), "t")
        FirebaseAuth.getInstance(App.initialize("e22")).currentUser = user
        // "none22" is initialized without a current user, so the second enroll call resolves the
        // app but replies with the error code "no-current-user".
        App.initialize("none22")
        val code = PhoneCredentialData("vid", "123")
        // The credential is enrolled under the factor name given as the last argument, checked
        // below through the user's "phone" factor.
        assertEquals(listOf(null), send(MultiFactorHost(), 22, AppDescriptor("e22"), code, "phone"))
        assertEquals("123", user.factors["phone"]!!.smsCode)
        assertEquals("no-current-user", send(MultiFactorHost(), 22, AppDescriptor("none22"), code, "x")[0])
    }
    @Test fun appWorkOnPool() {
        App.initialize("a5")
        assertEquals(listOf(null), send(AppHostImpl(), 5, "a5"))
        // The identical second call is expected to fail with IllegalStateException, so the first
        // call changes what the app accepts.
        assertEquals("IllegalStateException", send(AppHostImpl(), 5, "a5")[0])
    }
    @Test fun startupCrashMarker() {
        val o = SentryAndroidOptions().apply { cacheDirPath = tmp.root.path }
        File(o.getOutboxPath()!!).apply { mkdirs() }.resolve("startup_crash").createNewFile()
        val none = SentryAndroidOptions()
        // With the startup_crash file in the outbox, the first read returns true and a second read
        // of the same options returns false; options with no cache dir return false and log a
        // debug line about the outbox path.
        assertEquals(listOf(true, false, false), listOf(o, o, none).map { g(it, 14) })
        assertTrue(none.logger.lines[0].startsWith("DEBUG Outbox path"))
    }
    @Test fun lazyOptionsValue() {
        val o = SentryOptions()
        // Kind 11 must return the very object SentryOptions.c gives for the same options.
        assertSame(SentryOptions.c(o), g(o, 11))
    }
    @Test fun breadcrumbsQueue() {
        val o = SentryOptions().apply { cacheDirPath = tmp.root.path; maxBreadcrumbs = 2 }
        val queue = g(g_2(o), 1) as b_2<String>
        // With maxBreadcrumbs 2, adding a, b and c leaves b and c; a fresh read through a new g_2
        // over the same options sees them, so the entries outlive the object that added them.
        listOf("a", "b", "c").forEach { queue.add(it) }
        assertEquals(listOf("b", "c"), (g(g_2(o), 1) as b_2<*>).asList())
    }
    @Test fun breadcrumbsQueueFallbacks() {
        val o = SentryOptions().apply { cacheDirPath = tmp.root.path }
        val file = tmp.newFolder(".scope-cache").resolve("breadcrumbs.json")
        // Unparseable content yields an empty list instead of an error.
        file.writeText("xx")
        assertTrue((g(g_2(o), 1) as b_2<*>).asList().isEmpty())
        file.delete()
        // A directory where the file belongs makes creation fail, giving a different result type
        // and an ERROR log; options without a cache dir also fall back, logging at INFO.
        File(file, "sub").mkdirs()
        assertTrue(g(g_2(o), 1) is a_2<*>)
        assertTrue(o.logger.lines[0].startsWith("ERROR Failed to create"))
        val n = SentryOptions()
        assertTrue(g(g_2(n), 1) is a_2<*>)
        assertTrue(n.logger.lines[0].startsWith("INFO Cache dir"))
    }
    @Test fun hubValue() {
        // Here i returns the first of the two values; in TaggedDispatcherTest a null first value
        // makes it return the second.
        assertEquals("s", d(X(X.Values("s", "a0"))).i())
    }
    @Test fun billingDisconnectReply() {
        val r = Res()
        d(r).onReply(listOf("code", "msg", "det"))
        d(r).onReply(listOf(null))
        // A reply that is not a list becomes a channel-error reply, so three replies give exactly
        // three entries.
        d(r).onReply("bad")
        assertEquals(listOf("code", "msg", "det"), r.got[0])
        assertEquals("ok", r.got[1])
        assertTrue(r.got[2].toString().startsWith("[channel-error, Unable to establish connection on channel: 'dev.flutter"))
        assertEquals(3, r.got.size)
    }
    @Test fun construct() {
        // Kind 3 with a string target throws JsonIOException whose message is that string; a
        // concrete class is instantiated, an interface raises AssertionError, and a null class
        // raises a RuntimeException.
        assertEquals("t", assertThrows(JsonIOException::class.java) { d("t", 3).construct() }.message)
        assertTrue(d(Pair::class.java).construct() is Pair<*, *>)
        assertThrows(AssertionError::class.java) { d(Runnable::class.java).construct() }
        assertTrue(assertThrows(RuntimeException::class.java) { d(null as Class<*>?).construct() }.message!!.startsWith("Unable to create instance of null."))
    }
    @Test fun oneTapFailure() {
        val got = mutableListOf<String?>()
        val receiver = object : ResultReceiver(null) {
            override fun onReceiveResult(code: Int, data: Bundle) { got.add(data.getString("type")); got.add(data.getString("message")) }
        }
        // Status code 7 maps to GET_INTERRUPTED; code 8 and an exception that is not an
        // ApiException both map to GET_NO_CREDENTIALS.
        for (e in listOf(ApiException(Status(7)), ApiException(Status(8)), IOException("x")))
            Tasks.forException<Any?>(e).addOnFailureListener(d(HiddenActivity(receiver)))
        // The receiver appends a type and a message for each failure, so the even indexes 0, 2 and
        // 4 hold the three types and index 5 holds the last message.
        assertEquals(listOf("GET_INTERRUPTED", "GET_NO_CREDENTIALS", "GET_NO_CREDENTIALS"), got.slice(0..4 step 2))
        assertEquals("During get sign-in intent, failure response from one tap: x", got[5])
    }
    @Test fun maybeEmitter() {
        CreatedMaybe<Any> { Tasks.forResult<Any?>("v").addOnSuccessListener(d(it, 19)) }.test().assertResult("v")
        // A null success value fails the Maybe with NullPointerException; after dispose, a success
        // emits nothing.
        CreatedMaybe<Any> { d(it, 19).onSuccess(null) }.test().assertFailure(NullPointerException::class.java)
        CreatedMaybe<Any> { it.dispose(); d(it, 19).onSuccess("v") }.test().assertEmpty()
    }
    @Test fun successToFunction() {
        var got: Any? = null
        Tasks.forResult<Any?>(5).addOnSuccessListener(d({ x: Any? -> got = x }, 7))
        assertEquals(5, got)
    }
    @Test fun dynamicLink() {
        val sent = DynamicLinksPlugin(DynamicLinksPlugin.MethodChannel())
        val kept = DynamicLinksPlugin(null)
        for (p in listOf(sent, kept)) Tasks.forResult<Any?>(PendingLink("https://l", 3, 9)).addOnSuccessListener(d(p, 1))
        d(kept, 1).onSuccess(PendingLink(null, 0, 0))
        // With a channel, exactly one call is sent and its arguments equal the map the
        // channel-less plugin kept.
        assertEquals("FirebaseDynamicLink#onLinkSuccess" to kept.pendingLinkData, sent.channel!!.calls.single())
        assertEquals("https://l", kept.pendingLinkData!!["link"])
    }
    @Test fun registerHandler() {
        val proxy = DeferredEventProxy()
        val early = object : EventHandler {}
        // No source is set yet, so the handler waits in pendingHandlers; once a source exists a
        // handler goes straight to it and is not queued.
        d(proxy).registerHandler(early)
        val got = mutableListOf<EventHandler>()
        proxy.source = object : EventSource { override fun registerHandler(h: EventHandler) { got.add(h) } }
        val late = object : EventHandler {}
        d(proxy).registerHandler(late)
        assertEquals(listOf(early), proxy.pendingHandlers)
        assertEquals(listOf(late), got)
    }
    private fun impression(m: InAppMessage): MetricsLogger {
        val queued = mutableListOf<Runnable>()
        // The executor runs work at once, but listener notifications are collected in queued, so
        // listeners see nothing until the queue is run by hand.
        val l = MetricsLogger("iid", { it.run() }, MetricsLogger.ListenerRegistry { queued.add(it) })
        val seen = mutableListOf<InAppMessage>()
        l.listeners.impressionListeners["l"] = ImpressionListener { seen.add(it) }
        d(DisplayCallbacks(l, m)).run()
        assertTrue(seen.isEmpty())
        queued.forEach { it.run() }
        assertEquals(listOf(m), seen)
        return l
    }
    @Test fun impressionLogged() {
        val l = impression(ModalMessage(CampaignMetadata("c1", false), Action("https://a")))
        // A campaign whose metadata has false as its second argument logs an impression with the
        // instance id and then fiam_impression with true; one created with true logs nothing.
        assertEquals(listOf(listOf("impression", "c1", "iid"), listOf("fiam_impression", "c1", true)), l.logged)
        assertTrue(impression(BannerMessage(CampaignMetadata("c2", true), Action("u"))).logged.isEmpty())
    }
    @Test fun conversionRule() {
        val m = CampaignMetadata("c", false)
        val a = Action("u")
        val e = Action("")
        for ((msg, counts) in listOf(CardMessage(m, a, a) to true, CardMessage(m, a, e) to false, CardMessage(m, null, a) to false,
            ModalMessage(m, e) to false, BannerMessage(m, a) to true, ImageOnlyMessage(m, a) to true,
            InAppMessage(m, MessageType.UNSUPPORTED) to false))
            // The last logged entry's third element must match each case: a card needs both
            // actions present with non-empty urls, an empty url disqualifies any type, and an
            // unsupported message never counts.
            assertEquals(counts, impression(msg).logged.last()[2])
    }
    @Test fun campaignTimeFilter() {
        val device = n4.TestDeviceHelper(n4.SharedPreferencesUtils(RuntimeEnvironment.getApplication().getSharedPreferences("p", 0)))
        val f = CampaignFilter(device) { 150 }
        // Accepting a test campaign through tag 17 marks the device as a test device, after which
        // even a PAYLOAD_NOT_SET campaign with no time window passes.
        app.plugin.dispatch.TaggedDispatcher(device, 17).accept(CampaignsResponse(listOf(camp(PAYLOAD_NOT_SET, 0, 0, test = true)), 0))
        assertTrue(d(f).test(camp(PAYLOAD_NOT_SET, 0, 0)))
        device.isTestDevice = false
        // With the clock at 150, a campaign passes only if start < 150 < end: 100–200 and 149–151
        // pass, while start 150, end 150 and PAYLOAD_NOT_SET fail.
        assertEquals(listOf(true, true, false, false, false), listOf(camp(VANILLA_PAYLOAD, 100, 200), camp(EXPERIMENTAL_PAYLOAD, 149, 151),
            camp(VANILLA_PAYLOAD, 150, 200), camp(EXPERIMENTAL_PAYLOAD, 100, 150), camp(PAYLOAD_NOT_SET, 100, 200)).map { d(f).test(it) })
    }
    @Test fun thenRunsTarget() {
        var ran = false
        // Runs the runnable and returns a successful task with a null result.
        val t = d(Runnable { ran = true }).then(Tasks.forResult(null)) as Task<*>
        assertTrue(ran && t.isSuccessful && t.result == null)
    }
}
