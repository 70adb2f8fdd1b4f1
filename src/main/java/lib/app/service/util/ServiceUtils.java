package lib.app.service.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;

public class ServiceUtils {
    /**
     * Shows the ongoing notification of a running service. The string id is also the notification
     * id that the service cancels in onDestroy.
     */
    public static void showNotification(Service service, int stringId) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("dgRadio", "dgRadio", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(service, "dgRadio")
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(service.getText(stringId))
                .setOngoing(true)
                .build();
        manager.notify(stringId, notification);
    }
}
