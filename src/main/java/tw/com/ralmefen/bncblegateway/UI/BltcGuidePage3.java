/*
 * Third page of the welcome guide. It shows an image picked by the device language. A left swipe
 * goes on to page 4, and a right swipe returns to page 2 with reversed animations. Each move
 * starts the target page and finishes this one, so one guide page is open at a time. Back is
 * ignored, as are the OTA and pair-mode notifications.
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

public class BltcGuidePage3 extends Bltc_eBEEActivity {
    private ConstraintLayout contentLayout;

    private LiteSwipeDetector swipeDetector;
    private boolean isMeshSettingLegal;
    private boolean isShowCheckBox;

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The swipe detector sees every touch and decides whether it is consumed.
            return swipeDetector.detectSwipe(event);
        }
    };

    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toLeft() {
            startGuidePage4();
        }

        @Override
        public void toRight() {
            startGuidePage2();

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_guide_page3);

        contentLayout = (ConstraintLayout) findViewById(R.id.layout_guide_content);
        contentLayout.setOnTouchListener(onTouchListener);
        String lang = Locale.getDefault().getLanguage();
        // Japanese gets its own image, and any Chinese locale matches the "zh" language of
        // Locale.TAIWAN. All other languages show the English image.
        if (lang.equals(Locale.JAPANESE.getLanguage())) {
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_japan_3));
        } else if (lang.equals(Locale.TAIWAN.getLanguage())) {
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_chinese_3));
        } else contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_english_3));

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);
    }

    /**
     * Forward move: slides in from the right and closes this page.
     */
    private void startGuidePage4() {
        Intent it = new Intent(this, BltcGuidePage4.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    /**
     * Backward move: slides in from the left and closes this page, so page 2 does not end up open
     * twice.
     */
    private void startGuidePage2() {
        Intent it = new Intent(this, BltcGuidePage2.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        finish();
    }

    /**
     * Empty so the back key has no effect while the guide is showing.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * These empty overrides keep OTA and pair-mode notifications from the gateway from acting on
     * this page.
     */
    @Override
    protected void ebee_notifyOTAMode(String deviceID, boolean ota) {

    }

    @Override
    protected void ebee_notifyPairMode(String deviceID, boolean pairMode) {
    }
}
