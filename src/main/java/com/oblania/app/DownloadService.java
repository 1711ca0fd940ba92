/*
 * Runs a started service that shows one download notification, keeps it updated with progress and
 * marks it finished. onStartCommand builds the notification and publishes the instance through
 * AppUpdater.downloadService, so other code can call updateProgress and finishDownloadNotification
 * on it. Those two methods reuse the builder and manager stored by showDownloadNotification, so
 * they work only after a start command has run.
 */
package com.oblania.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.oblania.res.Drawables;
import com.oblania.res.Strings;

import com.xway.app.Messages;

public class DownloadService extends Service {
    /**
     * Every notify and startForeground call uses this id, so each update replaces the same
     * notification; the value is 65536.
     */
    public final int notificationId = 64*1024;
    private NotificationManager notificationManager=null;
    /**
     * Kept between calls so progress and finished updates keep the icon, title and tap action set
     * at the first build; null until showDownloadNotification runs.
     */
    private NotificationCompat.Builder notificationBuilder;

    private String getAppName()
    {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try
        {
            packageManager = getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) { applicationInfo = null; }
        return (String)packageManager.getApplicationLabel(applicationInfo);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showDownloadNotification();
        // Set after the notification exists, so a caller reaching the service through this static
        // field finds notificationBuilder and notificationManager already initialised.
        AppUpdater.downloadService=this;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showDownloadNotification()
    {
        String channelName = getResources().getString(Strings.download_channel_name);
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel and the service is promoted to the
        // foreground; older versions only post the notification under the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("my_channel_01", channelName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext());
            Notification notification = notificationBuilder.setSmallIcon(Drawables.app_icon).setTicker("正在下载新版本").setContentTitle(getAppName()).setContentText(getResources().getString(Messages.downloading)).setPriority(Notification.PRIORITY_DEFAULT).setChannelId("my_channel_01").setContentIntent(pendingIntent).setOngoing(true).setAutoCancel(false).build();
            startForeground(notificationId, notification);
        }
        else
        {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext());
            Notification notification = notificationBuilder.setSmallIcon(Drawables.app_icon).setTicker("正在下载新版本").setContentTitle(getAppName()).setContentText(getResources().getString(Messages.downloading)).setPriority(Notification.PRIORITY_DEFAULT).setContentIntent(pendingIntent).setOngoing(true).setAutoCancel(false).build();
            notificationManager.notify(notificationId, notification);
        }
    }

    public void finishDownloadNotification()
    {
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A full 100 of 100 bar and the finished text replace the progress content, while the
        // other fields from the earlier build stay.
        notificationBuilder = notificationBuilder.setContentText(getResources().getString(Messages.download_finished)).setProgress(100, 100, false).setContentIntent(pendingIntent);
        Notification notification = notificationBuilder.build();
        notificationManager.notify(notificationId, notification);
        try
        {
            // false keeps the notification posted after leaving the foreground, so the finished
            // message stays visible; any exception here is ignored.
            stopForeground(false);
        }
        catch (Exception ex) { }
    }

    public void updateProgress(int max, int progress)
    {
        notificationBuilder = notificationBuilder.setProgress(max, progress, false);
        // Percentage done as a float, for example progress 30 of max 120 gives 25.0; the division
        // is in double, so max 0 gives NaN or infinity instead of throwing.
        float prg=(float)(((double)progress/max)*100);
        String s = getString(Messages.download_progress);
        try
        {
            // If the template rejects the float, setContentInfo is skipped and the unformatted
            // template text becomes the content text below.
            s=String.format(s,prg);
            notificationBuilder = notificationBuilder.setContentInfo(s);
        }
        catch (Exception ex) {}
        Notification notification=notificationBuilder.setContentText(s).build();
        notificationManager.notify(notificationId, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
