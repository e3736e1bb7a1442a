package android.hibory;

/**
 * Stand-in for the HF-X05 device SDK's door relay and exit button. doorOpen records when the door
 * was opened and for how long; the exit button is up (0) unless setExitButton(1) pressed it.
 */
public class DoorApi {
    private static volatile int exitButton = 0;
    private static volatile int lastOpenMs = 0;
    private static volatile int openCount = 0;

    public int doorExitButtonDetect() { return exitButton; }

    public void doorOpen(int ms) {
        lastOpenMs = ms;
        openCount++;
    }

    public static void setExitButton(int state) { exitButton = state; }

    public static int getOpenCount() { return openCount; }

    public static int getLastOpenMs() { return lastOpenMs; }
}
