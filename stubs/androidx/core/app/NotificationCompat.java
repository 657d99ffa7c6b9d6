// Stand-in for androidx.core's NotificationCompat (an AAR that cannot be had here): the Builder
// and Action members the app calls, handed on to the framework Notification.Builder (API 26+).
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationCompat {
    public static final String CATEGORY_SERVICE = Notification.CATEGORY_SERVICE;

    private NotificationCompat() {}

    public static final class Action {
        final Notification.Action action;

        @SuppressWarnings("deprecation")
        public Action(int icon, CharSequence title, PendingIntent intent) {
            action = new Notification.Action(icon, title, intent);
        }
    }

    public static final class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder addAction(Action action) {
            builder.addAction(action.action);
            return this;
        }

        public Builder setCategory(String category) {
            builder.setCategory(category);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
