/*
 * Shows the fourth guide screen with a background picked by device language and lets the user
 * leave it in two ways. A right swipe on the content area, detected by a LiteSwipeDetector fed
 * from a touch listener, returns to guide page 3. Tapping the button text opens the system setting
 * screen. Both exits finish this activity after starting the next one.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Locale;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.R;

public class BltcGuidePage4 extends Bltc_eBEEActivity implements View.OnClickListener {

    private ConstraintLayout contentLayout;
    private TextView buttonText;
    private CheckBox checkDoNotShowGuide;

    /**
     * Created in onCreate and read by the touch listener on every touch, so it is set before any
     * touch can reach the content layout.
     */
    private LiteSwipeDetector swipeDetector;

    @Override
    protected void ebee_notifyOTAMode(String s, boolean b) {

    }

    @Override
    protected void ebee_notifyPairMode(String s, boolean b) {

    }

    /**
     * Hands each raw touch on the content area to the swipe detector; the detector's return value
     * tells Android whether the touch was consumed.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return swipeDetector.detectSwipe(event);
        }
    };

    /**
     * A left swipe does nothing on this page, and a right swipe goes back to page 3.
     */
    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toLeft() {

        }

        @Override
        public void toRight() {
            startGuidePage3();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_guide_page4);

        contentLayout = findViewById(R.id.layout_guide_content);
        contentLayout.setOnTouchListener(onTouchListener);

        // Locale.TAIWAN has the language "zh", so any Chinese locale gets the Chinese background,
        // Japanese gets the Japanese one, and all others fall back to English.
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals(Locale.JAPANESE.getLanguage())) {
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_japan_4));
        } else if (lang.equals(Locale.TAIWAN.getLanguage())) {
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_chinese_4));
        } else {
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_english_4));
        }

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

        buttonText = findViewById(R.id.button_text);
        buttonText.setOnClickListener(this);
    }

    /**
     * CLEAR_TOP removes any activities above an existing page 3 in the task, and finish() drops
     * this page. The left-to-right slide animation makes the move look like going back.
     */
    private void startGuidePage3() {
        Intent nextIntent = new Intent(this, BltcGuidePage3.class);
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(nextIntent);
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.button_text:
                StartBltcSystemSettingActivity();
                break;
        }
    }

    /**
     * Passes the inherited eBEE_position on under the "POSITION" extra, then finishes so the guide
     * is not left on the stack.
     */
    private void StartBltcSystemSettingActivity() {
        Intent nextIntent = new Intent(this, BltcBleSystemSettingActivity.class);
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        nextIntent.putExtra("POSITION", eBEE_position);
        startActivity(nextIntent);
        finish();
    }

    // Back navigation is disabled on the guide pages
    @Override
    public void onBackPressed() {
    }
}
