/*
 * Builds a horizontal scene bar from an inflated layout with up to five named scene slots plus an
 * add button, and forwards taps to registered listeners. Callers push the scene list with
 * setSceneNames and the highlighted name with setSelectedName. Both redraw the slots through
 * updateScenesName, which picks each icon from the name and the current selection. Clicks and long
 * clicks map the tapped view back to a slot index and look the name up in the same array, so array
 * order decides which name each slot reports. setEnableClick gates both kinds of tap without
 * changing what is shown.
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

public class BltcSceneFunctionBar extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Names equal to this string get the night icons instead of the scene icons, whatever slot
     * they sit in.
     */
    public static final String SCENE_NAME_NIGHT = "Night";
    /**
     * Reported to listeners instead of a scene name when the add button is tapped or long-pressed.
     */
    public static final String SCENE_NAME_ADD_SCENE = "bltc_scenebar_add_scene";
    /**
     * Names beyond this count are never shown; at this count the add button gives way to the fifth
     * slot.
     */
    public static final int MAX_SCENE_COUNT = 5;

    /**
     * Slot indexes into the view arrays; SCENE_ADD has an image and a layout but no label, which
     * is why textViews holds one fewer entry.
     */
    private static final int SCENE_NIGHT = 0;
    private static final int SCENE_ONE = 1;
    private static final int SCENE_TWO = 2;
    private static final int SCENE_THREE = 3;
    private static final int SCENE_FOUR = 4;
    private static final int SCENE_ADD = 5;

    private Context mContext;
    private ImageView[] imageViews = new ImageView[6];
    private TextView[] textViews = new TextView[5];
    private RelativeLayout[] layouts = new RelativeLayout[6];
    /**
     * Copy of the last list given to setSceneNames; while null every scene slot stays hidden and
     * taps on scene slots report nothing.
     */
    private String[] mNames;

    /**
     * Compared with equals against each name when icons are drawn; null or a name not in the list
     * leaves every icon hollow.
     */
    private String selectedName;

    /**
     * Listeners are only added, never removed, and each is called in registration order;
     * registering one twice makes it fire twice.
     */
    private ArrayList<OnSceneClickListener> mListeners = new ArrayList<>();
    private boolean enableClick = true;

    public interface OnSceneClickListener {
        void onSceneClick(String sceneName);

        void onSceneLongClick(String sceneName);
    }

    public BltcSceneFunctionBar(Context context) {
        super(context);
        init(context);
    }

    public BltcSceneFunctionBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BltcSceneFunctionBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Runs from every constructor: inflates the layout into this bar, so every id looked up below
     * must exist in widget_scene_function_bar, then makes this class the click and long-click
     * handler of all six images.
     */
    private void init(Context context) {
        this.mContext = context;
        inflate(context, R.layout.widget_scene_function_bar, this);
        imageViews[SCENE_NIGHT] = (ImageView) findViewById(R.id.icon_scene_night);
        imageViews[SCENE_ONE] = (ImageView) findViewById(R.id.icon_scene_1);
        imageViews[SCENE_TWO] = (ImageView) findViewById(R.id.icon_scene_2);
        imageViews[SCENE_THREE] = (ImageView) findViewById(R.id.icon_scene_3);
        imageViews[SCENE_FOUR] = (ImageView) findViewById(R.id.icon_scene_4);
        imageViews[SCENE_ADD] = (ImageView) findViewById(R.id.icon_scene_add);
        for (int i = SCENE_NIGHT; i <= SCENE_ADD; i++) {
            imageViews[i].setOnClickListener(this);
            imageViews[i].setOnLongClickListener(this);
        }

        textViews[SCENE_NIGHT] = (TextView) findViewById(R.id.text_scene_name_night);
        textViews[SCENE_ONE] = (TextView) findViewById(R.id.text_scene_name_1);
        textViews[SCENE_TWO] = (TextView) findViewById(R.id.text_scene_name_2);
        textViews[SCENE_THREE] = (TextView) findViewById(R.id.text_scene_name_3);
        textViews[SCENE_FOUR] = (TextView) findViewById(R.id.text_scene_name_4);

        layouts[SCENE_NIGHT] = (RelativeLayout) findViewById(R.id.layout_scene_night);
        layouts[SCENE_ONE] = (RelativeLayout) findViewById(R.id.layout_scene_1);
        layouts[SCENE_TWO] = (RelativeLayout) findViewById(R.id.layout_scene_2);
        layouts[SCENE_THREE] = (RelativeLayout) findViewById(R.id.layout_scene_3);
        layouts[SCENE_FOUR] = (RelativeLayout) findViewById(R.id.layout_scene_4);
        layouts[SCENE_ADD] = (RelativeLayout) findViewById(R.id.layout_scene_add);

        // With no names yet this only hides the scene slots; the add slot keeps the visibility set
        // in the layout.
        updateScenesName();
    }

    /**
     * The list and each of its entries must be non-null, since every shown entry is compared with
     * equals when drawing; later changes to the list are not seen because it is copied into an
     * array.
     */
    public void setSceneNames(ArrayList<String> names) {
        mNames = names.toArray(new String[names.size()]);
        updateScenesName();

    }

    private void updateScenesName() {
        // Slots 0-3 are made INVISIBLE so they keep their space, while slot 4 is GONE so it takes
        // none until five names arrive.
        layouts[SCENE_NIGHT].setVisibility(INVISIBLE);
        layouts[SCENE_ONE].setVisibility(INVISIBLE);
        layouts[SCENE_TWO].setVisibility(INVISIBLE);
        layouts[SCENE_THREE].setVisibility(INVISIBLE);
        layouts[SCENE_FOUR].setVisibility(View.GONE);
        if (mNames == null) {
            return;
        }

        int length = mNames.length;
        if(length == 0){
            return;
        }
        // Extra names are not drawn; with seven names only the first five appear, and clicks still
        // read names by slot index.
        if(length >= MAX_SCENE_COUNT ){
            length = MAX_SCENE_COUNT;
        }
        for (int i = 0; i < length; i++) {
            // The night icon follows the name, not the position, so a "Night" entry at index 2
            // gets the night image in slot 2.
            if (mNames[i].equals(SCENE_NAME_NIGHT)) {
                if (mNames[i].equals(selectedName)) {
                    imageViews[i].setImageResource(R.drawable.icon_night_white);
                } else {
                    imageViews[i].setImageResource(R.drawable.icon_night_hollow);
                }
            } else {
                if (mNames[i].equals(selectedName)) {
                    imageViews[i].setImageResource(R.drawable.icon_scene_white);
                } else {
                    imageViews[i].setImageResource(R.drawable.icon_scene_hollow);
                }
            }

            layouts[i].setVisibility(VISIBLE);
            imageViews[i].setEnabled(true);
            textViews[i].setText(mNames[i]);
            textViews[i].setVisibility(VISIBLE);
        }

        // With three names, slots 0-2 show, slot 3 stays invisible, slot 4 stays gone and the add
        // slot appears; with five names slot 4 takes the place of the add slot.
        if (length >= MAX_SCENE_COUNT) {
            layouts[SCENE_ADD].setVisibility(GONE);
            layouts[SCENE_FOUR].setVisibility(View.VISIBLE);
        } else {
            layouts[SCENE_ADD].setVisibility(VISIBLE);
            layouts[SCENE_FOUR].setVisibility(View.GONE);
            // Whenever fewer than five names are drawn, this shows the add image again even if
            // setAddSceneVisibility hid it.
            imageViews[SCENE_ADD].setVisibility(VISIBLE);
        }
    }

    /**
     * Highlights one slot by index after clearing all five; an index outside 0-4 leaves every slot
     * hollow.
     */
    private void setSceneIconSelected(int id) {
        imageViews[SCENE_NIGHT].setImageResource(R.drawable.icon_night_hollow);
        imageViews[SCENE_ONE].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_TWO].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_THREE].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_FOUR].setImageResource(R.drawable.icon_scene_hollow);
        if (id == SCENE_NIGHT) {
            imageViews[SCENE_NIGHT].setImageResource(R.drawable.icon_night_white);
        } else if (id >= SCENE_ONE && id <= SCENE_FOUR) {
            imageViews[id].setImageResource(R.drawable.icon_scene_white);
        }
    }

    @Override
    public void onClick(View v) {
        // While disabled, taps on any slot, including add, are dropped without calling listeners.
        if (!enableClick) {
            return;
        }
        String sceneName = null;
        switch (v.getId()) {
            case R.id.icon_scene_night:
                // A slot reports its name only if the array reaches that index; a tap on a slot
                // with no name is ignored.
                if (mNames != null && mNames.length > SCENE_NIGHT) {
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
                // The add button always reports this constant, even when no names were set.
                sceneName = SCENE_NAME_ADD_SCENE;
                break;
        }
        if (sceneName != null) {
            //call back
            for (OnSceneClickListener l : mListeners) {
                l.onSceneClick(sceneName);
            }
        }

    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false while disabled leaves the long press unconsumed.
        if (!enableClick) {
            return false;
        }
        String sceneName = null;
        switch (v.getId()) {
            case R.id.icon_scene_night:
                if (mNames != null && mNames.length > SCENE_NIGHT) {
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
            //call back
            for (OnSceneClickListener l : mListeners) {
                l.onSceneLongClick(sceneName);
            }
            // The long press is consumed only when listeners were told about it; a slot without a
            // name falls through to false.
            return true;
        }
        return false;
    }


    /**
     * Adds to the listener list rather than replacing an earlier listener.
     */
    public void setOnSceneClickListener(OnSceneClickListener l) {
        mListeners.add(l);
    }

    public void setEnableClick(boolean enableClick) {
        this.enableClick = enableClick;
    }

    /**
     * Only redraws icons and does not notify listeners; if the name is not in the list, no slot is
     * filled.
     */
    public void setSelectedName(String selectedName) {
        this.selectedName = selectedName;
        updateScenesName();
    }

    public String getSelectedName() {
        return selectedName;
    }

    /**
     * Changes only the add image, not its layout slot.
     */
    public void setAddSceneVisibility(int visibility) {
        imageViews[SCENE_ADD].setVisibility(visibility);
    }

    /**
     * Clears only the drawn highlight; selectedName is kept, so the next setSceneNames or
     * setSelectedName draws it filled again.
     */
    public void setSelectClear(){
        imageViews[SCENE_NIGHT].setImageResource(R.drawable.icon_night_hollow);
        imageViews[SCENE_ONE].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_TWO].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_THREE].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_FOUR].setImageResource(R.drawable.icon_scene_hollow);
    }
}
