/*
 * Switches the device's USB host mode through CommonApi and reports charger plug changes to a
 * listener. openUsbHost enables host mode unless getUsbState already returns 2, and after enabling
 * it waits 1.5 s; closeUsbHost disables it. startListener registers a battery-changed receiver,
 * which compares each broadcast's plugged value with mPlugged and calls the listener on a change.
 * stopListener unregisters it.
 */
package android.hibory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HFUsb {
    private Context context;
    private CommonApi commonApi;
    private OnHFUsbStateListener usbStateListener;
    /**
     * Last plugged value seen. It starts at 0, so the first broadcast triggers a callback only if
     * something is already plugged in.
     */
    private int mPlugged;

    public interface OnHFUsbStateListener {
        void onChange(int state);
    }

    public HFUsb(Context context) {
        this.context = context;
        commonApi = CommonApi.getInstance();
    }

    public void openUsbHost() {
        int usbState = commonApi.getUsbState();
        if (usbState == 2) {
        } else {
            commonApi.setUsbHost(1);
            try {
                Thread.sleep(1500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void closeUsbHost() {
        if (commonApi != null) {
            commonApi.setUsbHost(0);
        }
    }

    /**
     * Battery-changed is a sticky broadcast, so registering the receiver delivers the current
     * state at once.
     */
    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int status = intent.getIntExtra("status", 0);
                int health = intent.getIntExtra("health", 0);
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 0);
                int plugged = intent.getIntExtra("plugged", 0);
                int voltage = intent.getIntExtra("voltage", 0);
                int temperature = intent.getIntExtra("temperature", 0);
                String technology = intent.getStringExtra("technology");
                // A change from 0 to 2 calls onChange(2), and a second 2 is ignored; every new
                // value takes the default branch.
                if (mPlugged != plugged) {
                    mPlugged = plugged;
                    switch (plugged) {
                        default:
                            if (usbStateListener != null) {
                                try {
                                    // Blocks the thread running onReceive, by default the main
                                    // thread, for 1.5 s before the callback.
                                    Thread.sleep(1500);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                usbStateListener.onChange(mPlugged);
                            }
                            break;
                    }
                }
            }
        }
    };

    /**
     * Replaces any earlier listener; each call needs a matching stopListener call.
     */
    public void startListener(OnHFUsbStateListener usbStateListener) {
        this.usbStateListener = usbStateListener;
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(mBatteryReceiver, iFilter);
    }


    public void stopListener() {
        if (context != null) {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered, so call this once, after startListener.
            context.unregisterReceiver(mBatteryReceiver);
        }
    }
}
