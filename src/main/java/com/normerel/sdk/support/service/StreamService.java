/*
 * Runs the screen-share session as a foreground service with an ongoing notification that shows
 * the viewer's name and, when notification controls are enabled, buttons for draw, camera, file
 * transfer, pause or resume, and end. onCreate builds the notification through
 * resolveNotification, which also creates the channel on API 26+ and registers a
 * NotificationCommandReceiver for the action strings, then goes foreground under SERVICE_ID. The
 * buttons and the notification body fire broadcasts with those actions, and
 * updateNotificationPanel reposts a freshly built panel under the same id. onStartCommand starts
 * or reconnects the session on a short-lived background thread, and onDestroy unregisters the
 * receiver and unbinds the plugin.
 */
package com.normerel.sdk.support.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.normerel.sdk.R;
import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.plugin.PluginClient;
import com.normerel.sdk.support.SupportHelperInternal;
import com.normerel.sdk.util.SharedPrefData;

public class StreamService extends Service {

    /**
     * Comes from String.hashCode of the class name, so it is the same on every run;
     * startForeground and updateNotificationPanel both use it, so each update replaces the
     * foreground notification instead of adding a second one.
     */
    final private int SERVICE_ID = StreamService.class.getSimpleName().hashCode();
    /**
     * Every builder posts to this channel, which resolveNotification creates on API 26 and later;
     * below that level the support builder ignores it.
     */
    final private String ANDROID_CHANNEL_ID = "SupportHelper";

    /**
     * These strings are both the PendingIntent actions and the receiver's filter, and must match
     * the cases in NotificationCommandReceiver.onReceive for a button to have any effect.
     */
    public static final String PAUSE_ACTION = "action_pause";
    public static final String RESUME_ACTION = "action_play";
    public static final String END_ACTION = "action_end";
    public static final String CAMERA_ACTION = "action_camera";
    public static final String DRAW_ACTION = "action_draw";
    public static final String UPDATE_ACTION = "action_update";
    public static final String BACK_TO_APP_ACTION = "back_to_app";
    public static final String FILE_TRANSFER_ACTION = "action_file_transfer";

