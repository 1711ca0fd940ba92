package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for AndroidX Core's NotificationCompat, which no registry here serves: the builder's
 * methods that DownloadService calls, each onto the framework's Notification.Builder.
 */
public final class NotificationCompat {
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }

        public Builder setTicker(CharSequence ticker) { builder.setTicker(ticker); return this; }

        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }

        public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }

        public Builder setPriority(int priority) { builder.setPriority(priority); return this; }

        /**
         * AndroidX keeps the channel and ignores it below API 26, whereas this stub calls the
         * framework's setChannelId directly, which exists only from API 26.
         */
        public Builder setChannelId(String channelId) { builder.setChannelId(channelId); return this; }

        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }

        public Builder setOngoing(boolean ongoing) { builder.setOngoing(ongoing); return this; }

        public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }

        public Builder setContentInfo(CharSequence info) { builder.setContentInfo(info); return this; }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Notification build() { return builder.build(); }
    }
}
