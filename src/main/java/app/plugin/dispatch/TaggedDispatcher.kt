/*
 * Routes many unrelated callback interfaces through one class. Each instance holds a target object
 * and an integer tag, and every override casts target to the type its callback expects before
 * acting on it. Methods shared by several interfaces (accept, f, h, construct) branch on tag to
 * pick their behaviour, so the tag given at construction must match the interface the instance is
 * registered under; otherwise a cast throws ClassCastException. The cases cover platform channel
 * handlers that reply with a result list, in-app messaging cache checks and test-device detection,
 * Crashlytics analytics listener registration, Gson EnumSet construction, and Play services task
 * listeners. No state is kept beyond the two constructor values.
 */
package app.plugin.dispatch

import A4.h_2

import B3.N_2
import B3.y_2

import B5.t_2

import D3.x_2

import H4.k_2

import android.content.Context
import android.os.ResultReceiver
import android.util.Log

import androidx.credentials.playservices.HiddenActivity

import billing.BillingMessages

import campaign.CampaignContent

import campaignfetch.CampaignsResponse

import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.inappmessaging.display.FirebaseInAppMessagingDisplayRegistrar
import com.google.gson.JsonIOException
import com.google.gson.internal.ObjectConstructor

import crashproxy.DeferredEventProxy

import credentialerrors.RetryableCodes

import deferred.DeferredValue
import deferred.ValueProvider

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import io.reactivex.Maybe
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import io.reactivex.internal.operators.maybe.MaybeEmpty
import io.sentry.D0_2
import io.sentry.F0_2
import io.sentry.I_2
import io.sentry.W_2
import io.sentry.X
import io.sentry.android.core.SentryAndroidOptions

import java.io.File
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.EnumSet
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

import kotlin.jvm.functions.Function1

import m5.l_2

import n4.F_2
import n4.G_2
import n4.SharedPreferencesUtils
import n4.TestDeviceHelper
import n4.q_2

import p4.m_2

import s5.w_2

import t5.c_2.b_2.b

/**
 * Shared callback implementation: [tag] selects which of the implemented callbacks
 * applies, and [target] is the object that callback works on.
 */
