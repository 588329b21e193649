/*
 * First page of the welcome guide. It shows a full-screen image picked by the device language, and
 * a left swipe opens page 2. There is no way back from this page: back is ignored and a right
 * swipe does nothing. The gateway's OTA and pair-mode notifications are also ignored here.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.R;

public class BltcGuidePage1 extends Bltc_eBEEActivity {
    private ConstraintLayout contentLayout;

    private LiteSwipeDetector swipeDetector;

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every touch on the content goes to the swipe detector, and its return value decides
            // whether the event is consumed.
            return swipeDetector.detectSwipe(event);
        }
    };

    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toLeft() {
            startGuidePage2();

        }

        @Override
        public void toRight() {
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_guide_page1);

        contentLayout = (ConstraintLayout) findViewById(R.id.layout_guide_content);
        contentLayout.setOnTouchListener(onTouchListener);
        String lang = Locale.getDefault().getLanguage();
        // Locale.TAIWAN's language is "zh", so any Chinese locale gets the Chinese image. Japanese
        // gets its own image, and every other language falls back to English.
        if (lang.equals(Locale.JAPANESE.getLanguage())) {
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_japan_1));
        } else if (lang.equals(Locale.TAIWAN.getLanguage())) {
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_chinese_1));
        } else
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_english_1));


        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);
    }

    private void startGuidePage2() {
        Intent it = new Intent(this, BltcGuidePage2.class);
        // The page finishes right after starting the next one, so swiping forward leaves only one
        // guide page running.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }


    /**
     * Left empty so the back key cannot leave the guide.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Empty overrides keep the base activity's handling of OTA and pair-mode notifications from
     * acting on this page.
     */
    @Override
    protected void ebee_notifyOTAMode(String deviceID, boolean ota) {

    }

    @Override
    protected void ebee_notifyPairMode(String deviceID, boolean pairMode) {

    }
}
