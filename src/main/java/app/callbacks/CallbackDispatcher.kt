/*
 * Adapts one object to many callback interfaces (plugin message channels, Play services tasks,
 * Gson, Sentry, RxJava and in-app messaging) by casting the stored target to whatever type each
 * override needs and then acting on it. Where several interfaces share a method name (onMessage,
 * g, construct, onSuccess), the kind value fixed at construction picks the branch that runs. The
 * two constructor values are the only state, and nothing checks them up front. A target whose type
 * does not match the chosen branch fails with a ClassCastException on that branch's first cast, so
 * callers must pair kind and target consistently.
 */
package app.callbacks

import authcore.AuthUser
import authcore.FactorEnroller
import authcore.PhoneAssertion
import authcore.PhoneCredential
import authcore.SessionContinuation

import authuser.UserRecord

import com.google.gson.JsonIOException
import com.google.gson.internal.ObjectConstructor
import com.google.gson.internal.UnsafeAllocator

import android.os.ResultReceiver
import android.text.TextUtils
import android.util.Log

import androidx.credentials.playservices.HiddenActivity

import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.protobuf.x_2

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import io.sentry.B1_2
import io.sentry.D1
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.W_2
import io.sentry.X
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.b1_2
import io.sentry.y1_2

import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutionException

import futures.FutureObserver

import inappmessaging.CampaignFilter
import inappmessaging.CampaignRequest
import inappmessaging.ContextualTriggerSync
import inappmessaging.DisplayCallbacks
import inappmessaging.MetricsLogger
import inappmessaging.RequestPipeline

import channel.MessageChannel
import channel.Reply

import concurrent.ResultFuture

import messagemodel.BannerMessage
import messagemodel.CardMessage
import messagemodel.ImageOnlyMessage
import messagemodel.MessageType
import messagemodel.ModalMessage

import authplugin.AuthMessages
import authplugin.EnrollCompletion
import authplugin.EnrollReply
import authplugin.MultiFactorHost
import authplugin.SessionCompletion
import authplugin.SessionReply
import authplugin.UserSessionHost

import autherrors.AuthPluginException

import coreplugin.AppHostImpl
import coreplugin.CoreMessages

import pigeon.ApiChannel
import pigeon.PluginMessages

import appcore.App
import billing.BillingMessages
import campaign.CampaignContent
import campaignfetch.CampaignsResponse
import crashevents.EventHandler
import crashevents.EventSource
import crashevents.PlaceholderEventSource
import crashnative.NativeComponent
import crashnative.NativeComponentProxy
import crashproxy.DeferredEventProxy
import credentialerrors.RetryableCodes
import deferred.DeferredValue
import deferred.ValueProvider
import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.DisposableHelper
import dynamiclinks.PendingLink
import fiamdisplay.ImpressionNotifier
import fiamflow.CampaignStep
import fiamimpressions.ImpressionIdListener
import fiamlog.Logging
import linksplugin.DynamicLinksPlugin
import plugintasks.BackgroundTask
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import io.reactivex.functions.Function
import reactivemaybe.CallableMaybe
import reactiveops.CreatedMaybe
import triggers.TriggerCondition

/**
 * One object serving many callback interfaces; [kind] picks the behaviour
 * of the methods that several of them share.
 */
