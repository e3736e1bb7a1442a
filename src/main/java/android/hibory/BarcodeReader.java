/*
 * Drives a serial-attached barcode scanner through CommonApi. BarcodeOpen powers the module by
 * setting two GPIO lines, opens the serial port and starts a background thread that polls the port
 * and hands each chunk of received bytes to the registered listener. The command methods write
 * fixed frames to the same port descriptor, so BarcodeOpen must succeed first, and any reply
 * reaches the caller only through the listener. BarcodeClose stops the polling loop, drives both
 * power lines low and closes the port.
 */
package android.hibory;

import android.os.Build;
import android.util.Log;

public class BarcodeReader {
    private static BarcodeReader instance = null;
    private CommonApi mCommonApi = null;
    private static String TAG = BarcodeReader.class.getSimpleName();
    private OnScannerListener scannerListener;
    private String COM_PATH = "/dev/ttyMT0";
    private String MODEL_HBY_FP09 = "FP09";
    private ReadThread mReadThread;
    /**
     * Descriptor returned by openCom; -1 means no port is open, and BarcodeClose resets it to -1.
     */
    private int mComFd = -1;
    private int GPIO_SCANNER_POWER = 32;
    private int GPIO_SCANNER_POWER2 = 34;
    private int GPIO_SCANNER_TRIGGER = 31;
    /**
     * Written on the caller's thread and read by ReadThread's loop; volatile so that BarcodeClose
     * clearing it is seen by the loop.
     */
    private volatile boolean isStart = false;

    public static BarcodeReader getInstance() {
        if (instance == null) {
            instance = new BarcodeReader();
        }
        return instance;
    }

    public interface OnScannerListener {
        void onScan(byte[] data);
    }

    public BarcodeReader() {
        mCommonApi = CommonApi.getInstance();
    }

    public void setScannerListener(OnScannerListener scannerListener) {
        this.scannerListener = scannerListener;
    }

