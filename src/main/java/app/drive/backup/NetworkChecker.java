/*
 * Decides whether the device can reach the network. The active network must report the internet
 * capability, and failing that, the telephony data state is checked, with received mobile traffic
 * as a last resort. getConnectionType turns the same answer into 0 or 1.
 */
package app.drive.backup;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.telephony.TelephonyManager;

public class NetworkChecker {

    private boolean isMobileDataEnabled(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int dataState = telephonyManager.getDataState();
            // Any state other than DATA_DISCONNECTED counts as enabled, so connecting or suspended
            // data also returns true.
            return dataState != TelephonyManager.DATA_DISCONNECTED;
        } catch (Exception e) {
            // Reached if the telephony service is missing or refuses the call. Any mobile bytes
            // received count as enabled, while the unsupported value -1 gives false.
            return TrafficStats.getMobileRxBytes() > 0;
        }
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(
                connectivityManager.getActiveNetwork()
        );
        boolean isConnected = false;
        if (capabilities != null) {
            isConnected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        if (!isConnected) {
            isConnected = isMobileDataEnabled(context);
        }
        return isConnected;
    }

    /**
     * 0 when no network is available, 1 otherwise.
     */
    public static int getConnectionType(Context context) {
        return new NetworkChecker().isNetworkAvailable(context) ? 1 : 0;
    }
}
