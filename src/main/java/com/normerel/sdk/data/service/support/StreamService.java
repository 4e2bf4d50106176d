/*
 * Runs a foreground service whose notification shows the viewer name and, when SupportHelper
 * enables controls, an expanded panel with draw, file-transfer, pause/resume and end buttons.
 * onCreate builds the notification through resolveNotification, which uses the framework builder
 * with a channel on API 26+ or the compat builder below that, and also registers the button
 * receiver before startForeground is called. Each button fires a broadcast PendingIntent caught by
 * that receiver, which passes the action on in-process through LocalBroadcastManager. The update
 * action is the exception: it rebuilds the panel so the pause button matches the session state.
 * Bound clients reach the instance through the binder, and onDestroy unregisters the receiver.
 */
package com.normerel.sdk.data.service.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normerel.sdk.R;
import com.normerel.sdk.SupportHelper;

/**
 * Foreground service that supports all capturing actions.
 *
 * Once started - creates and builds notification layout that enables user to control video flow.
 *
 * Heavily relies on support module.
 * @see SupportHelper
 */
public class StreamService extends Service {

    /**
     * Derived from the hash of the class's simple name, so it has the same value on every run. The
     * same id goes to startForeground and to notify in updateNotificationPanel, so an update
     * replaces the foreground notification instead of adding a second one.
     */
    private final int SERVICE_ID = StreamService.class.getSimpleName().hashCode();
    /**
     * Channel id used by every builder here and by the channel created in resolveNotification on
     * API 26+; the channel's visible name comes from a string resource instead.
     */
    private final String ANDROID_CHANNEL_ID = "SupportHelper";
    /**
     * Each button action is both the action of a broadcast PendingIntent and an entry in the
     * receiver's IntentFilter and switch. A new button therefore needs its constant added in all
     * three places.
     */
    public static final String PAUSE_ACTION = "action_pause";
    public static final String RESUME_ACTION = "action_play";
    public static final String END_ACTION = "action_end";
    public static final String UPDATE_ACTION = "action_update";
    public static final String BACK_TO_APP_ACTION = "back_to_app";
    public static final String DRAW_ACTION = "action_draw";
    public static final String CAMERA_ACTION = "action_camera";
    public static final String FILE_TRANSFER_ACTION = "action_file_transfer";
    /**
     * The same binder object is returned from every onBind call.
     */
    private final IBinder mBinder = new StreamServiceBinder();
    private BroadcastReceiver notificationCommandReceiver;

    /**
     * Hands the running instance to a bound caller, which can then call public methods such as
     * updateNotificationPanel directly.
     */
    public class StreamServiceBinder extends Binder {
        public StreamService getServiceInstance() {
            return StreamService.this;
        }
    }

    /**
     * Plain notification without buttons, used on API 26+ when controls are off. Tapping it sends
     * BACK_TO_APP_ACTION, which the receiver passes on in-process.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification constructNotification() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(StreamService.this,
                0,
                new Intent(BACK_TO_APP_ACTION),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        String viewerName = SupportHelper.getInstance().getViewerName();
        // The title resource takes the viewer name as its format argument, so it shows the name
        // SupportHelper reports at build time. A later name change appears only after the
        // notification is rebuilt.
        String title = getString(R.string.service_stream_notification_title, viewerName);
        String text = getString(R.string.service_stream_notification_text);

        return new Notification.Builder(StreamService.this, ANDROID_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.animated_wrench)
                .setContentIntent(pendingIntent)
                .build();
    }

    /**
     * Counterpart of constructNotification for versions below API 26, where NotificationCompat
     * ignores the channel id.
     */
    private Notification constructNotificationCompat() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(StreamService.this,
                0,
                new Intent(BACK_TO_APP_ACTION),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        String viewerName = SupportHelper.getInstance().getViewerName();
        String title = getString(R.string.service_stream_notification_title, viewerName);
        String text = getString(R.string.service_stream_notification_text);

        return new NotificationCompat.Builder(StreamService.this, ANDROID_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.animated_wrench)
                .setContentIntent(pendingIntent)
                .build();
    }