class CallbackDispatcher(
    val target: Any?,
    val kind: Int
) :
    MessageChannel.MessageHandler<Any?>,
    EventSource,
    DeferredValue.Handler<Any?>,
    ObjectConstructor<Any?>,
    Continuation<Any?, Any?>,
    OnSuccessListener<Any?>,
    OnFailureListener,
    FutureObserver.Listener,
    W_2.b_2,
    io.sentry.util.d_2.a_2<Any?>,
    D1,
    Action,
    Consumer<Any?>,
    Predicate<Any?>,
    Function<Any?, Any?>,
    ApiChannel.Callback,
    MessageChannel.ReplyCallback<Any?> {

    /**
     * Turns a finished future into a plugin VoidResult: success carries the future's value cast to
     * Void, and any failure becomes a PluginError with code "exception".
     */
    override fun onComplete(future: ResultFuture) {
        val result = target as PluginMessages.VoidResult
        try {
            result.success(future.get() as Void?)
        } catch (e: ExecutionException) {
            // ExecutionException wraps whatever the work threw, so the reported message is the
            // cause's; it is null when there is no cause or the cause has no message.
            val cause: Throwable? = e.cause
            result.error(PluginMessages.PluginError("exception", cause?.message))
        } catch (e: InterruptedException) {
            result.error(PluginMessages.PluginError("exception", e.message))
            // Catching InterruptedException clears the thread's interrupt flag, so the flag is set
            // again here for code further up the stack that checks it.
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Gathers the distinct event names used by every trigger condition of every campaign in the
     * response, then hands the whole set to the trigger registry in one call.
     */
    override fun accept(obj: Any?) {
        val response = obj as CampaignsResponse
        val triggerSync = target as ContextualTriggerSync
        // A set removes duplicates: two campaigns both triggered by "purchase" give a single
        // entry.
        val eventNames = HashSet<String>()
        val campaigns = response.messageList().iterator()
        while (campaigns.hasNext()) {
            val conditions = ((campaigns.next() as CampaignContent).triggerConditions() as x_2.c_2<TriggerCondition>).iterator()
            while (conditions.hasNext()) {
                val eventName = conditions.next().event().name()
                // TextUtils.isEmpty is true for both null and "", so conditions with no event name
                // are left out of the set.
                if (!TextUtils.isEmpty(eventName)) {
                    eventNames.add(eventName)
                }
            }
        }
        if (eventNames.size > 50) {
            Logging.warn("Too many contextual triggers defined - limiting to 50")
        }
        Logging.debug("Updating contextual triggers for the following analytics events: $eventNames")
        triggerSync.triggerRegistry.updateTriggers(eventNames)
    }

    /**
     * Builds one deferred step per campaign request: a callable over the pipeline's handler and
     * the request, followed by a CampaignStep that receives the same pipeline and request.
     */
    override fun apply(obj: Any?): Any? {
        val request = obj as CampaignRequest
        val pipeline = target as RequestPipeline
        val handler = pipeline.handler
        return CallableMaybe(b1_2(2, handler, request))
            .chain(CampaignStep(7, pipeline, request))
    }

    /**
     * Runs when a span finishes. The span is first passed to tracer.q when that is set. When
     * options.e is non-null, tracer.j() runs unless options.d is set and tracer.x() returns false,
     * and in both cases the finishStatus check below is skipped.
     */
    override fun c(span: B1_2) {
        val tracer = target as y1_2
        val finishedCallback = tracer.q
        if (finishedCallback != null) {
            finishedCallback.a(span)
        }
        val finishStatus = tracer.f
        val options = tracer.r
        if (options.e != null) {
            if (options.d && !tracer.x()) {
                return
            }
            tracer.j()
            return
        }
        // Reached only when options.e is null; tracer.o is then called with finishStatus.b only if
        // finishStatus.a is true.
        if (finishStatus.a) {
            tracer.o(finishStatus.b, null)
        }
    }

    /**
     * Stores the native component in the proxy once the provider supplies it, so later reads of
     * availableComponent see the real component.
     */
    override fun handle(provider: ValueProvider<Any?>) {
        val proxy = target as NativeComponentProxy
        // The log call is guarded so the message is written only when the tag is loggable at DEBUG
        // level.
        if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
            Log.d("FirebaseCrashlytics", "Crashlytics native component now available.", null)
        }
        val component = provider.get() as NativeComponent
        proxy.availableComponent.set(component)
    }

    /**
     * kind picks one of four channel handlers: 21, 0 and 22 have their own branches and every
     * other value takes the last one. Each branch replies through reply, either directly or when
     * an asynchronous task completes.
     */
    override fun onMessage(message: Any?, reply: Reply<Any?>?) {
        when (kind) {
            // Looks up a user by the key in argument 0, asks that user's auth instance for a
            // session, and sends the outcome through SessionReply once the chained task completes.
            21 -> {
                val arrayList = ArrayList<Any?>()
                val arguments: ArrayList<*> = message as ArrayList<*>
                val userKey: String? = arguments[0] as String?
                val sessionReply = SessionReply(arrayList, reply)
                // The result of this cast is discarded; it only fails the call early when target
                // is not a UserSessionHost.
                target as UserSessionHost
                // Preconditions.checkNotNull on the next line throws NullPointerException when no
                // user is stored under the key, so nothing is requested for an unknown key.
                val user = MultiFactorHost.sessionUsers.get(userKey) as AuthUser?
                Preconditions.checkNotNull(user)
                val userRecord = user as UserRecord
                // The FirebaseAuth instance is resolved by the user's own app name, so the request
                // goes to the app the user belongs to rather than to the default app.
                val auth = FirebaseAuth.getInstance(App.byName(userRecord.appInfo.name))
                auth.e.zza(userRecord, auth.k)
                    .continueWithTask(SessionContinuation(auth))
                    .addOnCompleteListener(SessionCompletion(sessionReply, 3))
            }

            // Replies synchronously with a one-element list holding the current value, or with the
            // wrapped error list when anything throws, including the cast to HostApiImpl; reply
            // must not be null.
            0 -> {
                val handler = target as HostApi.Handler
                var arrayList = ArrayList<Any?>()
                try {
                    val impl = handler as HostApiImpl
                    arrayList.add(0, impl.currentValue())
                } catch (th: Throwable) {
                    arrayList = HostApi.wrapError(th)
                }
                reply!!.reply(arrayList)
            }

            // Arguments are positional: 0 is the app descriptor, 1 the phone credential data and 2
            // the display name; credential data must be non-null or the !! throws.
            22 -> {
                val arrayList = ArrayList<Any?>()
                val arguments: ArrayList<*> =
                    message as ArrayList<*>
                val app: AuthMessages.AppDescriptor? = arguments[0] as AuthMessages.AppDescriptor?
                val credentialData: AuthMessages.PhoneCredentialData? = arguments[1] as AuthMessages.PhoneCredentialData?
                val displayName: String? = arguments[2] as String?
                val enrollReply = EnrollReply(arrayList, reply)
                target as MultiFactorHost
                // When resolving the factors fails, the error goes back through enrollReply and
                // the method returns before any enrollment starts.
                val enroller: FactorEnroller = try {
                    MultiFactorHost.resolveFactors(app)
                } catch (e: AuthPluginException) {
                    enrollReply.fail(e)
                    return
                }
                // The phone credential is built from the verification id and SMS code, then
                // enrolled under displayName; EnrollCompletion reports the outcome.
                val credential =
                    PhoneCredential.create(credentialData!!.verificationId, credentialData.smsCode)
                enroller.enroll(PhoneAssertion(credential), displayName)
                    .addOnCompleteListener(EnrollCompletion(enrollReply, 2))
            }

            else -> {
                // Argument 0 is the app name; the reply is sent only after the background task
                // completes the TaskCompletionSource.
                val arrayList = ArrayList<Any?>()
                val appName: String? = (message as ArrayList<*>)[0] as String?
                val replyAdapter = CoreMessages.AppHostApi.ReplyAdapter(arrayList, reply)
                target as AppHostImpl
                val taskCompletionSource = TaskCompletionSource<Any?>()
                // The work for appName runs on the shared cached pool, and the reply is sent when
                // taskCompletionSource completes.
                FlutterFirebasePlugin.cachedThreadPool.execute(BackgroundTask(7, appName, taskCompletionSource))
                AppHostImpl.completeWith(taskCompletionSource, replyAdapter)
            }
        }
    }

    /**
     * kind 14 consumes the startup crash marker, kind 11 delegates to SentryOptions.c, and any
     * other kind builds the breadcrumbs queue for the scope cache.
     */
    override fun g(): Any? {
        var markerExisted = false
        when (kind) {
            14 -> {
                val options = target as SentryAndroidOptions
                val outboxPath: String? = options.getOutboxPath()
                // With no outbox path there is no place for a marker, so the result stays false.
                if (outboxPath == null) {
                    options.logger.c(
                        SentryLevel.DEBUG,
                        "Outbox path is null, the startup crash marker file does not exist"
                    )
                } else {
                    val markerFile = File(outboxPath, "startup_crash")
                    try {
                        val exists = markerFile.exists()
                        // The marker is deleted as soon as it is seen, so only the first call
                        // after it was written reports true.
                        if (exists && !markerFile.delete()) {
                            options.logger.c(
                                SentryLevel.ERROR,
                                "Failed to delete the startup crash marker file. %s.",
                                markerFile.absolutePath
                            )
                        }
                        // Set after the delete attempt, so a failed delete still reports true; an
                        // exception from exists() leaves the result false.
                        markerExisted = exists
                    } catch (th: Throwable) {
                        options.logger.h(
                            SentryLevel.ERROR,
                            "Error reading/deleting the startup crash marker file on the disk",
                            th
                        )
                    }
                }
                return markerExisted
            }

            11 -> {
                return SentryOptions.c(target as SentryOptions)
            }

            else -> {
                // Returns a breadcrumb store kept under the ".scope-cache" folder of the options;
                // when io.sentry.cache.b_2.b returns null, an io.sentry.cache.tape.a_2 is returned
                // instead.
                val scopeObserver = target as io.sentry.cache.g_2
                val options: SentryOptions = scopeObserver.a
                val file: File? = io.sentry.cache.b_2.b(options, ".scope-cache")
                return if (file == null) {
                    options.logger.c(
                        SentryLevel.INFO,
                        "Cache dir is not set, cannot store in scope cache"
                    )
                    io.sentry.cache.tape.a_2<Any>()
                } else {
                    var queueFile: io.sentry.cache.tape.d_2? = null
                    val breadcrumbsFile =
                        File(file, "breadcrumbs.json")
                    // Opens breadcrumbs.json as a queue capped at maxBreadcrumbs. If the
                    // constructor throws, the random access file is closed before rethrowing, so
                    // the handle does not leak.
                    try {
                        val maxBreadcrumbs: Int = options.maxBreadcrumbs
                        val randomAccessFile = io.sentry.cache.tape.d_2.o0(breadcrumbsFile)
                        try {
                            queueFile = io.sentry.cache.tape.d_2(
                                breadcrumbsFile,
                                randomAccessFile,
                                maxBreadcrumbs
                            )
                        } catch (th: Throwable) {
                            randomAccessFile.close()
                            throw th
                        }
                    } catch (e: IOException) {
                        try {
                            breadcrumbsFile.delete()
                            val maxBreadcrumbs: Int = options.maxBreadcrumbs
                            val randomAccessFile =
                                io.sentry.cache.tape.d_2.o0(breadcrumbsFile)
                            try {
                                queueFile = io.sentry.cache.tape.d_2(
                                    breadcrumbsFile,
                                    randomAccessFile,
                                    maxBreadcrumbs
                                )
                            } catch (th: Throwable) {
                                randomAccessFile.close()
                                throw th
                            }
                        } catch (e2: IOException) {
                            options.logger.h(SentryLevel.ERROR, "Failed to create breadcrumbs queue", e2)
                            return io.sentry.cache.tape.a_2<Any>()
                        }
                    }
                    // Reached only after one of the two opens succeeded, so queueFile is non-null
                    // here.
                    io.sentry.cache.tape.b_2(queueFile, io.sentry.cache.g_2.a(scopeObserver))
                }
            }
        }
    }

    override fun i(): Any? {
        return (target as X).a.s()
    }

    /**
     * A reply list with more than one element is an error whose code, message and details come
     * from positions 0, 1 and 2. A list with fewer elements counts as success, and a non-list
     * reply becomes a channel error naming the callback method.
     */
    override fun onReply(reply: Any?) {
        val result = target as BillingMessages.VoidResult
        if (reply is List<*>) {
            if (reply.size > 1) {
                result.error(
                    BillingMessages.BillingError(
                        reply[0] as String?,
                        reply[1] as String?,
                        reply[2] as String?
                    )
                )
            } else {
                result.success()
            }
        } else {
            result.error(BillingMessages.channelError("dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.onBillingServiceDisconnected"))
        }
    }

    /**
     * kind 3 always throws JsonIOException with target as its message. Any other kind allocates
     * the class in target through UnsafeAllocator, which skips constructors, so fields keep their
     * default values.
     */
    override fun construct(): Any? {
        when (kind) {
            3 -> throw JsonIOException(target as String?)
            else -> {
                val type: Class<*>? = target as Class<*>?
                return try {
                    UnsafeAllocator.INSTANCE.newInstance(type)
                } catch (e: Exception) {
                    // Allocation failures of any kind are rethrown unchecked, with the original
                    // exception kept as the cause.
                    // Gson's allocator refuses interfaces and abstract classes first, with an
                    // AssertionError that is not caught here.
                    throw RuntimeException(
                        "Unable to create instance of " + type + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                        e
                    )
                }
            }
        }
    }

    /**
     * Reports a failed sign-in intent request to the activity's result receiver, with an error
     * type and a message that includes the exception text.
     */
    override fun onFailure(exc: Exception) {
        val activity =
            target as HiddenActivity
        // Only API exceptions whose status code is in the retryable set map to
        // GET_INTERRUPTED. Every other failure maps to GET_NO_CREDENTIALS.
        val errorType: String =
            if (exc is com.google.android.gms.common.api.ApiException && RetryableCodes.retryableStatusCodes.contains(exc.statusCode)) {
                "GET_INTERRUPTED"
            } else {
                "GET_NO_CREDENTIALS"
            }
        // The !! throws NullPointerException if the receiver has not been set on the activity.
        val resultReceiver: ResultReceiver = activity.a!!
        activity.a(
            resultReceiver,
            errorType,
            "During get sign-in intent, failure response from one tap: " + exc.message
        )
    }

    /**
     * kind 19 completes a Maybe emitter, kind 7 passes the result to a Kotlin function, and any
     * other kind treats the result as dynamic link data.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            19 -> {
                val emitter = target as CreatedMaybe.Emitter<Any?>
                val current = emitter.get()
                val disposed = DisposableHelper.DISPOSED
                // The first check skips all work once the emitter is disposed. getAndSet makes the
                // switch to DISPOSED atomic, so when two calls race past the first check only one
                // sees a non-disposed previous value and emits.
                if (current !== disposed) {
                    val previous = emitter.getAndSet(disposed) as Disposable?
                    if (previous !== disposed) {
                        val observer = emitter.downstream
                        try {
                            // A null result is delivered as an error because downstream onSuccess
                            // must not receive null.
                            if (result == null) {
                                observer.onError(NullPointerException("onSuccess called with null. Null values are generally not allowed in 2.x operators and sources."))
                            } else {
                                observer.onSuccess(result)
                            }
                        } finally {
                            // Done in finally so the previous resource is released even when the
                            // downstream callback throws.
                            previous?.dispose()
                        }
                    }
                }
                emitter.onComplete()
            }

            7 -> {
                (target as Function1<Any?, Any?>).invoke(result)
            }

            else -> {
                // The link is turned into a bundle. When the method channel is attached the bundle
                // is sent at once, otherwise it is kept in pendingLinkData; a null bundle is
                // neither sent nor stored.
                val linkData = result as PendingLink
                val plugin = target as DynamicLinksPlugin
                val bundle = com.google.android.gms.common.internal.b_2.n(linkData)
                if (bundle != null) {
                    val methodChannel = plugin.channel
                    if (methodChannel != null) {
                        methodChannel.invokeMethod(
                            "FirebaseDynamicLink#onLinkSuccess",
                            bundle,
                            null
                        )
                    } else {
                        plugin.pendingLinkData = bundle
                    }
                }
            }
        }
    }

    /**
     * Holding the proxy's monitor keeps the placeholder check, the queueing and the registration
     * as one step for any other code that locks the same proxy.
     */
    override fun registerHandler(handler: EventHandler) {
        val proxy = target as DeferredEventProxy
        synchronized(proxy) {
            // Handlers registered before the real source exists are kept for later.
            if (proxy.source is PlaceholderEventSource) {
                // While the source is still the placeholder, the handler is also remembered in
                // pendingHandlers, in addition to being registered on the placeholder.
                proxy.pendingHandlers.add(handler)
            }
            proxy.source.registerHandler(handler)
        }
    }

    /**
     * Logs an impression for non-test messages, then notifies every registered impression
     * listener. The listeners are notified for test messages too.
     */
    override fun run() {
        val callbacks = target as DisplayCallbacks
        val metricsLogger = callbacks.metricsLogger
        val message = callbacks.message
        if (!message.campaignMetadata.isTestMessage) {
            // The impression listener is attached to the id fetch and runs on
            // metricsLogger.executor when the fetch succeeds.
            val task = metricsLogger.idProvider.fetchId()
            val idListener = ImpressionIdListener(7, metricsLogger, message)
            task.addOnSuccessListener(metricsLogger.executor, idListener)
            // Decides whether the impression counts as a conversion. A card needs both a primary
            // and a secondary action, while the other known types need their single action; for
            // example, a card with only a primary action gives false.
            val countsAsConversion = when (message.messageType) {
                MessageType.CARD -> {
                    val card = message as CardMessage?
                    val hasPrimaryAction = !MetricsLogger.isEmptyAction(card!!.primaryAction)
                    val hasSecondaryAction = !MetricsLogger.isEmptyAction(card.secondaryAction)
                    hasPrimaryAction && hasSecondaryAction
                }

                MessageType.MODAL -> {
                    val modal = message as ModalMessage?
                    val hasAction = !MetricsLogger.isEmptyAction(modal!!.action)
                    hasAction
                }

                MessageType.BANNER -> {
                    val banner = message as BannerMessage?
                    val hasAction = !MetricsLogger.isEmptyAction(banner!!.action)
                    hasAction
                }

                MessageType.IMAGE_ONLY -> {
                    val imageOnly = message as ImageOnlyMessage?
                    val hasAction = !MetricsLogger.isEmptyAction(imageOnly!!.action)
                    hasAction
                }

                else -> {
                    // Unknown message types are logged and counted as not a conversion.
                    Log.e(
                        "FIAM.Headless",
                        "Unable to determine if impression should be counted as conversion."
                    )
                    false
                }

            }
            metricsLogger.logEvent(message, "fiam_impression", countsAsConversion)
        }
        val registry = metricsLogger.listeners
        val it = registry.impressionListeners.values.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            // Each listener gets its own task on the registry's executor, so one slow listener
            // does not hold up the others.
            registry.executor.execute(ImpressionNotifier(entry, message))
        }
    }

    /**
     * Test devices accept every campaign. Otherwise a campaign passes only when the clock is
     * strictly between its start and end times.
     */
    override fun test(obj: Any?): Boolean {
        val content = obj as CampaignContent
        val filter = target as CampaignFilter
        if (filter.testDeviceState.isTestDevice) {
            return true
        } else {
            val startTimeEpochSeconds: Long
            val endTimeEpochSeconds: Long
            // Campaigns with neither a vanilla nor an experimental payload have no time window and
            // are rejected.
            if (content.payloadCase() == CampaignContent.PayloadCase.VANILLA_PAYLOAD) {
                startTimeEpochSeconds = content.vanillaPayload().startTime()
                endTimeEpochSeconds = content.vanillaPayload().endTime()
            } else if (content.payloadCase() == CampaignContent.PayloadCase.EXPERIMENTAL_PAYLOAD) {
                startTimeEpochSeconds = content.experimentalPayload().startTime()
                endTimeEpochSeconds = content.experimentalPayload().endTime()
            } else {
                return false
            }
            val now = filter.clock.now()
            // Both bounds are exclusive: with start 100 and end 200, now 100 gives false, 150 true
            // and 200 false.
            return now > startTimeEpochSeconds && now < endTimeEpochSeconds
        }
    }

    /**
     * Runs the Runnable on the continuation's thread whatever the outcome of the earlier task,
     * then returns an already completed task with a null result.
     */
    override fun then(task: Task<Any?>): Any? {
        (target as Runnable).run()
        return Tasks.forResult(null)
    }
}