    /**
     * Set by registerReceiver and unregistered in onDestroy; stays null if resolveNotification
     * never ran.
     */
    private BroadcastReceiver mNotificationCommandReceiver;

    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification constructNotification() {
        Notification notification;
        // Tapping the notification body broadcasts BACK_TO_APP_ACTION to the registered receiver
        // instead of opening an activity.
        Intent notificationIntent = new Intent(BACK_TO_APP_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                0, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        String name = SupportHelper.getInstance().getViewerName();
        notification = new Notification.Builder(this, ANDROID_CHANNEL_ID)
                .setContentTitle(getString(R.string.viewing_screen, name))
                .setContentText(getString(R.string.session))
                .setSmallIcon(R.drawable.animated_wrench)
                .setContentIntent(pendingIntent)
                .build();

        return notification;
    }

    /**
     * Same content as constructNotification through the support builder, used below API 26 where
     * Notification.Builder with a channel id is unavailable.
     */
    private Notification constructNotificationCompat() {
        Notification notification;
        Intent notificationIntent = new Intent(BACK_TO_APP_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                0, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        String name = SupportHelper.getInstance().getViewerName();
        notification = new NotificationCompat.Builder(this, ANDROID_CHANNEL_ID)
                .setContentTitle(getString(R.string.viewing_screen, name))
                .setContentText(getString(R.string.session))
                .setSmallIcon(R.drawable.animated_wrench)
                .setContentIntent(pendingIntent)
                .build();

        return notification;
    }

    private Notification constructNotificationCompatControlPanel() {
        Notification notification;
        Intent notificationIntent = new Intent(BACK_TO_APP_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                0, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        String name = SupportHelper.getInstance().getViewerName();
        String title = getString(R.string.viewing_screen, name);
        String content = getString(R.string.session);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, ANDROID_CHANNEL_ID)
                        .setSmallIcon(R.drawable.animated_wrench)
                        .setContentIntent(pendingIntent);
        // The collapsed view carries only the title and text; the buttons exist only in the
        // expanded layout, which setUpNotificationButtons wires.
        RemoteViews smallViews = new RemoteViews(getPackageName(), R.layout.notification_custom_small);
        RemoteViews bigViews = new RemoteViews(getPackageName(), R.layout.notification_custom);

        smallViews.setTextViewText(R.id.title, title);
        smallViews.setTextViewText(R.id.text, content);

        bigViews.setTextViewText(R.id.title, title);
        bigViews.setTextViewText(R.id.text, content);
        setUpNotificationButtons(bigViews);

        // DecoratedCustomViewStyle keeps the system header and icon around the custom views.
        mBuilder
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(smallViews)
                .setCustomBigContentView(bigViews);

        notification = mBuilder.build();
        return notification;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification constructNotificationControlPanel() {
        Notification notification;
        Intent notificationIntent = new Intent(BACK_TO_APP_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                0, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        String name = SupportHelper.getInstance().getViewerName();
        String title = getString(R.string.viewing_screen, name);
        String content = getString(R.string.session);

        Notification.Builder mBuilder =
                new Notification.Builder(this, ANDROID_CHANNEL_ID)
                        .setSmallIcon(R.drawable.animated_wrench)
                        .setContentIntent(pendingIntent);
        RemoteViews smallViews = new RemoteViews(getPackageName(), R.layout.notification_custom_small);
        RemoteViews bigViews = new RemoteViews(getPackageName(), R.layout.notification_custom);

        smallViews.setTextViewText(R.id.title, title);
        smallViews.setTextViewText(R.id.text, content);

        bigViews.setTextViewText(R.id.title, title);
        bigViews.setTextViewText(R.id.text, content);
        setUpNotificationButtons(bigViews);

        mBuilder
                .setStyle(new Notification.DecoratedCustomViewStyle())
                .setCustomContentView(smallViews)
                .setCustomBigContentView(bigViews);

        notification = mBuilder.build();
        return notification;
    }

    private void registerReceiver() {
        // Each call creates a new receiver and overwrites this field, so the method must run once
        // per service instance; onDestroy can unregister only the receiver last stored here.
        mNotificationCommandReceiver = new NotificationCommandReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DRAW_ACTION);
        intentFilter.addAction(PAUSE_ACTION);
        intentFilter.addAction(RESUME_ACTION);
        intentFilter.addAction(END_ACTION);
        intentFilter.addAction(UPDATE_ACTION);
        intentFilter.addAction(CAMERA_ACTION);
        intentFilter.addAction(FILE_TRANSFER_ACTION);
        // BACK_TO_APP_ACTION is included so a tap on the notification body reaches the same
        // receiver as the buttons.
        intentFilter.addAction(BACK_TO_APP_ACTION);

        // Not exported, so other apps cannot deliver these actions to the receiver (the flag
        // exists from API 33).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mNotificationCommandReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mNotificationCommandReceiver, intentFilter);
        }
    }

    private Notification resolveNotification() {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating a channel whose id already exists keeps the user's settings for it, so
            // repeating this on each onCreate does not reset them.
            NotificationChannel mChannel = new NotificationChannel(ANDROID_CHANNEL_ID, name, importance);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
            // isNotificationControlsShown chooses between the plain notification and the button
            // panel on both API paths.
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

        // Registration happens here as a side effect, so the receiver exists before
        // startForeground shows buttons that target it.
        registerReceiver();

        return notification;
    }

    private void setUpNotificationButtons(RemoteViews bigViews) {
        Intent drawIntent = new Intent(DRAW_ACTION);
        // Every button uses request code 101, but their intents differ in action, so the system
        // keeps a separate PendingIntent for each; two buttons with equal actions would share one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 101, drawIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        bigViews.setOnClickPendingIntent(R.id.drawingButton, pendingIntent);

        // Disabled camera and file-send buttons are set to GONE, so they take no space in the
        // layout.
        if (SupportHelper.getInstance().isCameraEnabled()) {
            bigViews.setViewVisibility(R.id.cameraButton, View.VISIBLE);
            Intent cameraIntent = new Intent(CAMERA_ACTION);
            PendingIntent cameraPendingIntent = PendingIntent.getBroadcast(this, 101, cameraIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            bigViews.setOnClickPendingIntent(R.id.cameraButton, cameraPendingIntent);
        } else {
            bigViews.setViewVisibility(R.id.cameraButton, View.GONE);
        }

        if (SupportHelper.getInstance().getFeaturePolicy().featureFileTransferEnabled()) {
            bigViews.setViewVisibility(R.id.fileSendButton, View.VISIBLE);
            Intent sendFileIntent = new Intent(FILE_TRANSFER_ACTION);
            PendingIntent sendFilePendingIntent = PendingIntent.getBroadcast(this, 101, sendFileIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            bigViews.setOnClickPendingIntent(R.id.fileSendButton, sendFilePendingIntent);
        } else {
            bigViews.setViewVisibility(R.id.fileSendButton, View.GONE);
        }

        Intent playPauseIntent = new Intent();
        boolean paused;
        try {
            // A NullPointerException while reading the pause state counts as not paused, so the
            // button shows the pause icon and sends PAUSE_ACTION.
            paused = SupportHelper.getInstance().isStreamPaused();
        } catch (NullPointerException e) {
            paused = false;
        }

        // The icon and action reflect the state at build time; for example, while paused the
        // button shows ic_play and sends RESUME_ACTION, and it keeps them until
        // updateNotificationPanel rebuilds the panel.
        if (paused) {
            bigViews.setImageViewResource(R.id.pauseButton, R.drawable.ic_play);
            playPauseIntent.setAction(RESUME_ACTION);
        } else {
            bigViews.setImageViewResource(R.id.pauseButton, R.drawable.ic_pause);
            playPauseIntent.setAction(PAUSE_ACTION);
        }
        PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(this, 101, playPauseIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        bigViews.setOnClickPendingIntent(R.id.pauseButton, playPausePendingIntent);

        Intent endIntent = new Intent(END_ACTION);
        PendingIntent endPendingIntent = PendingIntent.getBroadcast(this, 101, endIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        bigViews.setOnClickPendingIntent(R.id.endSessionButton, endPendingIntent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SupportHelperInternal.getInstance().triggerStreamQualityUpdate();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Notification notification;
        notification = resolveNotification();

        // On API 26 and later startForeground needs the channel that resolveNotification has just
        // created.
        startForeground(SERVICE_ID, notification);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a service destroyed before registerReceiver set the field.
        if (mNotificationCommandReceiver != null) {
            unregisterReceiver(mNotificationCommandReceiver);
        }
        try {
            PluginClient pluginClient = SupportHelperInternal.getInstance().getPluginClient();
            if (pluginClient != null) {
                pluginClient.unbindPlugin();
            }
        } catch (UnsupportedOperationException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command gets its own thread, so starting or reconnecting the session runs off
        // the main thread.
        HandlerThread handlerThread = new HandlerThread(StreamService.class.getSimpleName());
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        Handler handler = new Handler(looper);

        handler.post(() -> {
            // The system delivers a null intent when it restarts this START_STICKY service after
            // killing it; in that case the session reconnects to the host URL read from
            // SharedPrefData, otherwise screen sharing starts.
            if (intent != null) {
                SupportHelperInternal.getInstance().startScreenShare();
            } else {
                String hostUrl = new SharedPrefData().setContext(this).reconnectAvailable();
                Log.d("Session_connect", "0.0 StreamService connecting session: ");
                SupportHelper supportHelper = SupportHelper.getInstance();
                supportHelper.connectSession(hostUrl, null);
            }
        });
        // quitSafely still runs messages that are already due, so the runnable posted above
        // executes once and then the thread ends instead of lingering after each call.
        handlerThread.quitSafely();

        // START_STICKY has the system recreate the service after it is killed, which leads to the
        // null-intent branch above.
        return START_STICKY;
    }

    public void updateNotificationPanel() {
        // Without controls nothing is reposted; on API 26 and later this relies on the channel
        // created in resolveNotification.
        if (SupportHelper.getInstance().isNotificationControlsShown()) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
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
