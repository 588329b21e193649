/*
 * Standalone activity that mounts the vertical brightness and color-temperature control into a
 * layout and logs its callbacks. The change listener logs each new brightness or temperature
 * value, the touch listener logs which bar was pressed or released, and each resume sets both
 * values to 50.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcTest extends Activity{

    private LinearLayout subLayoutVertical;

    private BrightnessAndColorTemperatureVertical brightnessAndColorTemperatureVertical;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_test);

        subLayoutVertical = (LinearLayout) findViewById(R.id.sub_brightness_and_temperature_land);
        brightnessAndColorTemperatureVertical = new BrightnessAndColorTemperatureVertical();

        // The control is bound to its container before its listeners are attached.
        brightnessAndColorTemperatureVertical.initView(subLayoutVertical);
        /***************************vertical*************************************/
        BrightnessAndColorTemperatureVertical.OnChangedListener onChangedListener = new BrightnessAndColorTemperatureVertical.OnChangedListener() {
            @Override
            public void brightnessChanged(int i) {

                // getClass here is the anonymous listener class, not BltcTest, so the log tag
                // differs from the activity's name.
                ShowMessenge.DbgLog(getClass().getSimpleName(),"vertical brightness=" + i);

            }

            @Override
            public void temperatureChanged(int i) {
                ShowMessenge.DbgLog(getClass().getSimpleName(),"vertical temperature=" + i);

            }
        };

        BrightnessAndColorTemperatureVertical.OnTouchEventListener onTouchEventListener = new BrightnessAndColorTemperatureVertical.OnTouchEventListener() {
            @Override
            public void Event(BrightnessAndColorTemperature.TouchEvent event) {
                // Events arrive typed as BrightnessAndColorTemperature.TouchEvent; any constant
                // not listed falls through without a log line.
                switch (event){
                    case BRIGHTNESS_BAR_DOWN:
                        ShowMessenge.DbgLog(getClass().getSimpleName(),"BRIGHTNESS_BAR_DOWN");
                        break;

                    case BRIGHTNESS_BAR_UP:
                        ShowMessenge.DbgLog(getClass().getSimpleName(),"BRIGHTNESS_BAR_UP");
                        break;

                    case TEMPERATURE_BAR_DOWN:
                        ShowMessenge.DbgLog(getClass().getSimpleName(),"TEMPERATURE_BAR_DOWN");
                        break;

                    case TEMPERATURE_BAR_UP:
                        ShowMessenge.DbgLog(getClass().getSimpleName(),"TEMPERATURE_BAR_UP");
                        break;
                }
            }
        };

        brightnessAndColorTemperatureVertical.setOnChangedListener(onChangedListener);
        brightnessAndColorTemperatureVertical.setOnTouchEventListener(onTouchEventListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so whatever position the user left is replaced by 50 each time the
        // activity returns to the front.
        brightnessAndColorTemperatureVertical.setTemperature(50);
        brightnessAndColorTemperatureVertical.setBrightness(50);
    }
}
