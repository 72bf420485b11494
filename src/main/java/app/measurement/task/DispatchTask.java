/*
 * Runs one of several deferred actions, chosen by an integer kind, on whatever thread executes
 * this Runnable. Each constructor stores two untyped references, target and extra, and run() casts
 * them to the types the chosen case expects, so the kind and the argument types must agree when
 * the task is built or run() throws ClassCastException. The largest case brings up a
 * MeasurementRuntime: it creates and initializes its components in a fixed order, settles stored,
 * manifest and bundle consent, reconciles stored app ids, and schedules trigger fetching. The
 * other cases parse and deliver a value, resume a coroutine, report a billing result, notify a
 * listener holder, filter trigger records, answer a session id request, read a config value under
 * a monitor, attach a connected service, or queue a task on an engine.
 */
package app.measurement.task;

import android.content.Context;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.gms.internal.measurement.zzbr;
import com.google.android.gms.internal.measurement.zzcy;
import com.google.android.gms.internal.measurement.zzdh;
import com.google.android.gms.internal.measurement.zzih;
import com.google.android.gms.internal.measurement.zzqr;
import com.google.android.gms.internal.play_billing.zzgh;

import billing.BillingConnection;
import billing.BillingLogger;
import billing.DefaultBillingLogger;
import billing.LogEvents;
import compat.Receivers;
import components.Component;
import measurement.AppInfo;
import measurement.AppReceiver;
import measurement.Config;
import measurement.ConsentManager;
import measurement.ConsentState;
import measurement.ConsentTask;
import measurement.ConsentType;
import measurement.ConsentValue;
import measurement.DeviceInfo;
import measurement.DmaConsent;
import measurement.Engine;
import measurement.EventLog;
import measurement.Flag;
import measurement.Flags;
import measurement.InitParams;
import measurement.LogChannel;
import measurement.LongPref;
import measurement.MeasurementRuntime;
import measurement.NetworkInfo;
import measurement.PreferenceStore;
import measurement.ReferrerRequest;
import measurement.RemoteService;
import measurement.Scheduler;
import measurement.ServiceLink;
import measurement.ServiceLinkConnection;
import measurement.SessionTracker;
import measurement.StringPref;
import measurement.TcfListener;
import measurement.TriggerFetchTask;
import measurement.TriggerRecord;
import measurement.TriggerState;
import measurement.UploadController;
import measurement.Utils;
import purchases.ResultListener;
import platform.AppKind;
import values.ParsedValue;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CoroutineDispatcher;

/**
 * All three fields are final, so an instance always repeats the same action on the same objects
 * each time it is run; for kind 5 a second run throws at the first "Can't initialize twice" guard.
 */
public final class DispatchTask implements Runnable {
    /**
     * Primary object of the action, whose runtime type depends on kind: for example the
     * ReferrerRequest for kind 4, the MeasurementRuntime for kind 5 or the Runnable to queue in
     * the default case.
     */
    public final Object target;
    /**
     * Secondary object of the action, cast per kind: for example the InitParams for kind 5, the
     * AtomicReference for kind 8 or the Engine in the default case.
     */
    public final Object extra;
    // Selects which action run() performs.
    public final int kind;

