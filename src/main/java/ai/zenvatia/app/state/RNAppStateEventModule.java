/*
 * Lets JavaScript start or stop the playback foreground service under a lease id, and returns a
 * promise for each command. setBackgroundRunning records the command with the command coordinator,
 * stores its promise, posts a timeout and dispatches to the service, all under playbackLeaseLock.
 * Whichever of the receipt or the timeout runs first on the main-thread handler removes the
 * pending entry and settles the promise; the other finds nothing and returns. Failed or timed-out
 * starts, and receipts the coordinator flags, lead to bounded cleanup attempts that stop the
 * lease, retry, and report the outcome to PlaybackServiceRuntimeEvents. Service stops reported by
 * those runtime events are emitted to JavaScript as an interruption event, and invalidate rejects
 * every promise still pending.
 */
package ai.zenvatia.app.state;

import ai.zenvatia.app.player.HearitAudioPlaybackService;
import ai.zenvatia.app.player.PlaybackServiceRuntimeEvents;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RNAppStateEventModule extends ReactContextBaseJavaModule {

    /**
     * Returned by getName, so this is the module name JavaScript uses to look the module up.
     */
    private final String Name = "RNAppStateEvent";
    private static final String TAG = "RNAppStateEvent";
    /**
     * Event name used by emitPlaybackServiceInterruption for every interruption sent to
     * JavaScript.
     */
    public static final String PLAYBACK_SERVICE_INTERRUPTED_EVENT =
        "hearit-playback-service-interrupted";

    private final ReactApplicationContext reactApplicationContext;
    /** Serializes every command state and pending-promise transition across threads. */
    private final Object playbackLeaseLock = new Object();
    /** Main-thread handler that delivers service results and timeouts. */
    private final Handler playbackCommandHandler =
        new Handler(Looper.getMainLooper());
    /**
     * Every read or change of this coordinator in this class happens inside synchronized
     * (playbackLeaseLock).
     */
    private final PlaybackServiceCommandCoordinator playbackCommands =
        new PlaybackServiceCommandCoordinator();
    /** Unsubscribes from playback service runtime stop events. */
    private Runnable unsubscribePlaybackServiceRuntime;
    /** Tracks the bounded cleanup attempts for playback leases. */
    private final PlaybackServiceCleanupCoordinator playbackCleanups =
        new PlaybackServiceCleanupCoordinator(PLAYBACK_CLEANUP_MAX_ATTEMPTS);
    /**
     * Passed to the cleanup coordinator as its attempt cap. Because it is a compile-time constant,
     * its value is already available to the instance field initializer above, which appears
     * earlier in the class.
     */
    private static final int PLAYBACK_CLEANUP_MAX_ATTEMPTS = 2;
    /**
     * Each cleanup attempt waits 2 seconds for a reply, which is less than the 5 seconds a command
     * waits.
     */
    private static final long PLAYBACK_CLEANUP_TIMEOUT_MILLIS = 2_000L;

    /**
     * Keeps a command's promise together with its own timeout runnable. Whichever path removes the
     * entry can then cancel exactly that runnable with removeCallbacks and settle the promise
     * once.
     */
    private static final class PendingPlaybackCommand {
        private final Promise promise;
        private final Runnable timeout;

        private PendingPlaybackCommand(
            final Promise promise,
            final Runnable timeout
        ) {
            this.promise = promise;
            this.timeout = timeout;
        }
    }

    /** Pending command promises and cleanup timeouts, keyed by their ids. */
    private final Map<Long, PendingPlaybackCommand> pendingPlaybackCommands =
        new HashMap<>();
    /**
     * Holds the timeout runnable of each in-flight cleanup attempt, keyed by attempt id, so a
     * reply or a lease confirmation can cancel it.
     */
    private final Map<Long, Runnable> pendingPlaybackCleanupTimeouts =
        new HashMap<>();
    /** Bounds how long a command promise waits for a service receipt. */
    private static final long PLAYBACK_COMMAND_TIMEOUT_MILLIS = 5_000L;

    public RNAppStateEventModule(final ReactApplicationContext reactContext) {
        reactApplicationContext = reactContext;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Subscribes at most once, and never after invalidate. Each stop event is posted to the
        // main-thread handler, so it is handled on the same thread that delivers receipts and
        // timeouts.
        synchronized (playbackLeaseLock) {
            if (!playbackCommands.isInvalidated()
                && unsubscribePlaybackServiceRuntime == null) {
                unsubscribePlaybackServiceRuntime =
                    PlaybackServiceRuntimeEvents.subscribe(
                        (leaseId, runtimeGeneration, cleanupRevision, cleanupResolved) ->
                            playbackCommandHandler.post(() ->
                                handleUnexpectedPlaybackServiceStop(
                                    leaseId,
                                    runtimeGeneration,
                                    cleanupRevision,
                                    cleanupResolved
                                )
                            )
                    );
            }
        }
    }

    @NonNull
    @Override
    public String getName() {
        return Name;
    }

    /**
     * Does no native bookkeeping; it exists so that JavaScript event-emitter subscription calls
     * have a method to reach.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }

    @ReactMethod
    public void openSetting(Promise promise) {
        // With no current activity the promise resolves false. Otherwise the Bluetooth settings
        // screen is started and the promise resolves true.
        Activity activity = reactApplicationContext.getCurrentActivity();
        if (activity == null) {
            promise.resolve(false);
        } else {
            Intent dialogIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);

            activity.startActivity(dialogIntent);

            promise.resolve(true);
        }
    }

    /** Starts or stops the playback foreground service for a lease. */
    @ReactMethod
    public void setBackgroundRunning(
        final String name,
        final Integer action,
        final String leaseId,
        final Promise promise
    ) {
        if (!"player".equals(name)) {
            // Callers other than the player are resolved without touching
            // the playback service.
            promise.resolve(true);
            return;
        }
        // A null lease becomes an empty string and whitespace is trimmed, so "  " also counts as
        // missing. Only action 1 means start; null, 0 or any other value is treated as a stop.
        final String resolvedLeaseId = leaseId == null ? "" : leaseId.trim();
        final boolean intendedStart = action != null && action == 1;
        if (resolvedLeaseId.isEmpty()) {
            if (intendedStart) {
                rejectPlaybackPromise(
                    promise,
                    "background_playback_lease_required",
                    "A playback foreground-service lease is required."
                );
            } else {
                // A stop without a lease resolves as not accepted.
                settlePlaybackPromise(promise, false);
            }
            return;
        }

        PlaybackServiceCommandCoordinator.Command command;
        RuntimeException dispatchFailure = null;
        boolean invalidated;
        // The command is begun, its pending entry stored, its timeout posted and the service
        // called, all while holding the lock. A receipt or timeout delivered at once therefore
        // blocks on the lock until the entry exists.
        synchronized (playbackLeaseLock) {
            invalidated = playbackCommands.isInvalidated();
            if (!invalidated) {
                command = playbackCommands.begin(
                    intendedStart
                        ? PlaybackServiceCommandCoordinator.Action.START
                        : PlaybackServiceCommandCoordinator.Action.STOP,
                    resolvedLeaseId
                );
                final Runnable timeout = () ->
                    handlePlaybackCommandTimeout(command.id());
                final PendingPlaybackCommand pending =
                    new PendingPlaybackCommand(promise, timeout);
                // Registered before dispatch, so a receipt sent synchronously by the service still
                // finds its promise.
                pendingPlaybackCommands.put(command.id(), pending);
                final ResultReceiver receiver =
                    playbackResultReceiver(command.id());
                playbackCommandHandler.postDelayed(
                    timeout,
                    PLAYBACK_COMMAND_TIMEOUT_MILLIS
                );
                try {
                    dispatchPlaybackService(
                        intendedStart
                            ? "ai.zenvatia.app.player.START_BACKGROUND_PLAYBACK"
                            : "ai.zenvatia.app.player.STOP_BACKGROUND_PLAYBACK",
                        resolvedLeaseId,
                        receiver
                    );
                } catch (final RuntimeException error) {
                    // Forget the undispatched command. If it was already
                    // claimed elsewhere, leave its settlement to that path.
                    final PendingPlaybackCommand current =
                        pendingPlaybackCommands.remove(command.id());
                    final PlaybackServiceCommandCoordinator.Command discarded =
                        playbackCommands.discardUndispatched(command.id());
                    // Comparing by identity checks that this call still owned both the pending
                    // entry and the command. Only then is the timeout cancelled and the exception
                    // reported as a dispatch failure.
                    if (current == pending && discarded == command) {
                        playbackCommandHandler.removeCallbacks(timeout);
                        dispatchFailure = error;
                    }
                }
            }
        }
        // The coordinator was invalidated, so no command was begun and nothing is pending; the
        // promise is simply rejected.
        if (invalidated) {
            rejectPlaybackPromise(
                promise,
                "background_playback_runtime_invalidated",
                "The playback runtime is no longer available."
            );
            return;
        }
        // When dispatch succeeds, neither branch runs. The promise stays in
        // pendingPlaybackCommands until a receipt, a timeout or invalidate settles it. Only a
        // failed start requests cleanup for the lease; a failed stop is only rejected.
        if (dispatchFailure != null) {
            if (intendedStart) {
                requestPlaybackServiceCleanup(resolvedLeaseId);
            }
            rejectPlaybackPromise(
                promise,
                "background_playback_service_failed",
                "Unable to dispatch the playback foreground-service command.",
                dispatchFailure
            );
            return;
        }
    }

    @Override
    public void invalidate() {
        final Runnable unsubscribe;
        final List<String> cleanupLeaseIds;
        final PendingPlaybackCommand[] pending;
        // The state is taken out and cleared under the lock, and the callbacks run after the lock
        // is released. Once the coordinator reports it is invalidated, any later call returns at
        // the top without doing anything.
        synchronized (playbackLeaseLock) {
            if (playbackCommands.isInvalidated()) {
                return;
            }
            unsubscribe = unsubscribePlaybackServiceRuntime;
            unsubscribePlaybackServiceRuntime = null;
            cleanupLeaseIds = playbackCommands.invalidate();
            pending = pendingPlaybackCommands.values().toArray(
                new PendingPlaybackCommand[0]
            );
            pendingPlaybackCommands.clear();
        }
        // Unsubscribing first means no further stop events are posted for this module.
        if (unsubscribe != null) {
            unsubscribe.run();
        }
        // The map is already cleared, so a timeout that fired would find nothing; removing the
        // runnables keeps them from running at all.
        for (final PendingPlaybackCommand candidate : pending) {
            playbackCommandHandler.removeCallbacks(candidate.timeout);
        }
        // Each lease id that the coordinator's invalidate returns gets its own cleanup request
        // before the promises are rejected.
        for (final String leaseId : cleanupLeaseIds) {
            requestPlaybackServiceCleanup(leaseId);
        }
        for (final PendingPlaybackCommand candidate : pending) {
            rejectPlaybackPromise(
                candidate.promise,
                "background_playback_runtime_invalidated",
                "The playback runtime is no longer available."
            );
        }
        super.invalidate();
    }

    /**
     * Runs on the main-thread handler through playbackResultReceiver. A result code of 1 is passed
     * as the first flag and a code of 3 as the second, so any other code passes false for both.
     */
    private void handlePlaybackCommandResult(
        final long commandId,
        final int resultCode,
        final String leaseId,
        final long runtimeGeneration
    ) {
        final PendingPlaybackCommand pending;
        final PlaybackServiceCommandCoordinator.Completion completion;
        synchronized (playbackLeaseLock) {
            pending = pendingPlaybackCommands.remove(commandId);
            completion = playbackCommands.completeReceipt(
                commandId,
                resultCode == 1,
                resultCode == 3,
                leaseId,
                runtimeGeneration
            );
            if (pending != null) {
                playbackCommandHandler.removeCallbacks(pending.timeout);
            }
        }
        // When the coordinator returns no completion, a still-pending promise resolves false and
        // no cleanup is started or confirmed.
        if (completion == null) {
            if (pending != null) {
                settlePlaybackPromise(pending.promise, false);
            }
            return;
        }
        if (pending != null) {
            settlePlaybackPromise(pending.promise, completion.accepted());
        }
        // Both cleanup branches can run for one receipt. The lease is confirmed first, which
        // cancels its in-flight cleanup timeouts, and then a new cleanup may be requested.
        if (completion.exactLeaseResolved()) {
            confirmPlaybackServiceCleanup(completion.command().leaseId());
        }
        if (completion.cleanupRequired()) {
            requestPlaybackServiceCleanup(completion.command().leaseId());
        }
    }

    /**
     * Runs on the main-thread handler after a runtime stop event is posted from initialize.
     */
    private void handleUnexpectedPlaybackServiceStop(
        final String leaseId,
        final long runtimeGeneration,
        final long cleanupRevision,
        final boolean cleanupResolved
    ) {
        synchronized (playbackLeaseLock) {
            if (playbackCommands.isInvalidated()) {
                // Stop events after invalidation are ignored.
                return;
            }
        }
        // Generation 0 bypasses the coordinator and is emitted with the event's own cleanup
        // revision and resolved flag.
        if (isCleanupFailureRuntimeGeneration(runtimeGeneration)) {
            emitPlaybackServiceInterruption(
                leaseId,
                runtimeGeneration,
                cleanupRevision,
                cleanupResolved
            );
            return;
        }
        synchronized (playbackLeaseLock) {
            // For any other generation, the coordinator decides whether the stop matters. When it
            // does, the event is emitted with revision 0, which leaves out both cleanup fields.
            // For example, lease "a" with generation 7 yields the body {leaseId: "a",
            // runtimeGeneration: 7}.
            if (!playbackCommands.unexpectedStop(
                leaseId,
                runtimeGeneration
            )) {
                return;
            }
        }
        emitPlaybackServiceInterruption(
            leaseId,
            runtimeGeneration,
            0L,
            false
        );
    }

    private void emitPlaybackServiceInterruption(
        final String leaseId,
        final long runtimeGeneration,
        final long cleanupRevision,
        final boolean cleanupResolved
    ) {
        // Skip emitting once invalidated or without an active React instance.
        final boolean invalidated;
        // The lock is held only to read the invalidated flag; the JavaScript emit happens outside
        // it.
        synchronized (playbackLeaseLock) {
            invalidated = playbackCommands.isInvalidated();
        }
        if (!shouldEmitPlaybackServiceInterruption(
            invalidated,
            reactApplicationContext.hasActiveReactInstance()
        )) return;
        try {
            final WritableMap body = Arguments.createMap();
            body.putString("leaseId", leaseId);
            // React Native maps carry numbers as doubles, so the long values are sent with
            // putDouble. Values above 2^53 would lose precision.
            body.putDouble("runtimeGeneration", runtimeGeneration);
            if (cleanupRevision > 0L) {
                body.putDouble("cleanupRevision", cleanupRevision);
                body.putBoolean("cleanupResolved", cleanupResolved);
            }
            reactApplicationContext.getJSModule(
                DeviceEventManagerModule.RCTDeviceEventEmitter.class
            ).emit(PLAYBACK_SERVICE_INTERRUPTED_EVENT, body);
        } catch (final RuntimeException error) {
            // If the React instance went away during the emit, the failure is expected and is not
            // logged.
            if (!reactApplicationContext.hasActiveReactInstance()) return;
            Log.e(
                TAG,
                "Unable to emit playback service interruption.",
                error
            );
        }
    }

    /**
     * Posted PLAYBACK_COMMAND_TIMEOUT_MILLIS after dispatch. It acts only if both the pending
     * entry and the coordinator's command are still present; otherwise a receipt, a dispatch
     * failure or invalidate has already handled the command.
     */
    private void handlePlaybackCommandTimeout(final long commandId) {
        final PendingPlaybackCommand pending;
        final PlaybackServiceCommandCoordinator.Command command;
        synchronized (playbackLeaseLock) {
            pending = pendingPlaybackCommands.remove(commandId);
            command = playbackCommands.timeout(commandId);
            if (pending == null || command == null) {
                return;
            }
        }
        if (command.action()
            == PlaybackServiceCommandCoordinator.Action.START) {
            // A timed-out start may still have started the service.
            requestPlaybackServiceCleanup(command.leaseId());
        }
        rejectPlaybackPromise(
            pending.promise,
            "background_playback_service_timeout",
            "The playback foreground-service command timed out."
        );
    }

    /**
     * The receiver runs its callback on playbackCommandHandler, the main thread. A missing bundle
     * or key gives an empty lease id and generation 0, and those values are passed on to the
     * coordinator unchanged.
     */
    private ResultReceiver playbackResultReceiver(final long commandId) {
        return new ResultReceiver(playbackCommandHandler) {
            @Override
            protected void onReceiveResult(
                final int resultCode,
                final Bundle resultData
            ) {
                final String leaseId =
                    resultData == null
                        ? "" : resultData.getString(
                            "playbackLeaseId",
                            ""
                        );
                final long runtimeGeneration =
                    resultData == null
                        ? 0L : resultData.getLong(
                            "playbackRuntimeGeneration",
                            0L
                        );
                handlePlaybackCommandResult(
                    commandId,
                    resultCode,
                    leaseId,
                    runtimeGeneration
                );
            }
        };
    }

    @ReactMethod
    public void getUnresolvedPlaybackServiceLeases(
        final Promise promise
    ) {
        try {
            final WritableArray leaseIds = Arguments.createArray();
            // Copies each lease id from the runtime snapshot into a JavaScript array; an empty
            // snapshot resolves an empty array.
            for (final String leaseId : PlaybackServiceRuntimeEvents.snapshot()) {
                leaseIds.pushString(leaseId);
            }
            promise.resolve(leaseIds);
        } catch (final RuntimeException error) {
            rejectPlaybackPromise(
                promise,
                "background_playback_snapshot_failed",
                "Unable to read unresolved playback service cleanup.",
                error
            );
        }
    }

    @ReactMethod
    public void getPlaybackServiceCleanupSnapshot(
        final Promise promise
    ) {
        try {
            final PlaybackServiceRuntimeEvents.CleanupSnapshot snapshot =
                PlaybackServiceRuntimeEvents.cleanupSnapshot();
            final WritableMap body = Arguments.createMap();
            final WritableArray leaseIds = Arguments.createArray();
            for (final String leaseId : snapshot.leaseIds()) {
                leaseIds.pushString(leaseId);
            }
            // The revision is sent as a double, like the other long values this module passes to
            // JavaScript.
            body.putDouble("revision", snapshot.revision());
            body.putArray("leaseIds", leaseIds);
            promise.resolve(body);
        } catch (final RuntimeException error) {
            rejectPlaybackPromise(
                promise,
                "background_playback_snapshot_failed",
                "Unable to read the playback service cleanup snapshot.",
                error
            );
        }
    }

    private void dispatchPlaybackService(
        final String action,
        final String leaseId,
        final ResultReceiver receiver
    ) {
        // A stop is not sent as an intent; it calls the service's static stopLeaseIfRunning with
        // the lease id and the receiver. Every other action builds an intent that carries both as
        // extras.
        if ("ai.zenvatia.app.player.STOP_BACKGROUND_PLAYBACK".equals(action)) {
            HearitAudioPlaybackService.stopLeaseIfRunning(
                leaseId,
                receiver
            );
            return;
        }

        final Intent serviceIntent = new Intent(
            reactApplicationContext,
            HearitAudioPlaybackService.class
        );
        serviceIntent.setAction(action);
        serviceIntent.putExtra(
            "ai.zenvatia.app.player.PLAYBACK_LEASE_ID",
            leaseId
        );
        serviceIntent.putExtra(
            "ai.zenvatia.app.player.PLAYBACK_RESULT_RECEIVER",
            receiver
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later require the foreground-service start form.
            ContextCompat.startForegroundService(
                reactApplicationContext,
                serviceIntent
            );
        } else {
            reactApplicationContext.startService(serviceIntent);
        }
    }

    private void requestPlaybackServiceCleanup(final String leaseId) {
        final PlaybackServiceCleanupCoordinator.Attempt attempt;
        synchronized (playbackLeaseLock) {
            attempt = playbackCleanups.request(leaseId);
        }
        // A null attempt from the coordinator means there is nothing to dispatch for this request.
        if (attempt != null) {
            dispatchPlaybackServiceCleanup(attempt);
        }
    }

    private void dispatchPlaybackServiceCleanup(
        final PlaybackServiceCleanupCoordinator.Attempt attempt
    ) {
        final Runnable timeout = () ->
            handlePlaybackServiceCleanupTimeout(attempt.id());
        // The timeout is registered before the stop call, so a reply delivered at once finds and
        // cancels it.
        synchronized (playbackLeaseLock) {
            pendingPlaybackCleanupTimeouts.put(attempt.id(), timeout);
            playbackCommandHandler.postDelayed(
                timeout,
                PLAYBACK_CLEANUP_TIMEOUT_MILLIS
            );
        }
        try {
            HearitAudioPlaybackService.stopLeaseIfRunning(
                attempt.leaseId(),
                playbackCleanupResultReceiver(attempt.id())
            );
        } catch (final RuntimeException error) {
            Log.e(
                TAG,
                "Unable to dispatch playback service cleanup.",
                error
            );
            // A synchronous failure is fed in as a failed result with an empty lease id. It then
            // goes through the same complete-and-retry path as a reply from the service.
            handlePlaybackServiceCleanupResult(
                attempt.id(),
                false,
                ""
            );
        }
    }

    private ResultReceiver playbackCleanupResultReceiver(
        final long attemptId
    ) {
        return new ResultReceiver(playbackCommandHandler) {
            @Override
            protected void onReceiveResult(
                final int resultCode,
                final Bundle resultData
            ) {
                final String leaseId = resultData == null
                    ? ""
                    : resultData.getString(
                        "playbackLeaseId",
                        ""
                    );
                // For cleanup, result codes 1 and 3 both count as success. For commands, only code
                // 1 sets the first receipt flag.
                final boolean succeeded =
                    resultCode == 1
                        || resultCode == 3;
                handlePlaybackServiceCleanupResult(
                    attemptId,
                    succeeded,
                    leaseId
                );
            }
        };
    }

    private void handlePlaybackServiceCleanupResult(
        final long attemptId,
        final boolean succeeded,
        final String leaseId
    ) {
        final PlaybackServiceCleanupCoordinator.Outcome outcome;
        synchronized (playbackLeaseLock) {
            // First cancels this attempt's own timeout. Then, under the same lock, it cancels
            // every attempt the outcome lists, and finally settles the outcome outside the lock.
            final Runnable timeout = pendingPlaybackCleanupTimeouts.remove(
                attemptId
            );
            if (timeout != null) {
                playbackCommandHandler.removeCallbacks(timeout);
            }
            outcome = playbackCleanups.complete(
                attemptId,
                succeeded,
                leaseId
            );
            cancelPlaybackCleanupTimeouts(outcome);
        }
        settlePlaybackServiceCleanup(outcome);
    }

    private void handlePlaybackServiceCleanupTimeout(
        final long attemptId
    ) {
        final PlaybackServiceCleanupCoordinator.Outcome outcome;
        synchronized (playbackLeaseLock) {
            // The timed-out attempt's runnable has already run, so it is only removed from the
            // map, not cancelled.
            pendingPlaybackCleanupTimeouts.remove(attemptId);
            outcome = playbackCleanups.timeout(attemptId);
            cancelPlaybackCleanupTimeouts(outcome);
        }
        settlePlaybackServiceCleanup(outcome);
    }

    private void settlePlaybackServiceCleanup(
        final PlaybackServiceCleanupCoordinator.Outcome outcome
    ) {
        // A null outcome does nothing. APPLIED confirms that the lease's cleanup is resolved.
        // RETRY with a next attempt dispatches that attempt. Any other result is logged and the
        // lease is marked as exhausted.
        if (outcome == null
            || outcome.status()
                == PlaybackServiceCleanupCoordinator.Status.APPLIED) {
            if (outcome != null) {
                PlaybackServiceRuntimeEvents.confirmCleanupResolved(
                    outcome.leaseId()
                );
            }
            return;
        }
        final PlaybackServiceCleanupCoordinator.Attempt attempt =
            outcome.nextAttempt();
        if (outcome.status()
                == PlaybackServiceCleanupCoordinator.Status.RETRY
            && attempt != null) {
            dispatchPlaybackServiceCleanup(attempt);
            return;
        }
        Log.e(
            TAG,
            "Playback service cleanup exhausted its bounded retry."
        );
        PlaybackServiceRuntimeEvents.markCleanupExhausted(
            outcome.leaseId()
        );
    }

    /**
     * Called when a command receipt resolves the lease exactly. The coordinator returns that
     * lease's attempt ids, and their timeouts are cancelled so they cannot later report failure.
     */
    private void confirmPlaybackServiceCleanup(final String leaseId) {
        synchronized (playbackLeaseLock) {
            for (final long attemptId :
                playbackCleanups.resolveLease(leaseId)) {
                final Runnable timeout =
                    pendingPlaybackCleanupTimeouts.remove(attemptId);
                if (timeout != null) {
                    playbackCommandHandler.removeCallbacks(timeout);
                }
            }
        }
        PlaybackServiceRuntimeEvents.confirmCleanupResolved(leaseId);
    }

    /**
     * Must be called while holding playbackLeaseLock, as both of its callers do.
     */
    private void cancelPlaybackCleanupTimeouts(
        final PlaybackServiceCleanupCoordinator.Outcome outcome
    ) {
        if (outcome == null) return;
        for (final long attemptId : outcome.cancelledAttemptIds()) {
            final Runnable timeout =
                pendingPlaybackCleanupTimeouts.remove(attemptId);
            if (timeout != null) {
                playbackCommandHandler.removeCallbacks(timeout);
            }
        }
    }

    /**
     * Exceptions thrown while delivering the result are only logged, so the caller's remaining
     * steps, such as cleanup requests, still run.
     */
    static void settlePlaybackPromise(
        final Promise promise,
        final boolean accepted
    ) {
        try {
            promise.resolve(accepted);
        } catch (final RuntimeException error) {
            safePlaybackLog(
                "Unable to deliver playback service command receipt.",
                error
            );
        }
    }

    static void rejectPlaybackPromise(
        final Promise promise,
        final String code,
        final String message
    ) {
        try {
            promise.reject(code, message);
        } catch (final RuntimeException error) {
            safePlaybackLog(
                "Unable to deliver playback service command failure.",
                error
            );
        }
    }

    static void rejectPlaybackPromise(
        final Promise promise,
        final String code,
        final String message,
        final RuntimeException cause
    ) {
        try {
            promise.reject(code, message, cause);
        } catch (final RuntimeException error) {
            safePlaybackLog(
                "Unable to deliver playback service command failure.",
                error
            );
        }
    }

    /**
     * Any exception from logging itself is swallowed.
     */
    private static void safePlaybackLog(
        final String message,
        final RuntimeException error
    ) {
        try {
            Log.w(TAG, message, error);
        } catch (final RuntimeException ignored) {
            // Logging must never reintroduce the command failure being handled.
        }
    }

    /**
     * Generation 0 sends a stop event straight to emission without the coordinator. It is also the
     * value a receipt carries when its bundle has no generation.
     */
    static boolean isCleanupFailureRuntimeGeneration(
        final long runtimeGeneration
    ) {
        return runtimeGeneration == 0L;
    }

    /**
     * Returns whether a native interruption may still reach a running JS
     * runtime.
     */
    static boolean shouldEmitPlaybackServiceInterruption(
        final boolean invalidated,
        final boolean hasActiveReactInstance
    ) {
        return !invalidated && hasActiveReactInstance;
    }
}
