package com.common.apiutil.pos;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Telpo device SDK's CommonUtil, which no registry serves: relay power and the
 * colour LEDs keep the last value set, for reading back with getRelayPower and getColorLed.
 */
public class CommonUtil {
    private static final Map<Integer, Integer> relays = new HashMap<>();
    private static final Map<String, Integer> leds = new HashMap<>();

    public CommonUtil(Context context) {}

    public int setRelayPower(int relay, int power) {
        synchronized (relays) { relays.put(relay, power); }
        return 0;
    }

    public int setColorLed(int led, int colour, int brightness) {
        synchronized (leds) { leds.put(led + ":" + colour, brightness); }
        return 0;
    }

    public static int getRelayPower(int relay) {
        synchronized (relays) { return relays.getOrDefault(relay, 0); }
    }

    public static int getColorLed(int led, int colour) {
        synchronized (leds) { return leds.getOrDefault(led + ":" + colour, 0); }
    }
}
