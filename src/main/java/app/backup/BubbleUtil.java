/*
 * Turns Android notification bubbles on or off for a channel.
 */
package app.backup;

import android.app.NotificationChannel;

public final class BubbleUtil {
    public static void setBubblesAllowed(NotificationChannel channel, boolean allow) {
        channel.setAllowBubbles(allow);
    }
}