class TaggedDispatcher(
    val target: Any,
    val tag: Int
): n5.b_2.c_2, C5.c_2.a_2, DeferredValue.Handler<Any?>, ObjectConstructor<Any?>, OnSuccessListener<Any?>, OnFailureListener, D3.d_2, W_2.b_2, F0_2, D0_2, l_2.b_2, Consumer<Any?>, Predicate<Any?>, O5.g_2, x2.b_2.a_2, OnCompleteListener<Any?>, n5.b_2.d_2 {
    /**
     * The given type is not kept. Tag 6 makes construct() delegate to k.a().
     */
    constructor(k: k_2, type: Type) : this(k, 6)
    
    // Outbox directory of the Sentry options
    override fun a(): String? {
        return (target as SentryAndroidOptions).getOutboxPath()
    }
    
    @Suppress("UNCHECKED_CAST")
    override fun accept(p0: Any?) {
        // Tag 16 and the fallback branch ignore the incoming value and only clear a cached Maybe;
        // tag 17 inspects a fetched campaign response.
        when (tag) {
            16 -> {
                // On failure the cached value is reset to an empty result
                (target as q_2).b = MaybeEmpty.INSTANCE as Maybe<R4.b_2>
            }
            17 -> {
                // Once isTestDevice is true the whole block is skipped, so neither the
                // fresh-install counter nor the campaign scan runs again.
                val event = p0 as CampaignsResponse
                (target as TestDeviceHelper).let { k ->
                    if (!k.isTestDevice) {
                        val prefs: SharedPreferencesUtils = k.preferences
                        // While the fresh-install flag is set, each call counts up. On the fifth
                        // call (the count reaches 5) the flag is cleared and persisted as false.
                        if (k.isFreshInstall) {
                            k.fetchCount++
                            if (k.fetchCount >= 5) {
                                k.isFreshInstall = false
                                // The flag is cleared in memory as well as in preferences, so
                                // counting also stops for the rest of this process.
                                prefs.setBooleanPreference("fresh_install", false)
                            }
                        }
                        // An empty message list leaves the device unmarked.
                        val iterator = event.messageList().iterator()
                        // The first test campaign marks this as a test device,
                        // persisted, and the scan stops there.
                        while (iterator.hasNext()) {
                            if ((iterator.next() as CampaignContent).isTestCampaign()) {
                                k.isTestDevice = true
                                prefs.setBooleanPreference("test_device", true)
                                A1.i_2.C("Setting this device as a test device")
                                break
                            }
                        }
                    }
                }
            }
            else -> {
                // On failure the cached value is reset to an empty result
                (target as G_2).c = MaybeEmpty.INSTANCE as Maybe<F_2>
            }
        }
    }
    
    override fun b(): Any? {
        return (target as w2.c_2).i()
    }
    
    override fun c(p0: Z5.c_2.a_2?) {
        val host = target as m_2
        // Replaces whatever emitter host.a held with a TriggerEmitter that wraps the given
        // argument and uses tag 17.
        host.a.a = TriggerEmitter(p0, 17)
    }
    
    override fun d(p0: I_2) {
        val capture: io.sentry.android.replay.capture.a_2 = target as io.sentry.android.replay.capture.q_2
        p0.g(capture.l())
    }
    
    /**
     * Runs once the deferred analytics connector is available. It tries to register a receiver
     * under origin "clx" and then falls back to "crash"; only a successful registration wires the
     * receiver and proxy to new breadcrumb and event-logging objects.
     */
    override fun handle(p0: ValueProvider<Any?>) {
        val proxy = target as DeferredEventProxy
        val logger = G3.e_2.a
        logger.b("AnalyticsConnector now available.")
        val connector = p0.get() as w3.a_2
        val eventLogger = t_2(connector, 3)
        val receiver = F3.b_2()
        // A null handle means registration under that origin did not succeed, and only then is the
        // fallback origin tried.
        var handle = connector.g("clx", receiver)
        if (handle == null) {
            if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
                Log.d("FirebaseCrashlytics", "Could not register AnalyticsConnectorListener with Crashlytics origin.", null)
            }
            handle = connector.g("crash", receiver)
            if (handle != null) {
                // This warning is logged only when the fallback origin succeeded after the first
                // one failed.
                Log.w("FirebaseCrashlytics", "A new version of the Google Analytics for Firebase SDK is now available. For improved performance and compatibility with Crashlytics, please update to the latest version.", null)
            }
        }
        if (handle != null) {
            logger.b("Registered Firebase Analytics listener.")
            val breadcrumbSource = C3.t_2()
            val blockingLogger = B2.k_2()
            // The logger gets a fresh lock object, the event logger wrapping the connector, and
            // millisecond units before it is published.
            blockingLogger.c = Any()
            blockingLogger.b = eventLogger
            blockingLogger.a = TimeUnit.MILLISECONDS
            // The copy of already registered handlers and the swap of both fields happen under the
            // proxy's lock, so other code locking on proxy sees either the old pair or the new
            // one.
            synchronized(proxy) {
                // Hand the handlers registered so far over to the new breadcrumb source
                for (handler in proxy.pendingHandlers) {
                    breadcrumbSource.registerHandler(handler)
                }
                // The receiver registered with the connector and the proxy are given the same
                // source and logger instances.
                receiver.b = breadcrumbSource
                receiver.a = blockingLogger
                proxy.source = breadcrumbSource
                proxy.eventLogger = blockingLogger
            }
        } else {
            // Reached only when both origins returned a null handle.
            logger.d("Could not register Firebase Analytics listener; a listener is already registered.", null)
        }
    }
    
    // Platform channel message handlers; each reply carries a result list
    override fun f(p0: Any?, p1: n5.a_2) {
        // In tags 0 to 2, success puts the value at index 0, while a thrown error replaces the
        // whole list with the api's wrapped error list, so the reply is still one list.
        var wrappedResult = ArrayList<Any?>()
        when (tag) {
            0 -> {
                val api = target as PathHostApi.Handler
                try {
                    // The cast to PathHostApiImpl is inside the try, so a handler of another type
                    // is answered with a wrapped error.
                    wrappedResult.add(0, (api as PathHostApiImpl).context.getCacheDir().getPath())
                } catch (exception: Throwable) {
                    wrappedResult = PathHostApi.wrapError(exception)
                }
                p1.j(wrappedResult)
            }
            1 -> {
                val api = target as B5.b_2.b_3
                // The arguments are positional: index 0 is the key and index 1 is the value.
                val args = p0 as ArrayList<*>
                val keyArg = args[0] as String?
                val valueArg = args[1] as Double?
                try {
                    val prefs = (api as B5.a_2).a
                    // A null value throws at !! inside the try and comes back as a wrapped error.
                    val encodedValue = valueArg!!.toString()
                    // The double is stored as a string made of a fixed prefix followed by
                    // Double.toString, so 1.5 becomes the prefix plus "1.5". The reply carries the
                    // boolean returned by commit().
                    wrappedResult.add(0, prefs.edit().putString(keyArg, "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu" + encodedValue).commit())
                } catch (exception: Throwable) {
                    wrappedResult = B5.b_2.a(exception)
                }
                p1.j(wrappedResult)
            }
            2 -> {
                val api = target as C5.a_2.c_2
                val seedArg = (p0 as ArrayList<*>)[0] as String?
                try {
                    wrappedResult.add(0, (api as C5.c_2).b(seedArg))
                } catch (exception: Throwable) {
                    wrappedResult = C5.a_2.a(exception)
                }
                p1.j(wrappedResult)
            }
            20 -> {
                val argsArg = p0 as ArrayList<*>
                // The arguments are project id, then application id. checkNotEmpty throws on null
                // or empty, and because no try surrounds these calls, a bad argument propagates
                // instead of producing an error reply.
                val projectIdArg = argsArg[0] as String?
                val applicationIdArg = argsArg[1] as String?
                Preconditions.checkNotEmpty(applicationIdArg)
                Preconditions.checkNotEmpty(projectIdArg)
                val builder = N_2(applicationIdArg, null, projectIdArg)
                // A random UUID keys the new builder in the shared map s5.t_2.d and is the only
                // value the reply returns for this entry.
                val appId = UUID.randomUUID().toString()
                s5.t_2.d.put(appId, builder)
                wrappedResult.add(0, appId)
                p1.j(wrappedResult)
            }
            21 -> {
                val requestArg = (p0 as ArrayList<*>)[0] as w_2.a_2?
                val result = b(wrappedResult, p1)
                val handle: y_2 = try {
                    s5.t_2.c(requestArg)
                } catch (exception: z4.a_2) {
                    result.b(exception)
                    return
                }
                handle.c().addOnCompleteListener(s5.c_2(result, 3))
            }
            else -> {
                val reply = b(wrappedResult, p1)
                val api = target as t5.b_2
                val tcs = TaskCompletionSource<Any?>()
                // The work runs on the plugin's cached thread pool with tcs, and t5.b_2.d links
                // tcs to the reply; f itself does not wait for the pool task.
                FlutterFirebasePlugin.cachedThreadPool.execute(E3.d_2(10, api, tcs))
                t5.b_2.d(tcs, reply)
            }
        }
    }
    
    // Component factories
    @Suppress("UNCHECKED_CAST")
    override fun h(p0: D3.y_2): Any? {
        // Tag 9 builds c4.d_2 from the container's dependencies and uses target as the qualified
        // Executor key; any other tag delegates to the in-app messaging display registrar.
        return when (tag) {
            9 -> c4.d_2(
                p0.a(Context::class.java),
                p0.a(s3.e_2::class.java).g(),
                p0.h(x_2.a(c4.e_2::class.java)),
                p0.d(h_2::class.java),
                p0.e(target as x_2<Executor>)
            )
            else -> FirebaseInAppMessagingDisplayRegistrar.a(target as FirebaseInAppMessagingDisplayRegistrar, p0)
        }
    }
    
    override fun i(): Any? {
        return (target as X).a.a0()
    }
    
    // Reply of the alternative billing callback
    override fun j(p0: Any?) {
        val callback = target as BillingMessages.VoidResult
        // A list of more than one entry is an error whose first three entries build the
        // BillingError, and a list of zero or one entry counts as success. Any non-list reply is
        // reported as a channel error naming the callback channel.
        if (p0 is List<*>) {
            if (p0.size > 1) {
                callback.error(BillingMessages.BillingError(p0[0] as String?, p0[1] as String?, p0[2] as String?))
            } else {
                callback.success()
            }
        } else {
            callback.error(BillingMessages.channelError("dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling"))
        }
    }
    
    @Suppress("UNCHECKED_CAST")
    override fun construct(): Any? {
        // Tag 5 builds an EnumSet from a reflected type. Any other tag, including 6 from the
        // secondary constructor, delegates to the k_2 target.
        return when (tag) {
            5 -> {
                val type = target as Type
                // An EnumSet can only be built for a parameterized type whose first argument is a
                // plain Class. Anything else throws JsonIOException with the type in the message.
                if (type !is ParameterizedType) {
                    throw JsonIOException("Invalid EnumSet type: " + type.toString())
                }
                // For EnumSet<TimeUnit>, actualTypeArguments[0] is TimeUnit::class.java, and
                // noneOf returns an empty set of that enum.
                val elementType = type.actualTypeArguments[0]
                if (elementType !is Class<*>) {
                    throw JsonIOException("Invalid EnumSet type: " + type.toString())
                }
                // The element type is erased at run time; the cast only satisfies the enum bound.
                EnumSet.noneOf(elementType as Class<TimeUnit>)
            }
            else -> (target as k_2).a()
        }
    }
    
    /**
     * Forwards the completed task unchanged to the target's f.
     */
    override fun onComplete(p0: Task<Any?>) {
        (target as y5.e_2.a_2).f(p0)
    }
    
    override fun onFailure(p0: Exception) {
        (target as HiddenActivity).apply {
            // Status codes listed in RetryableCodes mean the request was interrupted. Every other
            // failure, including non-status exceptions, is reported as no credentials.
            val errorType = if (p0 is com.google.android.gms.common.api.ApiException && RetryableCodes.retryableStatusCodes.contains(p0.getStatusCode())) {
                    "GET_INTERRUPTED"
                } else {
                    "GET_NO_CREDENTIALS"
                }
            // The activity's receiver a must already be set; a null value throws
            // NullPointerException here, before any error is reported.
            val receiver: ResultReceiver = a!!
            a(receiver, errorType, "During begin sign in, failure response from one tap: " + p0.message)
        }
    }
    
    /**
     * Passes the value to the target function and discards its return value.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(p0: Any?) {
        (target as Function1<Any?, Any?>).invoke(p0)
    }
    
    // Whether the cached campaigns are still valid
    override fun test(p0: Any?): Boolean {
        // Validity is decided in three cases. A nonzero expiration from the response wins; with
        // expiration 0 and no cache file the cache counts as valid; otherwise it stays valid for
        // one day after the file's last modification.
        val response = p0 as CampaignsResponse
        val client = target as n4.e_2
        val expiration = response.expirationEpochTimestampMillis()
        val now = client.c.a()
        val cacheFile = File(client.b.getApplicationContext().getFilesDir(), "fiam_eligible_campaigns_cache_file")
        return if (expiration != 0L) {
            now < expiration
        } else if (!cacheFile.exists()) {
            true
        } else {
            // For example, a file last modified at 1,000,000 ms stays valid while now is below
            // 87,400,000 ms (86,400,000 + 1,000,000).
            now < TimeUnit.DAYS.toMillis(1L) + cacheFile.lastModified()
        }
    }
}
