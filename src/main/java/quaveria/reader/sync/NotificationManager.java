package quaveria.reader.sync;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import androidx.core.app.NotificationCompat;

import quaveria.reader.R;
import quaveria.reader.SwipesListActivity;

public class NotificationManager  {

    /**
     * text must not be null. Tapping the notification opens SwipesListActivity and dismisses the
     * notification.
     */
    public static void generatePushNotification(Context ctx,String title,String text) {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setCategory("msg")
                        .setAutoCancel(true)
                        .setSound(uri)
                        .setSmallIcon(R.drawable.ic_launcher);
        Intent resultIntent = new Intent(ctx, SwipesListActivity.class);
        // With request code 0 and FLAG_UPDATE_CURRENT, every call reuses the same PendingIntent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        // Texts over 20 characters get BigTextStyle so they can expand past one line.
        if (text.length() > 20) {
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(text);
            mBuilder.setStyle(bigStyle);
        }

        // This class shadows the platform NotificationManager, so the full name is needed here.
        android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each call replace the previous notification.
        mNotificationManager.notify(/*notification id*/0, mBuilder.build());
    }


}
