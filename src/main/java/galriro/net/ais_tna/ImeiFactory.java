/*
 * Supplies the device id that is sent as the imei. It uses the system's ANDROID_ID when that is
 * fully alphanumeric. Otherwise it generates a random id the first time one is needed and keeps it
 * in private preferences, so later calls return the same value.
 */
package galriro.net.ais_tna;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import java.util.UUID;

/**
 * The id of this device, sent to the server as its imei and used when no device id is set:
 * the system's ANDROID_ID, or where the system has none, a random id made once and kept.
 * It is always non-empty and alphanumeric.
 */
public class ImeiFactory {
    private static final String PREFS = "imei";
    private static final String KEY_DEVICE_ID = "device_id";
    private final Context context;

    public ImeiFactory(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getDeviceID() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The + in the pattern rejects an empty ANDROID_ID as well as one with other characters,
        // so both fall through to the stored id.
        if (androidId != null && androidId.matches("[A-Za-z0-9]+")) {
            return androidId;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            // A random UUID without its hyphens is 32 hex digits.
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