    /**
     * Listener callbacks run on this thread, not on the thread that called BarcodeOpen.
     */
    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (isStart) {
                try {
                    byte[] buffer = new byte[256];
                    // Reads at most 256 bytes. Only a positive count is delivered, copied into an
                    // array of exactly that length, so a 5-byte read gives the listener a 5-byte
                    // array.
                    int size = mCommonApi.readCom(mComFd, buffer,
                            buffer.length);
                    if (size > 0) {
                        byte[] recv = new byte[size];
                        System.arraycopy(buffer, 0, recv, 0, size);
                        if (scannerListener != null) {
                            scannerListener.onScan(recv);
                        }
                    }
                    Thread.sleep(50);
                    if (scannerListener != null) {
                    }
                } catch (Exception e) {
                    // Any exception, including an interrupt during the sleep, ends this thread; a
                    // new one starts only on the next BarcodeOpen.
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Returns false if the port cannot be opened, and in that case no reader thread is started.
     */
    public boolean BarcodeOpen() {
        String model = Build.MODEL;

        Log.d(TAG, "BarcodeOpen:" + model);
        mCommonApi.setGpioDir(GPIO_SCANNER_POWER, 1);
        mCommonApi.setGpioOut(GPIO_SCANNER_POWER, 1);

        mCommonApi.setGpioDir(GPIO_SCANNER_POWER2, 1);
        mCommonApi.setGpioOut(GPIO_SCANNER_POWER2, 0);


        // Opens at 9600 baud, 8 data bits, no parity and 1 stop bit.
        mComFd = mCommonApi.openCom(COM_PATH, 9600, 8, 'N', 1);
        if (mComFd < 0) {
            Log.d(TAG, "BarcodeOpen: open com fail");
            return false;
        }

        // Set before start() so the new thread's loop does not exit on its first check.
        isStart = true;
        mReadThread = new ReadThread();
        mReadThread.start();

        return true;
    }

    public void sendHeat() {
        // Writes a fixed 9-byte frame, then blocks the caller for 200 ms before returning.
        byte buffer[] = {(byte) 0x7e, 0x00, 0x0a, 0x01, 0x00, 0x00, 0x00, 0x30, 0x1a};
        mCommonApi.writeCom(mComFd, buffer, buffer.length);
        try {
            Thread.sleep(200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void BarcodeClose() {
        // Cleared first so the reader loop leaves at its next check; the thread is not joined.
        isStart = false;
        String model = Build.MODEL;

        Log.d(TAG, "BarcodeClose:" + model);

        //关闭GPIO_SCANNER_POWER
        mCommonApi.setGpioDir(GPIO_SCANNER_POWER, 1);
        mCommonApi.setGpioOut(GPIO_SCANNER_POWER, 0);

        mCommonApi.setGpioDir(GPIO_SCANNER_POWER2, 1);
        mCommonApi.setGpioOut(GPIO_SCANNER_POWER2, 0);

        // The port that BarcodeOpen opened is closed, so the next open takes a new one.
        mCommonApi.closeCom(mComFd);
        mComFd = -1;

    }

    /**
     * Drives trigger GPIO 31 high for true and low for false, and sets it as an output on every
     * call.
     */
    public void BarcodeTrigger(boolean bTrigger) {
        final String model = Build.MODEL;

        Log.d(TAG, "BarcodeTrigger:" + model + " trigger:" + bTrigger);
        mCommonApi.setGpioDir(GPIO_SCANNER_TRIGGER, 1);
        if (bTrigger) {
            mCommonApi.setGpioOut(GPIO_SCANNER_TRIGGER, 1);
        } else {
            mCommonApi.setGpioOut(GPIO_SCANNER_TRIGGER, 0);
        }
    }

    /**
     * Bitwise CRC over the first len bytes of ptr, most significant bit first, starting from 0.
     * len must not exceed ptr.length, and len 0 returns 0. Each bit step doubles crc and XORs it
     * with 0x11021 when bit 16 is set, which clears that bit. It also XORs 0x1021 when the data
     * bit is 1, so the result stays within 16 bits. For example, {0x01} leaves crc at 0 until the
     * last bit, which gives 0x1021. {0x02} reaches 0x1021 at its second-to-last bit and 0x2042
     * after the final doubling.
     */
    public int crc_cal_by_bit(byte[] ptr, int len) {
        int crc = 0;
        char i;
        int j = 0;
        while (len-- != 0) {
            // i steps through the masks 0x80, 0x40 down to 0x01, and halving once more ends the
            // loop at 0.
            for (i = (char) 0x80; i != 0; i /= 2) {
                crc *= 2;
                if ((crc & 0x10000) != 0)
                    crc ^= 0x11021;
                if ((ptr[j] & i) != 0)
                    crc ^= 0x1021;
            }
            j = j + 1;
        }
        return crc;
    }

    public void SetUartOutput() {
        // This and each following command method write their fixed frame to mComFd and return
        // without waiting for a reply.
        byte[] cmd = {(byte) 0x7e, 0x00, 0x08, 0x01, 0x00, 0x0d, 0x00, (byte) 0xab, (byte) 0xcd};  //set mode
        if (mCommonApi != null)
            mCommonApi.writeCom(mComFd, cmd, cmd.length);
    }

    public void SetCommandMode() {
        byte[] cmd = {(byte) 0x7e, 0x00, 0x08, 0x01, 0x00, 0x00, 0x15, (byte) 0xab, (byte) 0xcd};  //set cmd
        if (mCommonApi != null)
            mCommonApi.writeCom(mComFd, cmd, cmd.length);
    }

    public void ResetConfg() {
        byte[] cmd = {(byte) 0x7e, 0x00, 0x09, 0x01, 0x00, 0x00, (byte) 0xff, (byte) 0xab, (byte) 0xcd};  //reset cmd
        if (mCommonApi != null)
            mCommonApi.writeCom(mComFd, cmd, cmd.length);
    }

    public void SaveConfg() {
        byte[] cmd = {(byte) 0x7e, 0x00, 0x08, 0x01, 0x00, (byte) 0xd9, 0x56, (byte) 0xab, (byte) 0xcd};  //set save
        if (mCommonApi != null)
            mCommonApi.writeCom(mComFd, cmd, cmd.length);
    }

    public void BarcodeRead() {
        byte[] cmd = {(byte) 0x7e, 0x00, 0x08, 0x01, 0x00, 0x02, 0x01, (byte) 0xab, (byte) 0xcd};  //触发扫描
        if (mCommonApi != null)
            mCommonApi.writeCom(mComFd, cmd, cmd.length);
    }

    public void BarcodeReadEx() {
        // Sends exactly the same bytes as BarcodeRead.
        byte[] cmd = {(byte) 0x7e, 0x00, 0x08, 0x01, 0x00, 0x02, 0x01, (byte) 0xab, (byte) 0xcd};  //触发扫描
        if (mCommonApi != null)
            mCommonApi.writeCom(mComFd, cmd, cmd.length);
    }

    public void BarcodeGetScanData() {
        // A 12-byte frame which, unlike the other commands, does not begin with 0x7e.
        byte[] cmd = {(byte) 0xef, 0x01, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x01, 0x00, 0x03, (byte) 0x99, 0x00, (byte) 0x9d};
        if (mCommonApi != null)
            mCommonApi.writeCom(mComFd, cmd, cmd.length);
    }
}
