package com.normerel.support.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.annotation.NonNull;

import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.domain.callback.session.ViewersCallback;
import com.normerel.sdk.domain.entity.session.Viewer;
import com.normerel.support.R;
import com.normerel.support.application.SupportApplication;
import com.normerel.support.ui.EndedSharingActivity;
import com.normerel.support.ui.FinishAppActivity;
import com.normerel.support.ui.SharingActivity;

/**
 * Encapsulates the connection flow with all the
 * specifics related to user experience and interface
 */
public class SessionConnectManager {

    /**
     * A fixed id, so each new notification replaces the previous one instead of stacking.
     */
    public static final int nId = 100;
    private Context mContext;

    public SessionConnectManager(@NonNull Context context) {
        mContext = context;
    }

    /**
     * Moves the application from foreground into the home screen
     */
    private void androidHome() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        // Required when the context may not be an Activity, for example when the terminate
        // callback fires in the background.
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(startMain);
    }


    private Notification buildNotification(String channelId, String text) {
        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                R.mipmap.ic_launcher_foreground);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(mContext, channelId);
        } else {
            builder = new Notification.Builder(mContext);
        }
        builder.setSmallIcon(R.drawable.ic_stop_circle)
                .setLargeIcon(icon)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(buildStartOverIntent())
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true);

        return builder.build();
    }

    private PendingIntent buildStartOverIntent() {
        Intent intent = new Intent(mContext, EndedSharingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Request code 0 is always reused, so a new PendingIntent cancels the one held by an
        // earlier notification.
        return PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Displays a notification from the status bar
     *
     * @param text message to display in notification
     */
    private void showNotification(String text) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
        // Derived from the class name, so the id stays the same across calls; renaming the class
        // creates a new channel.
        String channelId = String.valueOf(SessionConnectManager.class.getSimpleName().hashCode());

        // Channels exist only from API 26; creating one that already exists with the same values
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = mContext.getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }
        Notification notification = buildNotification(channelId, text);
        updateNotification(manager, notification);
    }

    private void updateNotification(NotificationManager manager, Notification notification) {
        manager.notify(nId, notification);
    }

    /**
     * Prepares all the required configuration and widget options for the session
     */
    public void setCallbacks() {
        SupportHelper.getInstance().setWidgetImage(R.drawable.ic_brand);
        // Read once here; every callback below uses this captured name, not the Viewer passed to
        // it.
        String viewerName = SupportHelper.getInstance().getViewerName();

        SupportHelper.getInstance().setTerminateCallback(() -> {
            String text = mContext.getString(R.string.screen_sharing_ended, viewerName);
            showNotification(text);

            if (SupportHelper.getInstance().isAppForeground()) {
                // The Activity cast below throws unless the manager was built with an Activity
                // context. The ended screen is the task's only screen: none of the ended session
                // stays beneath it, nor the one an own end already opened.
                Intent intent = new Intent(mContext, EndedSharingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("TerminateText", text);
                mContext.startActivity(intent);
                ((Activity) mContext).finish();
            } else {
                mContext.startActivity(new Intent(mContext, FinishAppActivity.class));
            }
        });

        SupportHelper.getInstance().setViewersCallBack(new ViewersCallback() {
            @Override
            public void onViewerJoined(Viewer viewer) {
                SupportHelper.getInstance().showBubble(mContext.getString(R.string.viewer_name, viewerName));
                // Moves the application into background
                if (SupportApplication.isSharingActivityVisible()) {
                    androidHome();
                }
            }

            @Override
            public void onViewerLeft(Viewer viewer) {
                String text = mContext.getString(R.string.viewer_stopped, viewerName);
                SupportHelper.getInstance().showBubble(text);
            }
        });

        // Built once and reused by every back-to-app callback; SplashScreenActivity's flags bring
        // the running sharing screen to the front instead of stacking a new one.
        Intent sharingIntent = new Intent(mContext, SharingActivity.class);
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        SupportHelper.getInstance().setBackToAppCallback(() -> {
            mContext.startActivity(sharingIntent);
        });
    }
}
