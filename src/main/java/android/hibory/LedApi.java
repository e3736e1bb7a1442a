/*
 * Turns indicator LEDs on or off by driving their GPIO lines through CommonApi, setting each line
 * as an output first.
 */
package android.hibory;

public class LedApi {

    // 指示灯定义

    public final static int LED_ON   = 1;
    public final static int LED_OFF   = 0;

    private CommonApi commonApi = null;

    private final static String TAG="LedApi";

	public final static int GPIO_LED_RED = 76;
    public final static int GPIO_LED_GREEN = 77;
    public final static int GPIO_LED_WHITE = 108;



    public LedApi(){
        commonApi = CommonApi.getInstance();
    }

    /**
     * index is a GPIO number such as GPIO_LED_RED and state is LED_ON or LED_OFF; neither value is
     * checked.
     */
    public void ledControl(int index, int state){
        if(commonApi == null)
            return;

        commonApi.setGpioDir(index, 1);
        commonApi.setGpioOut(index, state);
    }

    /**
     * Same as ledControl(GPIO_LED_WHITE, on ? LED_ON : LED_OFF).
     */
    public void FillLedControl(boolean on){
        if(commonApi == null)
            return;
        commonApi.setGpioDir(GPIO_LED_WHITE, 1);
        if(on){
            commonApi.setGpioOut(GPIO_LED_WHITE, 1);
        }else{
            commonApi.setGpioOut(GPIO_LED_WHITE, 0);
        }

    }
}