    /**
     * Compat control panel: the collapsed view shows only title and text, while the expanded view
     * also gets the buttons wired by setUpNotificationButtons.
     */
    private Notification constructNotificationCompatControlPanel() {

        PendingIntent pendingIntent = PendingIntent.getBroadcast(StreamService.this,
                0,
                new Intent(BACK_TO_APP_ACTION),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(StreamService.this, ANDROID_CHANNEL_ID);

        String viewerName = SupportHelper.getInstance().getViewerName();
        String title = getString(R.string.service_stream_notification_title, viewerName);
        String text = getString(R.string.service_stream_notification_text);

        builder.setSmallIcon(R.drawable.animated_wrench)
                .setContentIntent(pendingIntent);

        RemoteViews smallView = new RemoteViews(getPackageName(), R.layout.notification_custom_small);
        RemoteViews bigView = new RemoteViews(getPackageName(), R.layout.notification_custom);

        smallView.setTextViewText(R.id.title, title);
        smallView.setTextViewText(R.id.text, text);
        bigView.setTextViewText(R.id.title, title);
        bigView.setTextViewText(R.id.text, text);

        setUpNotificationButtons(bigView);

        // DecoratedCustomViewStyle keeps the system header and small icon around the custom
        // layouts.
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(smallView)
                .setCustomBigContentView(bigView);

        return builder.build();
    }

    /**
     * API 26+ control panel with the same layouts and wiring as the compat version, built with the
     * framework Notification.Builder.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification constructNotificationControlPanel() {

        PendingIntent pendingIntent = PendingIntent.getBroadcast(StreamService.this,
                0,
                new Intent(BACK_TO_APP_ACTION),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        Notification.Builder builder = new Notification.Builder(StreamService.this, ANDROID_CHANNEL_ID);

        String viewerName = SupportHelper.getInstance().getViewerName();
        String title = getString(R.string.service_stream_notification_title, viewerName);
        String text = getString(R.string.service_stream_notification_text);

        builder.setSmallIcon(R.drawable.animated_wrench)
                .setContentIntent(pendingIntent);

        RemoteViews smallView = new RemoteViews(getPackageName(), R.layout.notification_custom_small);
        RemoteViews bigView = new RemoteViews(getPackageName(), R.layout.notification_custom);

        smallView.setTextViewText(R.id.title, title);
        smallView.setTextViewText(R.id.text, text);
        bigView.setTextViewText(R.id.title, title);
        bigView.setTextViewText(R.id.text, text);

        setUpNotificationButtons(bigView);

        builder.setStyle(new Notification.DecoratedCustomViewStyle())
                .setCustomContentView(smallView)
                .setCustomBigContentView(bigView);

        return builder.build();
    }


    /**
     * Creates and registers the receiver for the button actions. It is called from
     * resolveNotification, so it runs once per onCreate, and the field it sets is what onDestroy
     * unregisters.
     */
    private void registerReceiver() {

        notificationCommandReceiver  = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                final String action = intent.getAction();
                // Broadcasts without an action are ignored.
                if (action == null) return;

                // Collapses the notification shade so the app is visible after a button press.
                // From API 31 an app targeting API 31 or newer may not send this and gets a
                // SecurityException; an older target may still send it in answer to a tap.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                        || context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.S) {
                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                }

                switch (action) {

                    // This action is handled here rather than passed on: it reposts the panel so
                    // the pause icon and action reflect the current session state.
                    case UPDATE_ACTION:
                        updateNotificationPanel();
                        break;

                    // The other button actions are rebroadcast unchanged through
                    // LocalBroadcastManager, so in-process listeners receive them. An action in
                    // the filter but absent from this switch would reach the receiver and do
                    // nothing.
                    case FILE_TRANSFER_ACTION :
                    case CAMERA_ACTION:
                    case DRAW_ACTION:
                    case PAUSE_ACTION:
                    case RESUME_ACTION:
                    case END_ACTION:
                    case BACK_TO_APP_ACTION:
                        LocalBroadcastManager.getInstance(StreamService.this)
                                .sendBroadcast(new Intent(action));
                        break;
                }
            }
        };

        // Must list the same actions as the switch above; an action left out here never reaches
        // onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction(DRAW_ACTION);
        filter.addAction(PAUSE_ACTION);
        filter.addAction(RESUME_ACTION);
        filter.addAction(END_ACTION);
        filter.addAction(UPDATE_ACTION);
        filter.addAction(CAMERA_ACTION);
        filter.addAction(FILE_TRANSFER_ACTION);
        filter.addAction(BACK_TO_APP_ACTION);

        // Not exported, so other apps cannot deliver these actions to the receiver (the flag
        // exists from API 33; androidx core 1.3.2 has no ContextCompat.registerReceiver for it).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(notificationCommandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(notificationCommandReceiver, filter);
        }
    }

    /**
     * Builds the startup notification and also registers the button receiver. On API 26+ it first
     * creates the channel, because a notification posted to a missing channel is not shown.
     * Creating a channel that already exists only updates its name.
     */
    private Notification resolveNotification() {

        Notification notification;
        // Main differences between Android versions are notification channels and layout.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String channel = getString(R.string.label);
            NotificationChannel chan = new NotificationChannel(ANDROID_CHANNEL_ID, channel,
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            // The controls flag is read once here. A later change only matters to
            // updateNotificationPanel, which reposts the panel while the flag is true and
            // otherwise does nothing.
            if (SupportHelper.getInstance().isNotificationControlsShown()) {
                notification = constructNotificationControlPanel();
            } else {
                notification = constructNotification();
            }

        } else {
            if (SupportHelper.getInstance().isNotificationControlsShown()) {
                notification = constructNotificationCompatControlPanel();
            } else {
                notification = constructNotificationCompat();
            }
        }

        registerReceiver();

        return notification;
    }

    /**
     * Wires the expanded view's buttons. All PendingIntents share request code 101 but have
     * different intent actions, and the system tells PendingIntents apart by their intent, so each
     * button gets its own.
     */
    private void setUpNotificationButtons(RemoteViews bigView) {

        PendingIntent drawPendingIntent = PendingIntent.getBroadcast(StreamService.this,
                101,
                new Intent(DRAW_ACTION),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        bigView.setOnClickPendingIntent(R.id.drawingButton, drawPendingIntent);

        // The camera button is always hidden.
        bigView.setViewVisibility(R.id.cameraButtonGroup, View.GONE);

        // The file-send group is shown only when the feature policy enables file transfer;
        // otherwise it is hidden and gets no click intent.
        if (SupportHelper.getInstance().getFeaturePolicy().featureFileTransferEnabled()) {
            bigView.setViewVisibility(R.id.fileSendButtonGroup, View.VISIBLE);
            PendingIntent fileSendPendingIntent = PendingIntent.getBroadcast(StreamService.this,
                    101,
                    new Intent(FILE_TRANSFER_ACTION),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            bigView.setOnClickPendingIntent(R.id.fileSendButton, fileSendPendingIntent);
        } else {
            bigView.setViewVisibility(R.id.fileSendButtonGroup, View.GONE);
        }

        // The pause button toggles with session state. For example, while paused it shows ic_play
        // and a tap sends RESUME_ACTION. The icon changes back only when the panel is rebuilt, for
        // example by an UPDATE_ACTION broadcast.
        Intent pausePlayIntent = new Intent();
        boolean isSessionPaused;
        // A NullPointerException from the session lookup is treated as not paused, so the button
        // shows ic_pause and sends PAUSE_ACTION.
        try {
             isSessionPaused = SupportHelper.getInstance().isSessionPaused();
        } catch (NullPointerException e) {
            isSessionPaused = false;
        }

        if (isSessionPaused) {
            bigView.setImageViewResource(R.id.pauseButton, R.drawable.ic_play);
            pausePlayIntent.setAction(RESUME_ACTION);
        } else {
            bigView.setImageViewResource(R.id.pauseButton, R.drawable.ic_pause);
            pausePlayIntent.setAction(PAUSE_ACTION);
        }
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(StreamService.this,
                101,
                pausePlayIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        bigView.setOnClickPendingIntent(R.id.pauseButton, pausePendingIntent);

        PendingIntent endPendingIntent = PendingIntent.getBroadcast(StreamService.this,
                101,
                new Intent(END_ACTION),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        bigView.setOnClickPendingIntent(R.id.endSessionButton, endPendingIntent);

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Building the notification also registers the receiver, so button broadcasts are handled
        // from the moment the notification appears.
        Notification notification = resolveNotification();
        startForeground(SERVICE_ID, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null check covers a service destroyed before its receiver was created.
        if (notificationCommandReceiver != null) {
            unregisterReceiver(notificationCommandReceiver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HandlerThread handlerThread = new HandlerThread("StreamService");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        Handler handler = new Handler(looper);
        handler.post(() -> {

        });
        handlerThread.quitSafely();

        // START_NOT_STICKY: if the system kills the service, it is not recreated until it is
        // started again.
        return START_NOT_STICKY;
    }

    /**
     * Rebuilds the control panel and reposts it under SERVICE_ID, replacing the current foreground
     * notification. It does nothing while controls are hidden.
     */
    public void updateNotificationPanel() {
        if (SupportHelper.getInstance().isNotificationControlsShown()) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = constructNotificationControlPanel();
            } else {
                notification = constructNotificationCompatControlPanel();
            }
            notificationManager.notify(SERVICE_ID, notification);
        }
    }
}
