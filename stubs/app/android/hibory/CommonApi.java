package android.hibory;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the HF-X05 device SDK's CommonApi, which no registry serves. It keeps the state that
 * the app sets (GPIO direction and level, USB host mode, open serial ports, the Wiegand reader) in
 * memory. Serial reads return no data unless bytes were queued here with queueCom; a Wiegand read
 * waits, as the reader does, until a frame is queued with queueWiegand or the reader is closed.
 * What the app writes to a port is kept for reading back with written.
 */
public class CommonApi {
    private static CommonApi instance;

    private final Map<Integer, Integer> gpioDir = new HashMap<>();
    private final Map<Integer, Integer> gpioOut = new HashMap<>();
    private int usbHost = 0;
    private final Map<Integer, String> openPorts = new HashMap<>();
    private final Map<String, ArrayDeque<byte[]>> portInput = new HashMap<>();
    private final Map<String, StringBuilder> portOutput = new HashMap<>();
    private final ArrayDeque<byte[]> wiegandInput = new ArrayDeque<>();
    private boolean wiegandOpen = false;
    private int wiegandFormat = 0;
    private int nextFd = 3;

    public static synchronized CommonApi getInstance() {
        if (instance == null) instance = new CommonApi();
        return instance;
    }

    public synchronized void setGpioDir(int gpio, int dir) { gpioDir.put(gpio, dir); }

    public synchronized void setGpioOut(int gpio, int value) { gpioOut.put(gpio, value); }

    /** The last level written to a GPIO, -1 when none was. */
    public synchronized int getGpioOut(int gpio) { return gpioOut.getOrDefault(gpio, -1); }

    public synchronized int getUsbState() { return usbHost; }

    public synchronized void setUsbHost(int state) { usbHost = state; }

    /** Opens a serial port: a file descriptor, or -1 for an empty path. */
    public synchronized int openCom(String path, int baud, int dataBits, char parity, int stopBits) {
        if (path == null || path.isEmpty()) return -1;
        int fd = nextFd++;
        openPorts.put(fd, path);
        return fd;
    }

    public synchronized void closeCom(int fd) { openPorts.remove(fd); }

    public synchronized int readCom(int fd, byte[] buf, int len) {
        String path = openPorts.get(fd);
        if (path == null) return -1;
        return take(portInput.get(path), buf, len);
    }

    public synchronized int readComEx(int fd, byte[] buf, int len, int timeoutSec, int timeoutUsec) {
        return readCom(fd, buf, len);
    }

    public synchronized int writeCom(int fd, byte[] buf, int len) {
        String path = openPorts.get(fd);
        if (path == null) return -1;
        StringBuilder out = portOutput.computeIfAbsent(path, p -> new StringBuilder());
        for (int i = 0; i < len; i++) out.append(String.format("%02X", buf[i]));
        return len;
    }

    public synchronized int wiegandOpen() {
        wiegandOpen = true;
        return 0;
    }

    public synchronized void wiegandSetReadFormat(int format) { wiegandFormat = format; }

    public synchronized void wiegandClose() {
        wiegandOpen = false;
        notifyAll();
    }

    public synchronized int wiegandRead(byte[] buf, int len) {
        while (wiegandOpen && wiegandInput.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        if (!wiegandOpen) return -1;
        return take(wiegandInput, buf, len);
    }

    public synchronized boolean isComOpen(String path) { return openPorts.containsValue(path); }

    public synchronized boolean isWiegandOpen() { return wiegandOpen; }

    /** Bytes that the device at path sends next. */
    public synchronized void queueCom(String path, byte[] data) {
        portInput.computeIfAbsent(path, p -> new ArrayDeque<>()).add(data);
    }

    /** A frame that the Wiegand reader delivers next. */
    public synchronized void queueWiegand(byte[] data) {
        wiegandInput.add(data);
        notifyAll();
    }

    /** What the app wrote to the port at path, as hex. */
    public synchronized String written(String path) {
        StringBuilder out = portOutput.get(path);
        return out == null ? "" : out.toString();
    }

    private static int take(ArrayDeque<byte[]> queue, byte[] buf, int len) {
        if (queue == null || queue.isEmpty()) return 0;
        byte[] data = queue.poll();
        int n = Math.min(len, data.length);
        System.arraycopy(data, 0, buf, 0, n);
        return n;
    }
}
