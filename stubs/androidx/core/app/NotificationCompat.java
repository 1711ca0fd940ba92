package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for AndroidX Core's NotificationCompat, which no registry here serves: the builder's
 * shrunk one-letter methods that DownloadService calls, each onto the framework's
 * Notification.Builder.
 */
public final class NotificationCompat {
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder n(int icon) { builder.setSmallIcon(icon); return this; }

        public Builder o(CharSequence ticker) { builder.setTicker(ticker); return this; }

        public Builder i(CharSequence title) { builder.setContentTitle(title); return this; }

        public Builder h(CharSequence text) { builder.setContentText(text); return this; }

        public Builder k(int priority) { builder.setPriority(priority); return this; }

        public Builder e(String channelId) { builder.setChannelId(channelId); return this; }

        public Builder g(PendingIntent intent) { builder.setContentIntent(intent); return this; }

        public Builder l(boolean ongoing) { builder.setOngoing(ongoing); return this; }

        public Builder d(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }

        public Builder f(CharSequence info) { builder.setContentInfo(info); return this; }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Notification a() { return builder.build(); }
    }
}
