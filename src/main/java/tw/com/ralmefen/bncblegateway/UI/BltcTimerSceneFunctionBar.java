/*
 * Shows a bar of five scene slots, each an icon, a label and a container looked up from one
 * inflated layout and stored at the same index in parallel arrays. setSceneNames stores the names,
 * and setSelectedName stores the chosen name. Both call updateScenesName, which repaints every
 * slot and sets the per-slot selection flags that getSelectedPostion reads. A click on a slot icon
 * is turned into the name stored at that slot's index and passed to every registered listener.
 * Clicks on empty slots report nothing.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.R;

public class BltcTimerSceneFunctionBar extends LinearLayout implements View.OnClickListener {

    /**
     * Slot indexes shared by imageViews, textViews, selecteds and layouts. Index 0 is the night
     * slot in the inflated layout.
     */
    private static final int SCENE_NIGHT = 0;
    private static final int SCENE_ONE = 1;
    private static final int SCENE_TWO = 2;
    private static final int SCENE_THREE = 3;
    private static final int SCENE_FOUR = 4;

    public static final String SCENE_NAME_NIGHT = "Night";
    /**
     * Name passed to listeners when the add icon is clicked. It is reported as is and never looked
     * up in mNames.
     */
    public static final String SCENE_NAME_ADD_SCENE = "bltc_scenebar_add_scene";

    /**
     * Length of every per-slot array. init fills indexes 0 through SCENE_FOUR, so this must stay
     * at SCENE_FOUR + 1.
     */
    public static final int MAX_SCENE_COUNT = 5;

    private ImageView[] imageViews = new ImageView[MAX_SCENE_COUNT];
    private TextView[] textViews = new TextView[MAX_SCENE_COUNT];
    /**
     * Selection flags written by init and updateScenesName. Boxed elements start as null, so the
     * false seeding in init keeps the unboxing in getSelectedPostion from throwing.
     */
    private Boolean[] selecteds = new Boolean[MAX_SCENE_COUNT];
    private RelativeLayout[] layouts = new RelativeLayout[MAX_SCENE_COUNT];

    /**
     * Null until setSceneNames is called. It may hold more or fewer names than there are slots.
     */
    private String[] mNames;

    /**
     * setOnSceneClickListener only appends, so every listener added is called on each click, and
     * one added twice is called twice.
     */
    private ArrayList<OnSceneClickListener> mListeners = new ArrayList<>();

    private Context mContext;

    /**
     * When false, onClick returns before any listener is called.
     */
    private boolean enableClick = true;

    /**
     * Matched with equals against each slot name. A null value, or a name not present, leaves
     * every slot unselected.
     */
    private String selectedName;

    public interface OnSceneClickListener {
        void onSceneClick(String sceneName);
    }

    public BltcTimerSceneFunctionBar(Context context) {
        super(context);
        init(context);
    }

    public BltcTimerSceneFunctionBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BltcTimerSceneFunctionBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        mContext = context;

        // The layout is attached to this view, so the findViewById calls below search its
        // children. It must run before them.
        inflate(mContext, R.layout.widget_timer_scene_function_bar, this);

        imageViews[SCENE_NIGHT] = findViewById(R.id.icon_scene_night);
        imageViews[SCENE_ONE] = findViewById(R.id.icon_scene_1);
        imageViews[SCENE_TWO] = findViewById(R.id.icon_scene_2);
        imageViews[SCENE_THREE] = findViewById(R.id.icon_scene_3);
        imageViews[SCENE_FOUR] = findViewById(R.id.icon_scene_4);

        // Only the five slot icons get this click handler here.
        for (int i = 0; i <= SCENE_FOUR; i++) {
            imageViews[i].setOnClickListener(this);
        }

        textViews[SCENE_NIGHT] = findViewById(R.id.text_scene_name_night);
        textViews[SCENE_ONE] = findViewById(R.id.text_scene_name_1);
        textViews[SCENE_TWO] = findViewById(R.id.text_scene_name_2);
        textViews[SCENE_THREE] = findViewById(R.id.text_scene_name_3);
        textViews[SCENE_FOUR] = findViewById(R.id.text_scene_name_4);

        layouts[SCENE_NIGHT] = findViewById(R.id.layout_scene_night);
        layouts[SCENE_ONE] = findViewById(R.id.layout_scene_1);
        layouts[SCENE_TWO] = findViewById(R.id.layout_scene_2);
        layouts[SCENE_THREE] = findViewById(R.id.layout_scene_3);
        layouts[SCENE_FOUR] = findViewById(R.id.layout_scene_4);

        selecteds[SCENE_NIGHT] = false;
        selecteds[SCENE_ONE] = false;
        selecteds[SCENE_TWO] = false;
        selecteds[SCENE_THREE] = false;
        selecteds[SCENE_FOUR] = false;

        // On a new view mNames is still null, so this returns without painting. Slots keep their
        // layout defaults until setSceneNames runs.
        updateScenesName();
    }

    public void setSceneNames(ArrayList<String> names) {

        // Copies the list into an array, so later changes to the list do not reach the bar until
        // this is called again. A null list throws here.
        mNames = names.toArray(new String[names.size()]);

        updateScenesName();
    }

    private void updateScenesName() {

        // Both guards return before any change, so icons, labels and flags keep their previous
        // state.
        if (mNames == null) return;

        if (mNames.length == 0) return;

        // Clamps the name count to the slot count. With 3 names, slots 0 to 2 show names and slots
        // 3 and 4 show placeholders. With 7 names, only the first 5 are shown.
        int max = mNames.length >= MAX_SCENE_COUNT ? MAX_SCENE_COUNT : mNames.length;

        for (int i = 0; i < MAX_SCENE_COUNT; i++) {

            if (i < max) {

                // The icon set is chosen by the name, not the slot index, so a "Night" name in any
                // slot gets the night icons. A null element throws on this call.
                if (mNames[i].equals(SCENE_NAME_NIGHT)) {

                    // Each refresh sets the flag of the slot matching selectedName, so a refresh
                    // with the same selection keeps it selected.
                    if (mNames[i].equals(selectedName)) {
                        selecteds[i] = true;
                        imageViews[i].setImageResource(R.drawable.icon_timer_night);
                        textViews[i].setTextColor(mContext.getResources().getColor(R.color.bltc_text_bright));
                    } else {
                        selecteds[i] = false;
                        imageViews[i].setImageResource(R.drawable.icon_timer_night_no_select);
                        textViews[i].setTextColor(mContext.getResources().getColor(R.color.timer_scene_no_select));
                    }

                } else {

                    if (mNames[i].equals(selectedName)) {
                        selecteds[i] = true;
                        imageViews[i].setImageResource(R.drawable.icon_timer_scene);
                        textViews[i].setTextColor(mContext.getResources().getColor(R.color.bltc_text_bright));

                    } else {
                        selecteds[i] = false;
                        imageViews[i].setImageResource(R.drawable.icon_timer_scene_no_select);
                        textViews[i].setTextColor(mContext.getResources().getColor(R.color.timer_scene_no_select));
                    }
                }

                // Named slots are enabled. The placeholder branch below leaves the enabled state
                // unchanged.
                imageViews[i].setEnabled(true);
                textViews[i].setText(mNames[i]);

            } else {
                selecteds[i] = false;
                imageViews[i].setImageResource(R.drawable.icon_timer_scene_undifien);
                // The placeholder label is the default scene string followed by the index, for
                // example that string plus "3" for slot 3.
                textViews[i].setText(mContext.getResources().getString(R.string.scene_default_scene_name) + String.valueOf(i));
                textViews[i].setTextColor(mContext.getResources().getColor(R.color.timer_scene_undifine));
            }
        }
    }

    /**
     * First paints all five icons hollow, then paints one white. A position outside 0 to 4 leaves
     * all five hollow.
     */
    private void setSceneIconSelected(int position) {

        imageViews[SCENE_NIGHT].setImageResource(R.drawable.icon_night_hollow);
        imageViews[SCENE_ONE].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_TWO].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_THREE].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_FOUR].setImageResource(R.drawable.icon_scene_hollow);

        if (position == SCENE_NIGHT) {
            imageViews[SCENE_NIGHT].setImageResource(R.drawable.icon_night_white);
        } else if (position >= SCENE_ONE && position <= SCENE_FOUR) {
            imageViews[position].setImageResource(R.drawable.icon_scene_white);
        }
    }

    @Override
    public void onClick(View v) {

        if (!enableClick) return;

        String sceneName = null;

        // Each slot case reads mNames only when the array reaches that index. Clicking a
        // placeholder slot leaves sceneName null, so no listener is called.
        switch (v.getId()) {

            case R.id.icon_scene_night:

                if (mNames != null && mNames.length > 0) {
                    sceneName = mNames[SCENE_NIGHT];
                }

                break;

            case R.id.icon_scene_1:

                if (mNames != null && mNames.length > SCENE_ONE) {
                    sceneName = mNames[SCENE_ONE];
                }

                break;

            case R.id.icon_scene_2:

                if (mNames != null && mNames.length > SCENE_TWO) {
                    sceneName = mNames[SCENE_TWO];
                }

                break;

            case R.id.icon_scene_3:

                if (mNames != null && mNames.length > SCENE_THREE) {
                    sceneName = mNames[SCENE_THREE];
                }

                break;

            case R.id.icon_scene_4:

                if (mNames != null && mNames.length > SCENE_FOUR) {
                    sceneName = mNames[SCENE_FOUR];
                }

                break;

            case R.id.icon_scene_add:

                sceneName = SCENE_NAME_ADD_SCENE;

                break;
        }

        if (sceneName != null) {
            for (OnSceneClickListener Listener : mListeners) {
                Listener.onSceneClick(sceneName);
            }
        }
    }

    public void setOnSceneClickListener(OnSceneClickListener listener) {
        mListeners.add(listener);
    }

    public void setEnableClick(boolean enable) {
        enableClick = enable;
    }

    /**
     * Repaints at once, so the selection flags match the new name before this returns.
     */
    public void setSelectedName(String name) {

        selectedName = name;

        updateScenesName();
    }

    public String getSelectedName() {
        return selectedName;
    }

    /**
     * Returns the first slot whose flag is set by the last repaint, or -1 if none is set. For
     * example, if selectedName matches the name at index 2, this returns 2.
     */
    public int getSelectedPostion() {

        for (int i = 0; i < selecteds.length; i++) {
            if (selecteds[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Changes only the icons. selecteds and selectedName are untouched, so getSelectedPostion and
     * getSelectedName still report the earlier selection.
     */
    public void setSelectClear() {

        imageViews[SCENE_NIGHT].setImageResource(R.drawable.icon_night_hollow);
        imageViews[SCENE_ONE].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_TWO].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_THREE].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_FOUR].setImageResource(R.drawable.icon_scene_hollow);
    }
}
