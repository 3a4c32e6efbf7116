package ai.zenvatia.app.player;

import ai.zenvatia.app.R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Foreground service that keeps audio alive in the background for one playback lease at a time.
 * Each started lease gets a runtime generation from the runtime registry; a running lease that ends
 * without being stopped is published there as an unexpected stop.
 */
public class HearitAudioPlaybackService extends Service {
    static final String ACTION_START_BACKGROUND_PLAYBACK =
        "ai.zenvatia.app.player.START_BACKGROUND_PLAYBACK";
    static final String EXTRA_PLAYBACK_LEASE_ID = "ai.zenvatia.app.player.PLAYBACK_LEASE_ID";
    static final String EXTRA_PLAYBACK_RESULT_RECEIVER =
        "ai.zenvatia.app.player.PLAYBACK_RESULT_RECEIVER";
    /** Result codes the module reads: 1 accepted, 3 the exact lease is not running. */
    static final int RESULT_ACCEPTED = 1;
    static final int RESULT_FAILED = 2;
    static final int RESULT_LEASE_NOT_RUNNING = 3;
    private static final String CHANNEL_ID = "background_playback";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Capacity handed to the startup cancellation gate for lease ids that were stopped before
     * their start arrived.
     */
    private static final int CANCELLED_STARTUP_CAPACITY = 64;

