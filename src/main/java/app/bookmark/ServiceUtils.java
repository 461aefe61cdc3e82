/*
 * Small helpers for a service class. One sends it a ServiceState through startService, and the
 * other asks ActivityManager whether that class is among the running services.
 */
package app.bookmark;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

public class ServiceUtils {

    /**
     * Starts the service, or hands it the state when it already runs.
     */
    public static void sendServiceState(Context context, Class<?> serviceClass, ServiceState state) {
        Intent intent = new Intent(context, serviceClass);
        // The enum travels as a Serializable extra under "SERVICE_STATE".
        intent.putExtra("SERVICE_STATE", state);
        // startService creates the service if needed and, in either case, delivers this intent to
        // its onStartCommand.
        context.startService(intent);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches by fully qualified class name, e.g. the result of
            // EXGpsService.class.getName().
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