    /**
     * General form: kind selects the case in run(), and target and extra are stored unchanged for
     * that case to cast.
     */
    public DispatchTask(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    /**
     * Fixes kind at 4, the install referrer case; only the request and the referrer service are
     * kept, and the ServiceConnection argument is not stored.
     */
    public DispatchTask(ReferrerRequest target, zzbr referrerService, ServiceConnection service_connection) {
        this.kind = 4;
        this.extra = referrerService;
        this.target = target;
    }

    /**
     * Stores arg1 as extra and arg2 as target, the reverse of the three-argument constructor's
     * order, and uses arg3 as the kind; arg4 is not read.
     */
    public DispatchTask(Object arg1, Object arg2, int arg3, boolean arg4) {
        this.kind = arg3;
        this.extra = arg1;
        this.target = arg2;
    }

    @Override
    public final void run() {
        // Every case returns once its work is done, except kind 4, which ends by throwing; any
        // kind outside 0 to 9 takes the default branch.
        switch (this.kind) {
            case 0: {
                // Parses the whole text gathered in the StringBuilder held in extra, then hands
                // the parsed value to the sink in target, with true as the second argument.
                ParsedValue value = ParsedValue.PARSER.parse(((StringBuilder) this.extra).toString());
                ((ValueSink) target).accept(value, true);
                return;
            }
            // Resumes the continuation in extra with Unit on the current thread;
            // resumeUndispatched takes the dispatcher in target as its receiver and does not
            // dispatch again through it.
            case 1: {
                ((CancellableContinuation) this.extra).resumeUndispatched((CoroutineDispatcher) this.target, Unit.INSTANCE);
                return;
            }
            case 2: {
                // Builds a log event from fixed codes and a fixed BillingResult, logs it through
                // the connection's logger, then passes that same result to the listener in target.
                BillingLogger logger = ((BillingConnection) this.extra).logger;
                com.android.billingclient.api.BillingResult result = com.android.billingclient.api.d_2.k;
                zzgh event = LogEvents.create(24, 13, result);
                ((DefaultBillingLogger) logger).log(event);
                ((ResultListener) this.target).onResult(result);
                return;
            }
            case 3: {
                // The holder in extra supplies the listener and the notifier in target does the
                // delivery.
                com.google.android.gms.common.api.internal.ListenerHolder holder = (com.google.android.gms.common.api.internal.ListenerHolder) this.extra;
                com.google.android.gms.common.api.internal.ListenerHolder.Notifier notifier = (com.google.android.gms.common.api.internal.ListenerHolder.Notifier) this.target;
                Object object = holder.listener;
                // A holder whose listener is null counts as a failed notification; nothing is
                // delivered.
                if (object == null) {
                    notifier.onNotifyListenerFailed();
                } else {
                    // A RuntimeException from the listener first fires the failure callback and is
                    // then rethrown, so the caller still sees it.
                    try {
                        notifier.notifyListener(object);
                    } catch (RuntimeException runtimeException) {
                        notifier.onNotifyListenerFailed();
                        throw runtimeException;
                    }
                }
                return;
            }
            case 4: {
                // Checks that the scheduler is ready and that this is its worker thread before the
                // request bundle is built and the remote call is made.
                ReferrerRequest request = (ReferrerRequest) this.target;
                String packageName = request.packageName;
                MeasurementRuntime runtime = request.resolver.runtime;
                Scheduler scheduler = runtime.scheduler;
                MeasurementRuntime.checkReady(scheduler);
                scheduler.assertWorkerThread();
                // The request bundle carries only the package name, under the key package_name.
                Bundle bundle = new Bundle();
                bundle.putString("package_name", packageName);
                zzbr referrerService = (zzbr) this.extra;
                // A null response and any exception from the service are both written to the error
                // log rather than propagated, so control always reaches the scheduler check below.
                try {
                    if (referrerService.zze(bundle) == null) {
                        EventLog log = runtime.log;
                        MeasurementRuntime.checkReady(log);
                        log.error.write("Install Referrer Service returned a null response");
                    }
                } catch (Exception exc) {
                    EventLog log = runtime.log;
                    MeasurementRuntime.checkReady(log);
                    log.error.writeValue(exc.getMessage(), "Exception occurred while retrieving the Install Referrer");
                }
                Scheduler scheduler2 = runtime.scheduler;
                MeasurementRuntime.checkReady(scheduler2);
                scheduler2.assertWorkerThread();
                throw new IllegalStateException("Unexpected call on client side");
            }
            case 5: {
                // Initialization sequence for a runtime, run on its scheduler's worker thread; the
                // order matters because later steps read components and preferences set up earlier
                // in this case.
                MeasurementRuntime runtime = (MeasurementRuntime) this.target;
                Scheduler scheduler = runtime.scheduler;
                MeasurementRuntime.checkReady(scheduler);
                scheduler.assertWorkerThread();
                Config config = runtime.config;
                // DeviceInfo, AppInfo, NetworkInfo and ServiceLink are created and stored on the
                // runtime here; of these four, only AppInfo also has its onInit run further down.
                DeviceInfo deviceInfo = new DeviceInfo(runtime);
                deviceInfo.attach();
                runtime.deviceInfo = deviceInfo;
                InitParams initParams = (InitParams) this.extra;
                zzdh parameters = initParams.parameters;
                // A null parameters object gives 0 for the long passed to AppInfo; parameters
                // stays null for the bundle-based consent paths below, which all skip on null.
                long paramLong = parameters == null ? 0L : parameters.zza;
                AppInfo appInfo = new AppInfo(runtime, initParams.appSettings, paramLong);
                appInfo.register();
                runtime.appInfo = appInfo;
                NetworkInfo networkInfo = new NetworkInfo(runtime);
                networkInfo.register();
                runtime.networkInfo = networkInfo;
                ServiceLink serviceLink = new ServiceLink(runtime);
                serviceLink.register();
                runtime.serviceLink = serviceLink;
                // Utils, PreferenceStore, AppInfo and UploadController each follow the same guard:
                // throw if already initialized, run its setup, bump the owner's
                // initializedComponents counter, then set the flag. The counter is checked against
                // expectedComponents further down.
                Utils utils = runtime.utils;
                if (utils.initialized) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                utils.setUp();
                MeasurementRuntime utilsOwner = (MeasurementRuntime) utils.owner;
                utilsOwner.initializedComponents.incrementAndGet();
                utils.initialized = true;
                PreferenceStore store = runtime.store;
                if (store.initialized) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                // The store is loaded here, before the consent and preference reads further down
                // use it.
                store.load();
                ((MeasurementRuntime) store.owner).initializedComponents.incrementAndGet();
                store.initialized = true;
                // runtime.appInfo is the AppInfo assigned a few lines above, so this guard checks
                // the fresh instance.
                AppInfo currentAppInfo = runtime.appInfo;
                if (currentAppInfo.initialized) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                currentAppInfo.onInit();
                ((MeasurementRuntime) currentAppInfo.owner).initializedComponents.incrementAndGet();
                currentAppInfo.initialized = true;
                // The upload controller is created, stored and initialized in one step, so the
                // client upload eligibility check below can use it.
                UploadController uploadController = new UploadController(runtime);
                uploadController.register();
                runtime.uploadController = uploadController;
                if (uploadController.initialized) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                uploadController.onInit();
                ((MeasurementRuntime) uploadController.owner).initializedComponents.incrementAndGet();
                uploadController.initialized = true;
                EventLog log = runtime.log;
                MeasurementRuntime.checkReady(log);
                // Config is refreshed before any of its flags or debug settings are read below.
                config.refresh();
                Long version = 119002L;
                LogChannel info = log.info;
                info.writeValue(version, "App measurement initialized, version");
                MeasurementRuntime.checkReady(log);
                info.write("To enable debug logging run: adb shell setprop log.tag.FA VERBOSE");
                // The debug-mode hint is logged only when no app id override is set; it differs
                // depending on whether this package is already the configured debug app.
                String packageName = appInfo.packageName();
                if (TextUtils.isEmpty(runtime.appIdOverride)) {
                    if (utils.isDebugApp(packageName, config.debugApp)) {
                        MeasurementRuntime.checkReady(log);
                        info.write("Faster debug mode event logging enabled. To disable, run:\n  adb shell setprop debug.firebase.analytics.app .none.");
                    } else {
                        MeasurementRuntime.checkReady(log);
                        info.write("To enable faster debug mode event logging run:\n  adb shell setprop debug.firebase.analytics.app "
                                .concat(String.valueOf(packageName)));
                    }
                }
                MeasurementRuntime.checkReady(log);
                LogChannel verbose = log.verbose;
                verbose.write("Debug-level message logging enabled");
                // A mismatch between expected and counted components is only logged; ready is set
                // to true either way.
                int expected = runtime.expectedComponents;
                AtomicInteger atomicInt = runtime.initializedComponents;
                int count = atomicInt.get();
                LogChannel error = log.error;
                if (expected != count) {
                    MeasurementRuntime.checkReady(log);
                    error.writeValues("Not all components initialized", runtime.expectedComponents, atomicInt.get());
                }
                runtime.ready = true;
                Scheduler scheduler2 = runtime.scheduler;
                MeasurementRuntime.checkReady(scheduler2);
                scheduler2.assertWorkerThread();
                // Client upload eligibility needs both the CLIENT_UPLOAD flag and an eligible
                // status from the upload controller; otherwise it stays false.
                Flag clientUpload = Flags.CLIENT_UPLOAD;
                boolean isCUEligible;
                if (config.isFeatureEnabled(null, clientUpload)) {
                    MeasurementRuntime.checkPresent(runtime.uploadController);
                    isCUEligible = runtime.uploadController.eligibility() == zzih.CLIENT_UPLOAD_ELIGIBLE;
                } else {
                    isCUEligible = false;
                }
                zzqr.zzb();
                // Trigger URI support counts only when the TRIGGER_URIS flag is on and
                // triggerSupport reports exactly 1.
                boolean isTriggerUriEnabled = false;
                if (config.isFeatureEnabled(null, Flags.TRIGGER_URIS)) {
                    utils.assertWorkerThread();
                    isTriggerUriEnabled = utils.triggerSupport() == 1L;
                }
                // When either feature applies, an exported receiver is registered that always
                // listens for TRIGGERS_AVAILABLE and also for BATCHES_AVAILABLE when client upload
                // is flagged on. An upload is scheduled with the UPLOAD_DELAY flag value only when
                // client upload is eligible.
                if (isTriggerUriEnabled || isCUEligible) {
                    utils.assertWorkerThread();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.google.android.gms.measurement.TRIGGERS_AVAILABLE");
                    if (utilsOwner.config.isFeatureEnabled(null, clientUpload)) {
                        filter.addAction("com.google.android.gms.measurement.BATCHES_AVAILABLE");
                    }
                    AppReceiver receiver = new AppReceiver(utilsOwner);
                    // Registered on the utils owner's context; the RECEIVER_EXPORTED flag lets
                    // broadcasts from other apps reach it.
                    Receivers.registerReceiver(utilsOwner.context, receiver, filter, Context.RECEIVER_EXPORTED);
                    EventLog ownerLog = utilsOwner.log;
                    MeasurementRuntime.checkReady(ownerLog);
                    ownerLog.verbose.write("Registered app receiver");
                    if (isCUEligible) {
                        MeasurementRuntime.checkPresent(runtime.uploadController);
                        runtime.uploadController.schedule((Long) Flags.UPLOAD_DELAY.get(null));
                    }
                }
                // Storage consent comes from one of three places, in order: manifest defaults at
                // source -10, a reset to an empty state at -10, or the init parameters bundle at
                // source 30.
                ConsentState storedConsent = store.consent();
                ConsentValue adStorage = config.consentDefault("google_analytics_default_allow_ad_storage", false);
                ConsentValue analyticsStorage = config.consentDefault("google_analytics_default_allow_analytics_storage", false);
                ConsentValue uninitialized = ConsentValue.UNINITIALIZED;
                ConsentType analytics = ConsentType.ANALYTICS_STORAGE;
                ConsentManager consent = runtime.consent;
                ConsentState newPrefs;
                // The manifest path is taken when at least one default is set and canOverride lets
                // source -10 replace the stored consent_source, which reads as 100 when the key is
                // absent.
                if ((adStorage != uninitialized || analyticsStorage != uninitialized)
                        && ConsentState.canOverride(-10, store.prefs().getInt("consent_source", 100))) {
                    EnumMap map = new EnumMap<>(ConsentType.class);
                    map.put(ConsentType.AD_STORAGE, adStorage);
                    map.put(analytics, analyticsStorage);
                    newPrefs = new ConsentState(map, -10);
                } else {
                    newPrefs = null;
                    boolean resetConsent = false;
                    // With a GMP app id present, stored consent from source 0, 10, 30 or 40 is
                    // replaced by an empty state at -10; resetConsent then blocks the bundle path
                    // below.
                    if (!TextUtils.isEmpty(runtime.currentAppInfo().gmpAppId())) {
                        int source = storedConsent.source;
                        if (source == 0 || source == 30 || source == 10 || source == 30 || source == 30 || source == 40) {
                            MeasurementRuntime.checkActive(consent);
                            consent.applyConsent(new ConsentState(-10), false);
                            resetConsent = true;
                        }
                    }
                    // The bundle path needs no GMP app id, the NO_ADMOB_ID flag off, non-null
                    // parameters and a bundle whose source 30 may override the stored one.
                    if (!resetConsent && !config.isFeatureEnabled(null, Flags.NO_ADMOB_ID)
                            && TextUtils.isEmpty(runtime.currentAppInfo().gmpAppId()) && parameters != null) {
                        Bundle zzg = parameters.zzg;
                        if (zzg != null && ConsentState.canOverride(30, store.prefs().getInt("consent_source", 100))) {
                            ConsentState fromBundle = ConsentState.fromBundle(30, zzg);
                            // Stops at the first value that is set; a bundle whose values are all
                            // uninitialized leaves newPrefs null and nothing is applied.
                            Iterator iterator = fromBundle.values.values().iterator();
                            while (iterator.hasNext()) {
                                if (iterator.next() != uninitialized) {
                                    newPrefs = fromBundle;
                                    break;
                                }
                            }
                        }
                    }
                }
                // A chosen state is applied and also replaces the stored one, so setConsent below
                // always receives the state that won.
                if (newPrefs != null) {
                    MeasurementRuntime.checkActive(consent);
                    consent.applyConsent(newPrefs, true);
                    storedConsent = newPrefs;
                }
                MeasurementRuntime.checkActive(consent);
                consent.setConsent(storedConsent);
                store.assertWorkerThread();
                // The stored DMA consent source sets the precedence for the ad user data decisions
                // below, the same way consent_source does for storage consent.
                int dmaSource = DmaConsent.parse(store.prefs().getString("dma_consent_settings", null)).source;
                // The ad personalization default from the manifest is only logged here; it changes
                // no state.
                ConsentValue personalization = config.consentDefault("google_analytics_default_allow_ad_personalization_signals", true);
                LogChannel debug = log.debug;
                if (personalization != uninitialized) {
                    MeasurementRuntime.checkReady(log);
                    debug.writeValue(personalization, "Default ad personalization consent from Manifest");
                }
                ConsentValue adUserData = config.consentDefault("google_analytics_default_allow_ad_user_data", true);
                MeasurementRuntime consentOwner = (MeasurementRuntime) consent.owner;
                // Three exclusive paths: a manifest ad user data default at source -10 if it may
                // override; else, with a GMP app id and stored DMA source 0 or 30, an empty DMA
                // state at -10; else, without a GMP app id, values from the init bundle.
                if (adUserData != uninitialized && ConsentState.canOverride(-10, dmaSource)) {
                    MeasurementRuntime.checkActive(consent);
                    EnumMap map = new EnumMap<>(ConsentType.class);
                    map.put(ConsentType.AD_USER_DATA, adUserData);
                    consent.applyDmaConsent(new DmaConsent(map, -10, null, null), true);
                } else if (!TextUtils.isEmpty(runtime.currentAppInfo().gmpAppId()) && (dmaSource == 0 || dmaSource == 30)) {
                    MeasurementRuntime.checkActive(consent);
                    consent.applyDmaConsent(new DmaConsent((Boolean) null, -10, (Boolean) null, (String) null), true);
                } else {
                    if (TextUtils.isEmpty(runtime.currentAppInfo().gmpAppId()) && parameters != null) {
                        Bundle zzg = parameters.zzg;
                        if (zzg != null && ConsentState.canOverride(30, dmaSource)) {
                            DmaConsent fromBundle = DmaConsent.fromBundle(30, zzg);
                            Iterator iterator = fromBundle.values.values().iterator();
                            while (iterator.hasNext()) {
                                if (iterator.next() != uninitialized) {
                                    MeasurementRuntime.checkActive(consent);
                                    consent.applyDmaConsent(fromBundle, true);
                                    break;
                                }
                            }
                        }
                    }
                    if (TextUtils.isEmpty(runtime.currentAppInfo().gmpAppId()) && parameters != null) {
                        Bundle zzg = parameters.zzg;
                        // allow_personalized_ads is set from the bundle only when no ad
                        // personalization value is stored yet and the bundle gives a non-null
                        // answer; the property is stamped with the current wall-clock time.
                        if (zzg != null && store.adPersonalization.get() == null) {
                            Boolean allowed = DmaConsent.personalization(zzg);
                            if (allowed != null) {
                                MeasurementRuntime.checkActive(consent);
                                consent.setUserProperty(parameters.zze, "allow_personalized_ads", allowed.toString(), false, System.currentTimeMillis());
                            }
                        }
                    }
                }
                // TCF handling runs when the manifest flag is absent or true; only an explicit
                // false turns it off.
                Boolean tcfEnabled = config.readFlag("google_analytics_tcf_data_enabled");
                if (tcfEnabled == null || tcfEnabled) {
                    MeasurementRuntime.checkReady(log);
                    verbose.write("TCF client enabled.");
                    MeasurementRuntime.checkActive(consent);
                    consent.assertWorkerThread();
                    EventLog ownerLog = consentOwner.log;
                    MeasurementRuntime.checkReady(ownerLog);
                    ownerLog.verbose.write("Register tcfPrefChangeListener.");
                    // The task and the listener are created once per ConsentManager, so a later
                    // run registers the same listener object again on the default preferences.
                    if (consent.prefListener == null) {
                        consent.prefTask = new ConsentTask(consent, consentOwner, 0);
                        consent.prefListener = new TcfListener(consent);
                    }
                    PreferenceStore ownerStore = consentOwner.store;
                    MeasurementRuntime.checkStarted(ownerStore);
                    ownerStore.defaultPrefs().registerOnSharedPreferenceChangeListener(consent.prefListener);
                    MeasurementRuntime.checkActive(consent);
                    consent.refreshTcf();
                }
                // First open time is written only while unset (0), using the runtime start time;
                // for example, a stored 0 with startTime 1000 persists 1000, and any nonzero value
                // is kept.
                LongPref firstOpen = store.firstOpen;
                long firstOpenTime = firstOpen.get();
                long startTime = runtime.startTime;
                if (firstOpenTime == 0L) {
                    MeasurementRuntime.checkReady(log);
                    debug.writeValue(startTime, "Persisting first open");
                    firstOpen.set(startTime);
                }
                MeasurementRuntime.checkActive(consent);
                TriggerState triggerState = consent.triggerState;
                // The cached trigger data is cleared only when triggers are both supported and
                // enabled.
                if (triggerState.isSupported() && triggerState.isEnabled()) {
                    PreferenceStore triggerStore = triggerState.runtime.store;
                    MeasurementRuntime.checkStarted(triggerStore);
                    triggerStore.triggerCache.set(null);
                }
                // When uploading is impossible but measurement is enabled, each missing permission
                // or component is logged before the final disabled message; the case still goes on
                // to the trigger and launched steps below.
                if (!runtime.canUpload()) {
                    if (runtime.isEnabled()) {
                        if (!utils.hasPermission("android.permission.INTERNET")) {
                            MeasurementRuntime.checkReady(log);
                            error.write("App is missing INTERNET permission");
                        }
                        if (!utils.hasPermission("android.permission.ACCESS_NETWORK_STATE")) {
                            MeasurementRuntime.checkReady(log);
                            error.write("App is missing ACCESS_NETWORK_STATE permission");
                        }
                        Context context = runtime.context;
                        // Receiver and service checks are skipped for ephemeral apps or when
                        // config bypasses them.
                        if (!AppKind.of(context).isEphemeral() && !config.bypassChecks()) {
                            if (!Utils.isReceiverEnabled(context)) {
                                MeasurementRuntime.checkReady(log);
                                error.write("AppMeasurementReceiver not registered/enabled");
                            }
                            if (!Utils.isServiceEnabled(context)) {
                                MeasurementRuntime.checkReady(log);
                                error.write("AppMeasurementService not registered/enabled");
                            }
                        }
                        MeasurementRuntime.checkReady(log);
                        error.write("Uploading is not possible. App measurement disabled");
                    }
                } else {
                    boolean empty = TextUtils.isEmpty(runtime.currentAppInfo().gmpAppId());
                    StringPref appInstanceId = store.appInstanceId;
                    // App ids are reconciled only when a GMP app id exists or, with NO_ADMOB_ID
                    // off, an AdMob app id exists.
                    if (!empty || !config.isFeatureEnabled(null, Flags.NO_ADMOB_ID) && !TextUtils.isEmpty(runtime.currentAppInfo().admobAppId())) {
                        Flag noAdmobId = Flags.NO_ADMOB_ID;
                        boolean skipAdmob = config.isFeatureEnabled(null, noAdmobId);
                        boolean changed;
                        // With NO_ADMOB_ID on, a change means the current and stored GMP ids are
                        // both non-empty and differ, and an empty side counts as unchanged;
                        // otherwise Utils compares all four ids, current and stored.
                        if (skipAdmob) {
                            String gmpAppId = runtime.currentAppInfo().gmpAppId();
                            store.assertWorkerThread();
                            String storedId = store.prefs().getString("gmp_app_id", null);
                            boolean empty1 = TextUtils.isEmpty(gmpAppId);
                            boolean empty2 = TextUtils.isEmpty(storedId);
                            if (empty1 || empty2) {
                                changed = false;
                            } else {
                                com.google.android.gms.common.internal.Preconditions.checkNotEmpty(gmpAppId);
                                changed = !gmpAppId.equals(storedId);
                            }
                        } else {
                            String gmpAppId = runtime.currentAppInfo().gmpAppId();
                            store.assertWorkerThread();
                            String storedId = store.prefs().getString("gmp_app_id", null);
                            String admobAppId = runtime.currentAppInfo().admobAppId();
                            store.assertWorkerThread();
                            changed = utils.appIdsChanged(gmpAppId, storedId, admobAppId, store.prefs().getString("admob_app_id", null));
                        }
                        // On a change, all preferences are cleared except measurement_enabled,
                        // which is read first and written back only if it was present; then the
                        // local store is reset, the service link reconnected, first open restamped
                        // and the app instance id dropped.
                        if (changed) {
                            MeasurementRuntime.checkReady(log);
                            info.write("Rechecking which service to use due to a GMP App Id change");
                            store.assertWorkerThread();
                            store.assertWorkerThread();
                            Boolean measurementEnabled;
                            if (store.prefs().contains("measurement_enabled")) {
                                measurementEnabled = store.prefs().getBoolean("measurement_enabled", true);
                            } else {
                                measurementEnabled = null;
                            }
                            SharedPreferences.Editor editor = store.prefs().edit();
                            editor.clear();
                            editor.apply();
                            if (measurementEnabled != null) {
                                store.assertWorkerThread();
                                SharedPreferences.Editor editor2 = store.prefs().edit();
                                editor2.putBoolean("measurement_enabled", measurementEnabled);
                                editor2.apply();
                            }
                            runtime.localStore().reset();
                            runtime.serviceLink.disconnect();
                            runtime.serviceLink.connect();
                            firstOpen.set(startTime);
                            appInstanceId.set(null);
                        }
                        // The current ids are saved on every pass so the next launch compares
                        // against them; the AdMob id is stored as null when NO_ADMOB_ID is on.
                        String gmpAppId = runtime.currentAppInfo().gmpAppId();
                        store.assertWorkerThread();
                        SharedPreferences.Editor editor = store.prefs().edit();
                        editor.putString("gmp_app_id", gmpAppId);
                        editor.apply();
                        if (config.isFeatureEnabled(null, noAdmobId)) {
                            store.assertWorkerThread();
                            SharedPreferences.Editor editor2 = store.prefs().edit();
                            editor2.putString("admob_app_id", null);
                            editor2.apply();
                        } else {
                            String admobAppId = runtime.currentAppInfo().admobAppId();
                            store.assertWorkerThread();
                            SharedPreferences.Editor editor2 = store.prefs().edit();
                            editor2.putString("admob_app_id", admobAppId);
                            editor2.apply();
                        }
                    }
                    // Without analytics storage consent the stored app instance id is cleared
                    // before it is copied into the consent manager.
                    if (!store.consent().isGranted(analytics)) {
                        appInstanceId.set(null);
                    }
                    MeasurementRuntime.checkActive(consent);
                    consent.appInstanceId.set(appInstanceId.get());
                    // If the remote config class cannot be loaded, any stored rollouts are cleared
                    // with a warning; when it loads, nothing happens here.
                    try {
                        utilsOwner.context.getClassLoader().loadClass("com.google.firebase.remoteconfig.FirebaseRemoteConfig");
                    } catch (ClassNotFoundException e) {
                        StringPref rollouts = store.rollouts;
                        if (!TextUtils.isEmpty(rollouts.get())) {
                            MeasurementRuntime.checkReady(log);
                            log.warning.write("Remote config removed with active feature rollouts");
                            rollouts.set(null);
                        }
                    }
                    // Uses the same app id condition as the reconciliation above.
                    if (!TextUtils.isEmpty(runtime.currentAppInfo().gmpAppId()) || !config.isFeatureEnabled(null, Flags.NO_ADMOB_ID) && !TextUtils.isEmpty(runtime.currentAppInfo().admobAppId())) {
                        boolean enabled = runtime.isEnabled();
                        SharedPreferences preferences = store.preferences;
                        // Deferred collection is stored as the inverse of enabled only when no
                        // value has been stored yet and config does not already mark collection
                        // deferred.
                        if ((preferences == null || !preferences.contains("deferred_analytics_collection")) && !config.isDeferredCollection()) {
                            store.setDeferredCollection(!enabled);
                        }
                        if (enabled) {
                            MeasurementRuntime.checkActive(consent);
                            consent.startCollection();
                        }
                        SessionTracker sessionTracker = runtime.sessionTracker;
                        MeasurementRuntime.checkActive(sessionTracker);
                        sessionTracker.timer.reset();
                        // The remote link is queried with a fresh, empty AtomicReference and then
                        // given the pending consent state held in the store.
                        runtime.remoteLink().query(new AtomicReference<>());
                        runtime.remoteLink().applyState(store.pendingConsent.get());
                    }
                }
                zzqr.zzb();
                if (config.isFeatureEnabled(null, Flags.TRIGGER_URIS)) {
                    utils.assertWorkerThread();
                    if (utils.triggerSupport() == 1L) {
                        // BOOT_DELAY is taken as seconds plus up to 5 s of random jitter, measured
                        // from boot, with a 500 ms floor; for example, 30, jitter 2000 and uptime
                        // 10000 give 32000 - 10000 = 22000 ms.
                        long bootDelay = ((Integer) Flags.BOOT_DELAY.get(null)).intValue() * 1000L + new Random().nextInt(5000);
                        long delay = Math.max(500L, bootDelay - SystemClock.elapsedRealtime());
                        // The wait is logged only when it is above the 500 ms floor.
                        if (delay > 500L) {
                            MeasurementRuntime.checkReady(log);
                            debug.writeValue(delay, "Waiting to fetch trigger URIs until some time after boot. Delay in millis");
                        }
                        MeasurementRuntime.checkActive(consent);
                        consent.assertWorkerThread();
                        // The fetch task is created once per ConsentManager and rescheduled with
                        // the new delay on each run.
                        if (consent.triggerFetcher == null) {
                            consent.triggerFetcher = new TriggerFetchTask(consent, consentOwner);
                        }
                        consent.triggerFetcher.schedule(delay);
                    }
                }
                // Marks the launch as done only after every step above has finished without
                // throwing.
                store.launched.set(true);
                return;
            }
            case 6: {
                // The ConsentManager is in extra and the list of TriggerRecord entries in target.
                ConsentManager consent = (ConsentManager) this.extra;
                consent.assertWorkerThread();
                // Works only on API 30 (R) and up; below that the records are dropped and
                // processTriggers is not called.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    PreferenceStore store = ((MeasurementRuntime) consent.owner).store;
                    MeasurementRuntime.checkStarted(store);
                    SparseArray sparseArray = store.triggerTimestamps();
                    for (TriggerRecord uploadTs : (List<TriggerRecord>) this.target) {
                        int id = uploadTs.id;
                        // A record is skipped when its id has a stored timestamp at or after its
                        // own; for example, with 500 stored for id 3, records at 400 or 500 are
                        // skipped and 600 is queued. processTriggers runs once after the loop.
                        if (sparseArray.contains(id) && (Long) sparseArray.get(id) >= uploadTs.timestamp) {
                            continue;
                        }
                        consent.pendingTriggers().add(uploadTs);
                    }
                    consent.processTriggers();
                }
                return;
            }
            case 7: {
                // target is cast to ConsentManager and then used only as a Component to reach its
                // owner.
                Component component = (ConsentManager) this.target;
                SessionTracker sessionTracker = ((MeasurementRuntime) component.owner).sessionTracker;
                MeasurementRuntime.checkActive(sessionTracker);
                MeasurementRuntime trackerOwner = (MeasurementRuntime) sessionTracker.owner;
                PreferenceStore store = trackerOwner.store;
                MeasurementRuntime.checkStarted(store);
                Long sessionId;
                // A session id is returned only with analytics storage consent, a session not
                // expired at the current time and a nonzero stored id; a stored 0 counts as no
                // session.
                if (!store.consent().isGranted(ConsentType.ANALYTICS_STORAGE)) {
                    EventLog log = trackerOwner.log;
                    MeasurementRuntime.checkReady(log);
                    log.notice.write("Analytics storage consent denied; will not get session id");
                    sessionId = null;
                } else {
                    PreferenceStore store2 = trackerOwner.store;
                    MeasurementRuntime.checkStarted(store2);
                    if (!store2.isSessionExpired(System.currentTimeMillis())) {
                        LongPref storedSession = store2.sessionId;
                        if (storedSession.get() != 0L) {
                            sessionId = storedSession.get();
                        } else {
                            sessionId = null;
                        }
                    } else {
                        sessionId = null;
                    }
                }
                MeasurementRuntime owner = (MeasurementRuntime) component.owner;
                zzcy listener = (zzcy) this.extra;
                // A found id goes through Utils; every other path answers the listener with null.
                if (sessionId != null) {
                    Utils utils = owner.utils;
                    MeasurementRuntime.checkStarted(utils);
                    utils.deliverSessionId(listener, sessionId);
                } else {
                    // A RemoteException from the null answer is logged, not thrown.
                    try {
                        listener.zze(null);
                    } catch (RemoteException remoteException) {
                        EventLog log = owner.log;
                        MeasurementRuntime.checkReady(log);
                        log.error.writeValue(remoteException, "getSessionId failed with exception");
                    }
                }
                return;
            }
            case 8: {
                // The reference in extra is the monitor that a waiting thread is expected to hold.
                final AtomicReference reference = (AtomicReference) this.extra;
                // The value is set and notify is called in finally while holding the monitor, so a
                // thread waiting on the same reference is woken even if reading the config throws.
                synchronized (reference) {
                    try {
                        MeasurementRuntime owner = (MeasurementRuntime) ((ConsentManager) this.target).owner;
                        reference.set(owner.config.valueFor(owner.currentAppInfo().packageName(), Flags.CONFIG_VALUE));
                    } finally {
                        reference.notify();
                    }
                }
                return;
            }
            case 9: {
                // Clears the connecting flag under the connection's lock, whether or not the link
                // was already connected.
                final ServiceLinkConnection connection = (ServiceLinkConnection) this.target;
                synchronized (connection) {
                    connection.connecting = false;
                    final ServiceLink link = connection.link;
                    // The service is attached, the connected callback run and pending work flushed
                    // only if the link is not yet connected, so a second delivery is ignored.
                    if (!link.isConnected()) {
                        EventLog log = ((MeasurementRuntime) link.owner).log;
                        MeasurementRuntime.checkReady(log);
                        log.debug.write("Connected to service");
                        RemoteService service = (RemoteService) this.extra;
                        link.assertWorkerThread();
                        // A null service throws here before the link is changed.
                        com.google.android.gms.common.internal.Preconditions.checkNotNull(service);
                        link.service = service;
                        link.onServiceConnected();
                        link.flushPending();
                    }
                }
                return;
            }
            default: {
                // Any kind other than 0 through 9 appends the Runnable in target to the engine's
                // pending list, creating the list on first use, then drains the list on the worker
                // thread.
                Engine engine = (Engine) this.extra;
                engine.verifyInitialized();
                engine.scheduler().assertWorkerThread();
                // The list is created lazily, so a null list means nothing has been queued yet.
                if (engine.pendingTasks == null) {
                    engine.pendingTasks = new ArrayList<>();
                }
                engine.pendingTasks.add((Runnable) this.target);
                engine.drainPending();
                return;
            }
        }
    }
}
