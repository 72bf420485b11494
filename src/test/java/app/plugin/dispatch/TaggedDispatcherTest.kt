/*
 * Exercises TaggedDispatcher, which pairs a target with an integer tag and picks its behavior from
 * the method called and that tag, much like CallbackDispatcher. Channel-style calls go through f,
 * which passes the argument list and appends every reply to replies; first reads element 0 of a
 * recorded reply, where error replies carry the exception class name or code. crashLogs collects
 * messages logged under the FirebaseCrashlytics tag. The units and list fields are read by
 * reflection only for their declared generic types.
 */
package app.plugin.dispatch

import android.content.Context
import android.os.Bundle
import android.os.ResultReceiver
import androidx.credentials.playservices.HiddenActivity
import billing.BillingMessages
import campaign.CampaignContent
import campaignfetch.CampaignsResponse
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.inappmessaging.display.FirebaseInAppMessagingDisplay
import com.google.firebase.inappmessaging.display.FirebaseInAppMessagingDisplayRegistrar
import com.google.gson.JsonIOException
import crashevents.EventHandler
import crashproxy.DeferredEventProxy
import io.reactivex.internal.operators.maybe.MaybeEmpty
import java.io.File
import java.util.EnumSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TaggedDispatcherTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val prefs = ctx.getSharedPreferences("t", 0)
    private val replies = ArrayList<Any?>()
    /**
     * Always null; only the declared types EnumSet<TimeUnit> and List<*> are used, by
     * constructors.
     */
    private val units: EnumSet<TimeUnit>? = null
    private val list: List<*>? = null
    private fun f(target: Any, tag: Int, vararg args: Any?) = TaggedDispatcher(target, tag).f(arrayListOf(*args), n5.a_2 { replies.add(it) })
    private fun first(i: Int) = (replies[i] as List<*>)[0]
    private fun crashLogs() = ShadowLog.getLogsForTag("FirebaseCrashlytics").map { it.msg }

    @Test fun outboxPath() {
        val o = io.sentry.android.core.SentryAndroidOptions().apply { cacheDirPath = "c" }
        // a() joins the cache dir path with "outbox".
        assertEquals(File("c", "outbox").path, TaggedDispatcher(o, 0).a())
    }

    @Test fun failedFetchResetsCachedCampaigns() {
        val q = n4.q_2()
        val g = n4.G_2()
        // A failed fetch with tag 16 or 15 resets the cached campaigns to the empty Maybe.
        TaggedDispatcher(q, 16).accept(Exception())
        TaggedDispatcher(g, 15).accept(Exception())
        assertSame(MaybeEmpty.INSTANCE, q.b)
        assertSame(MaybeEmpty.INSTANCE, g.c)
    }

    private fun camp(test: Boolean) = CampaignContent(listOf(), CampaignContent.PayloadCase.PAYLOAD_NOT_SET, CampaignContent.Payload(0, 0), test)

    @Test fun responseCountsFreshInstallAndMarksTestDevice() {
        val k = n4.TestDeviceHelper(n4.SharedPreferencesUtils(prefs))
        val d = TaggedDispatcher(k, 17)
        // Four responses without a test campaign leave fresh install true and write nothing to the
        // preferences.
        repeat(4) { d.accept(CampaignsResponse(listOf(camp(false)), 0)) }
        assertTrue(k.isFreshInstall)
        assertFalse(prefs.contains("fresh_install"))
        // A response with a test campaign clears fresh install and sets test device, both in
        // memory and in the preferences.
        d.accept(CampaignsResponse(listOf(camp(false), camp(true)), 0))
        assertFalse(k.isFreshInstall || prefs.getBoolean("fresh_install", true))
        assertTrue(k.isTestDevice && prefs.getBoolean("test_device", false))
        k.isFreshInstall = true
        d.accept(CampaignsResponse(listOf(), 0))
        // Six responses in all leave fetchCount at 5.
        assertEquals(5, k.fetchCount)
    }

    @Test fun b() = assertEquals(5, TaggedDispatcher(w2.c_2(5), 0).b())

    @Test fun triggerListenerEmits() {
        val host = p4.m_2(p4.Triggers())
        TaggedDispatcher(host, 0).c(Z5.c_2.a_2 { replies.add(it) })
        // A trigger fired on the host reaches the emitter passed to c.
        host.a.trigger("x")
        assertEquals(listOf("x"), replies)
    }

    @Test fun replayIdGoesOnScope() {
        val scope = io.sentry.I_2()
        TaggedDispatcher(io.sentry.android.replay.capture.q_2("r"), 0).d(scope)
        assertEquals("r", scope.replayId)
    }

    @Test fun analyticsListenerRegistersUnderClx() {
        val h = object : EventHandler {}
        val proxy = DeferredEventProxy().apply { pendingHandlers.add(h) }
        val c = w3.a_2()
        // Registration under "clx" holds the proxy's new source and event logger, and the pending
        // handler moves to that source.
        TaggedDispatcher(proxy, 0).handle { c }
        val r = c.listeners["clx"]!!
        assertSame(proxy.source, r.b)
        assertSame(proxy.eventLogger, r.a)
        assertEquals(listOf(h), (proxy.source as C3.t_2).handlers)
        assertSame(c, proxy.eventLogger!!.b!!.connector)
    }

    @Test fun handlersRegisteredLaterReachTheNewSource() {
        val proxy = DeferredEventProxy()
        TaggedDispatcher(proxy, 0).handle { w3.a_2() }
        val h = object : EventHandler {}
        // A handler registered after handle goes straight to the new source and leaves
        // pendingHandlers empty.
        app.callbacks.CallbackDispatcher(proxy, 0).registerHandler(h)
        assertEquals(listOf(h), (proxy.source as C3.t_2).handlers)
        assertTrue(proxy.pendingHandlers.isEmpty())
    }

    @Test fun crashOriginIsFallbackAndTakenOriginsOnlyLog() {
        val c = w3.a_2().apply { listeners["clx"] = F3.b_2() }
        val p = DeferredEventProxy()
        // With "clx" taken, the listener goes under "crash" and a "A new version" message is
        // logged.
        TaggedDispatcher(p, 0).handle { c }
        assertSame(p.source, c.listeners["crash"]!!.b)
        assertTrue(crashLogs().any { it.startsWith("A new version") })
        val q = DeferredEventProxy()
        // With both names taken, the proxy keeps a placeholder source and no event logger, and the
        // failure is logged.
        TaggedDispatcher(q, 0).handle { c }
        assertTrue(q.source is crashevents.PlaceholderEventSource && q.eventLogger == null)
        assertEquals("Could not register Firebase Analytics listener; a listener is already registered.", crashLogs().last())
    }

    @Test fun cacheDirReply() {
        f(PathHostApiImpl(ctx), 0)
        assertEquals(listOf(ctx.cacheDir.path), replies[0])
    }

    @Test fun doubleStoredWithPrefix() {
        f(B5.a_2(prefs), 1, "k", 1.5)
        // The double is stored as a fixed prefix followed by its text "1.5"; a null value gives a
        // NullPointerException error reply.
        f(B5.a_2(prefs), 1, "k", null)
        assertEquals(listOf(true), replies[0])
        assertEquals("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu1.5", prefs.getString("k", null))
        assertEquals("NullPointerException", first(1))
    }

    @Test fun seedReply() {
        f(C5.c_2 { it + "!" }, 2, "s")
        // An exception in the function gives an IllegalStateException error reply.
        f(C5.c_2 { error("no") }, 2, "s")
        assertEquals(listOf("s!"), replies[0])
        assertEquals("IllegalStateException", first(1))
    }

    @Test fun optionsStoredUnderUuid() {
        f(Any(), 20, "p", "a")
        // The reply's first element is the key the created options are stored under; the arguments
        // go in project then application order.
        val n = s5.t_2.d[first(0) as String]!!
        assertEquals(listOf("a", "p"), listOf(n.applicationId, n.projectId))
        // An empty application id throws at once instead of producing an error reply.
        assertThrows(IllegalArgumentException::class.java) { f(Any(), 20, "p", "") }
    }

    @Test fun requestRepliesWhenHandleCompletes() {
        val t = TaskCompletionSource<Any?>()
        f(Any(), 21, s5.w_2.a_2(B3.y_2(t.task)))
        // No reply arrives until the task completes; a null handle gives an error reply whose
        // first element is "a_2".
        assertTrue(replies.isEmpty())
        t.setResult("done")
        f(Any(), 21, s5.w_2.a_2(null))
        assertEquals(listOf("done"), replies[0])
        assertEquals("a_2", first(1))
    }

    @Test fun workRunsOnPoolThenReplies() {
        val done = CountDownLatch(1)
        TaggedDispatcher(t5.b_2 { Thread.currentThread() }, 3).f(null, n5.a_2 { replies.add(it); done.countDown() })
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // The reply holds the thread the work ran on, which must not be the test thread.
        assertNotSame(Thread.currentThread(), first(0))
    }

    @Test fun componentFactories() {
        val app = s3.e_2("key")
        val consumer = object : c4.e_2 {}
        val agent = object : A4.h_2 {}
        val exec = Executor {}
        val ek = D3.x_2(Any::class.java, Executor::class.java)
        val y = D3.y_2(D3.x_2.a(Context::class.java) to ctx, D3.x_2.a(s3.e_2::class.java) to app,
            D3.x_2.a(c4.e_2::class.java) to consumer, D3.x_2.a(A4.h_2::class.java) to agent, ek to exec)
        // Tag 9 builds its object from the container's context, key, set of consumers, user agent
        // and executor.
        val hb = TaggedDispatcher(ek, 9).h(y) as c4.d_2
        assertEquals(listOf(ctx, "key", setOf(consumer), agent, exec), listOf(hb.context, hb.key, hb.consumers, hb.userAgent.get(), hb.executor))
        val display = TaggedDispatcher(FirebaseInAppMessagingDisplayRegistrar(), 0).h(y) as FirebaseInAppMessagingDisplay
        assertSame(app, display.app)
    }

    @Test fun i() = assertEquals("v", TaggedDispatcher(io.sentry.X(io.sentry.X.Values(null, "v")), 0).i())

    @Test fun billingReplyBecomesError() {
        val got = ArrayList<BillingMessages.BillingError>()
        var ok = 0
        val d = TaggedDispatcher(object : BillingMessages.VoidResult { override fun error(error: Throwable) { got.add(error as BillingMessages.BillingError) }; override fun success() { ok++ } }, 0)
        d.j(listOf("c", "m", "d"))
        d.j(listOf("c"))
        // A three-element list becomes an error with those fields, a one-element list counts as
        // success, and a non-list becomes an error naming the callback channel.
        d.j("x")
        assertEquals(listOf("c", "m", "d"), listOf(got[0].code, got[0].message, got[0].details))
        assertEquals(2, got.size)
        assertEquals(1, ok)
        assertTrue(got[1].message!!.contains("InAppPurchaseCallbackApi.userSelectedalternativeBilling"))
    }

    @Test fun constructors() {
        val t = javaClass.getDeclaredField("units").genericType
        // Building EnumSet<TimeUnit> yields an empty set, because its complement is every unit;
        // String and List<*> throw JsonIOException.
        assertEquals(EnumSet.allOf(TimeUnit::class.java), EnumSet.complementOf(TaggedDispatcher(t, 5).construct() as EnumSet<*>))
        for (bad in listOf(String::class.java, javaClass.getDeclaredField("list").genericType))
            assertThrows(JsonIOException::class.java) { TaggedDispatcher(bad, 5).construct() }
        assertEquals(1, TaggedDispatcher(H4.k_2 { 1 }, t).construct())
    }

    @Test fun onComplete() {
        val t = Tasks.forResult<Any?>(1)
        t.addOnCompleteListener(TaggedDispatcher(y5.e_2.a_2 { replies.add(it) }, 0))
        // The listener receives the completed task itself.
        assertSame(t, replies[0])
    }

    @Test fun signInFailureReachesReceiver() {
        val got = ArrayList<String?>()
        val act = HiddenActivity(object : ResultReceiver(null) {
            override fun onReceiveResult(code: Int, data: Bundle) { got += data.getString("type"); got += data.getString("message") }
        })
        for (e in listOf(ApiException(Status(7)), ApiException(Status(8)), Exception("x"))) {
            val t = TaskCompletionSource<Any?>()
            t.task.addOnFailureListener(TaggedDispatcher(act, 0))
            t.setException(e)
        }
        assertEquals(listOf("GET_INTERRUPTED", "GET_NO_CREDENTIALS", "GET_NO_CREDENTIALS"), got.filterIndexed { i, _ -> i % 2 == 0 })
        // Same code mapping as the callback dispatcher, but the message prefix is "During begin
        // sign in"; an activity with a null receiver throws NullPointerException.
        assertEquals("During begin sign in, failure response from one tap: x", got[5])
        assertThrows(NullPointerException::class.java) { TaggedDispatcher(HiddenActivity(null), 0).onFailure(Exception()) }
    }

    @Test fun onSuccess() {
        Tasks.forResult<Any?>(2).addOnSuccessListener(TaggedDispatcher({ v: Any? -> replies.add(v) }, 0))
        assertEquals(listOf(2), replies)
    }

    @Test fun cacheValidity() {
        var now = 1000L
        val d = TaggedDispatcher(n4.e_2(ctx) { now }, 0)
        fun valid(expiry: Long) = d.test(CampaignsResponse(listOf(), expiry))
        // At now 1000 an expiry of 1001 is valid and 1000 is not, so expiry must lie strictly
        // ahead; 0 is valid before any cache file exists.
        assertTrue(valid(1001) && !valid(1000) && valid(0))
        File(ctx.filesDir, "fiam_eligible_campaigns_cache_file").apply { writeText("") }.setLastModified(5000)
        // With expiry 0 and the cache file modified at 5000, the cache stays valid through 5000 +
        // 86,399,999 ms and fails one millisecond later, one day of 86,400,000 ms after the
        // change.
        now = 5000 + 86_399_999
        assertTrue(valid(0))
        now++
        assertFalse(valid(0))
    }
}