    /** Guards the running lease, which the module's stop reads from its own thread. */
    private static final Object LOCK = new Object();
    private static final PlaybackStartupCancellationGate STARTUP_CANCELLATIONS =
        new PlaybackStartupCancellationGate(CANCELLED_STARTUP_CAPACITY);
    /**
     * These three change only under LOCK; generation 0 with a null lease id means no lease is
     * running.
     */
    private static HearitAudioPlaybackService runningService;
    private static String runningLeaseId;
    private static long runningGeneration;
    /** Stops of the running lease, answered once the service has really stopped. */
    private static final List<ResultReceiver> STOP_RECEIVERS = new ArrayList<>();
    /**
     * Tells onDestroy whether the end was asked for; if false, the end is published as an
     * unexpected stop.
     */
    private static boolean stopRequested;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every start goes to the foreground, even one
        // that is refused.
        startForegroundNotification();
        // A missing intent or blank lease id becomes "", which the check below refuses.
        final String leaseId =
            intent == null ? "" : normalizeLeaseId(intent.getStringExtra(EXTRA_PLAYBACK_LEASE_ID));
        final ResultReceiver receiver =
            intent == null ? null : intent.getParcelableExtra(EXTRA_PLAYBACK_RESULT_RECEIVER);
        // Stays 0 unless the start is accepted; 0 is then read below as a refused start.
        long generation = 0L;
        String replacedLeaseId = null;
        long replacedGeneration = 0L;
        final List<ResultReceiver> replacedStops = new ArrayList<>();
        if (intent != null
            && ACTION_START_BACKGROUND_PLAYBACK.equals(intent.getAction())
            && !leaseId.isEmpty()) {
            synchronized (LOCK) {
                // A stop that arrived before this start consumes it, so the lease never runs late.
                if (!STARTUP_CANCELLATIONS.consume(leaseId)) {
                    // Starting the running lease again keeps its generation; another lease ends it,
                    // which answers the stops still waiting for it.
                    if (!leaseId.equals(runningLeaseId)) {
                        replacedLeaseId = runningLeaseId;
                        replacedGeneration = runningGeneration;
                        // The replaced lease no longer runs, so its waiting stops are answered as
                        // done, with its own id and generation.
                        replacedStops.addAll(STOP_RECEIVERS);
                        STOP_RECEIVERS.clear();
                        // Cleared so the new lease's later destroy is not taken as a requested
                        // stop.
                        stopRequested = false;
                        runningLeaseId = leaseId;
                        runningGeneration = PlaybackServiceRuntimeEvents.registry().nextGeneration();
                    }
                    // Points the lease at this instance, so stopLeaseIfRunning stops the service
                    // that now holds it.
                    runningService = this;
                    generation = runningGeneration;
                }
            }
        }
        // Answers are sent after leaving the lock, so no receiver code runs while LOCK is held.
        for (ResultReceiver stop : replacedStops) {
            sendResult(stop, RESULT_ACCEPTED, replacedLeaseId, replacedGeneration);
        }
        if (generation == 0L) {
            sendResult(receiver, RESULT_FAILED, leaseId, 0L);
            // A refused start still went to the foreground, so the service stops unless another
            // lease keeps it running.
            stopIfIdle();
        } else {
            sendResult(receiver, RESULT_ACCEPTED, leaseId, generation);
        }
        return START_NOT_STICKY;
    }

    /**
     * Stops the service only when the exact lease is running and answers 1 once it has stopped;
     * otherwise answers 3 at once and remembers the lease, so a start for it that is still on its
     * way is refused.
     */
    public static void stopLeaseIfRunning(String leaseId, ResultReceiver receiver) {
        final String normalizedLeaseId = normalizeLeaseId(leaseId);
        final HearitAudioPlaybackService service;
        synchronized (LOCK) {
            if (normalizedLeaseId.isEmpty() || !normalizedLeaseId.equals(runningLeaseId)) {
                STARTUP_CANCELLATIONS.remember(normalizedLeaseId);
                service = null;
            } else {
                service = runningService;
                // Set before stopSelf, so onDestroy counts this end as requested rather than
                // unexpected.
                stopRequested = true;
                // A null receiver still stops the lease; it just gets no answer.
                if (receiver != null) STOP_RECEIVERS.add(receiver);
            }
        }
        if (service == null) {
            sendResult(receiver, RESULT_LEASE_NOT_RUNNING, normalizedLeaseId, 0L);
            return;
        }
        // Stopped outside the lock; onDestroy takes LOCK itself to clear the lease.
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
        service.stopSelf();
    }

    @Override
    public void onDestroy() {
        String endedLeaseId = null;
        long endedGeneration = 0L;
        boolean requested = false;
        final List<ResultReceiver> stopReceivers = new ArrayList<>();
        synchronized (LOCK) {
            // Only the instance that holds the lease clears it; destroying any other instance
            // leaves the running lease alone.
            if (runningService == this) {
                requested = stopRequested;
                stopRequested = false;
                endedLeaseId = runningLeaseId;
                endedGeneration = runningGeneration;
                stopReceivers.addAll(STOP_RECEIVERS);
                STOP_RECEIVERS.clear();
                runningService = null;
                runningLeaseId = null;
                runningGeneration = 0L;
            }
        }
        if (endedLeaseId != null && !requested) {
            // Nobody asked this lease to stop.
            PlaybackServiceRuntimeEvents.registry()
                .publishUnexpectedStop(endedLeaseId, endedGeneration);
        }
        // Waiting stops get 1 with the ended lease's id and generation, after the unexpected-stop
        // check.
        for (ResultReceiver receiver : stopReceivers) {
            sendResult(receiver, RESULT_ACCEPTED, endedLeaseId, endedGeneration);
        }
        super.onDestroy();
    }

    private void stopIfIdle() {
        synchronized (LOCK) {
            // A start has since made this service hold a lease, so the refused start must not stop
            // it.
            if (runningService == this) return;
        }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void startForegroundNotification() {
        // Channels exist only from API 26; this runs on every start, and creating a channel with
        // an existing id updates it rather than adding another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.background_playback_channel_name),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription(getString(R.string.background_playback_channel_description));
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.background_playback_notification_text))
            .setOngoing(true)
            .build();
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        );
    }

    private static void sendResult(
        ResultReceiver receiver,
        int resultCode,
        String leaseId,
        long generation
    ) {
        if (receiver == null) return;
        Bundle result = new Bundle();
        result.putString("playbackLeaseId", leaseId);
        // Left out when 0, so a refused or not-running answer carries no generation at all.
        if (generation > 0L) {
            result.putLong("playbackRuntimeGeneration", generation);
        }
        receiver.send(resultCode, result);
    }

    private static String normalizeLeaseId(String leaseId) {
        // Trimmed so " a " and "a" name the same lease; null becomes "", which is never a running
        // lease.
        return leaseId == null ? "" : leaseId.trim();
    }
}
