/*
 * A HashMap carrying a timestamp field, which is -1 until set, and a tag field.
 */
package app.backup;

import java.util.HashMap;

public class TimestampedMap<K,V> extends HashMap<K,V> {
    long timestamp = -1L;
    String tag = null;

    public void setTimestamp(long tmStmp) {
        timestamp = tmStmp;
    }




}
