package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.R;

/**
 * Seek bar that shows a text bubble above its thumb. The bubble is added to the Activity's content
 * view, not to this view's parent, so the context passed in must be an Activity.
 */
public class BubbleChatSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    private final String TAG = getClass().getSimpleName();

    public enum BubbleChatDisplayMode {
        AlwaysOff,
        AutoHide,
        AlwaysOn
    }

    private TextView mBubbleText;
    private RelativeLayout mBubbleChat;
    private ViewGroup mViewGroup;
    private Context mContext;

    private OnSeekBarChangeListener mListener = null;

    private float xInActivity;
    private float yInActivity;

    private BubbleChatDisplayMode mDisplayMode = BubbleChatDisplayMode.AutoHide;

    /**
     * Initialization
     *
     * @param context
     */
    public BubbleChatSeekBar(Context context) {
        super(context);
        init(context);
    }

    /**
     * Initialization
     *
     * @param context
     * @param attrs
     */
    public BubbleChatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Initialization
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public BubbleChatSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Initialization
     *
     * @param context
     */
    private void init(Context context) {
        mContext = context;

        addBubbleChat();

        // Registers itself through super because this class overrides setOnSeekBarChangeListener.
        // Events are handled here first and then forwarded to mListener.
        super.setOnSeekBarChangeListener(this);
    }

    /**
     * Add a BubbleChat for text
     */
    private void addBubbleChat() {
        mBubbleChat = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.layout_bubble_chat, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(dpToPx(mContext, 60), dpToPx(mContext, 40));
        mBubbleChat.setLayoutParams(params);
        mBubbleText = (TextView) mBubbleChat.findViewById(R.id.text_message);

        // Throws ClassCastException if the context is not an Activity. The bubble goes into
        // android.R.id.content so it can be drawn outside the seek bar's bounds.
        mViewGroup = (ViewGroup) ((Activity) mContext).findViewById(android.R.id.content);
        mViewGroup.addView(mBubbleChat);

        // Raises the bubble above its siblings in the content view.
        ViewCompat.setTranslationZ(mBubbleChat, 99);

        // This runs from the constructor, where mDisplayMode still holds its default AutoHide, so
        // the bubble always starts invisible.
        if (mDisplayMode == BubbleChatDisplayMode.AlwaysOn)
            mBubbleChat.setVisibility(VISIBLE);
        else
        mBubbleChat.setVisibility(INVISIBLE);
    }

    /**
     * Update text to the BubbleChat
     *
     * @param text
     */
    public void setBubbleText(String text) {
        mBubbleText.postInvalidate();
        mBubbleText.setText(text);
    }

    /**
     * Set position of the BubbleChat
     *
     * @param seekBar
     */
    private void updateBubbleChat(SeekBar seekBar) {

        Drawable thumbDrawable = getThumb();

        // The thumb's bounds start at the left padding.
        int sbBegin = getPaddingLeft();

        int thumbLeft = thumbDrawable.copyBounds().left;
        int thumbWidth = thumbDrawable.getIntrinsicWidth();

        // With no thumb offset, the anchor is the thumb centre. For example, padding 16, left 100
        // and width 40 gives 136.
        if (getThumbOffset() == 0) {
            sbBegin += thumbLeft + thumbWidth / 2;
        } else
            sbBegin += thumbLeft;

        int[] xy = new int[]{getRelativeLeft(seekBar), getRelativeTop(seekBar)};

        // Centres the bubble on the anchor. For example, seek bar left 16, anchor 120 and bubble
        // width 180 gives x = 16 + 120 - 90 = 46.
        int posInActivity = xy[0] + sbBegin - mBubbleChat.getWidth() / 2;
        mBubbleChat.setX(posInActivity);

        int SeekBarHeight = seekBar.getHeight();
        int BubbleChatHeight = mBubbleChat.getHeight();

        // Places the bubble one seek-bar height plus its own height above the seek bar top. For
        // example, top 500, height 60 and bubble 120 gives y = 320.
        float yPos = xy[1] - SeekBarHeight - BubbleChatHeight;

        mBubbleChat.setY(yPos);
    }

    /**
     * Adds up getLeft() along the parent chain until the parent is the content view that holds
     * the bubble. Every parent below it must be a View.
     */
    private int getRelativeLeft(View view) {
        if (view.getParent() == mViewGroup)
            return view.getLeft();
        else
            return view.getLeft() + getRelativeLeft((View) view.getParent());
    }

    private int getRelativeTop(View view) {
        if (view.getParent() == mViewGroup)
            return view.getTop();
        else
            return view.getTop() + getRelativeTop((View) view.getParent());
    }

    /**
     * BubbleChat visibility setting
     *
     * @param visibility
     */
    private void setBubbleChatVisibility(int visibility) {
        mBubbleChat.setVisibility(visibility);
    }

    /**
     * DP to PX
     *
     * @param context
     * @param dp
     * @return
     */
    private int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. For example, 60 dp at density 2.625 is 157.5 + 0.5, which
        // becomes 158.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Set seekbar change listener
     *
     * @param l
     */
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // Replaces any earlier listener. Only one external listener receives the forwarded
        // callbacks.
        mListener = l;
    }

    /**
     * Callback when touch event is released.
     *
     * @param seekBar
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // Hides the bubble on release unless the mode is AlwaysOn.
        if (mDisplayMode != BubbleChatDisplayMode.AlwaysOn)
            setBubbleChatVisibility(INVISIBLE);

        if (mListener != null) {
            mListener.onStopTrackingTouch(seekBar);
        }
    }

    /**
     * Callback when touch event is occurred.
     *
     * @param seekBar
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        // Shows the bubble on touch unless the mode is AlwaysOff.
        if (mDisplayMode != BubbleChatDisplayMode.AlwaysOff)
            setBubbleChatVisibility(VISIBLE);

        if (mListener != null) {
            mListener.onStartTrackingTouch(seekBar);
        }
    }

    /**
     * Callback while progress value is changed.
     *
     * @param seekBar
     * @param progress
     * @param fromUser
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // update BubbleChat position
        updateBubbleChat(seekBar);

        if (mListener != null) {
            mListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Hiding the seek bar also hides the bubble. Showing it brings the bubble back only in
        // AlwaysOn, because in AutoHide the bubble appears on touch.
        if (visibility == VISIBLE) {
            if (mDisplayMode == BubbleChatDisplayMode.AlwaysOn)
                mBubbleChat.setVisibility(VISIBLE);
        } else
            mBubbleChat.setVisibility(visibility);
    }

    /**
     * Set when the BubbleChat is shown
     *
     * @param mode
     */
    public void setDisplayMode(BubbleChatDisplayMode mode) {
        mDisplayMode = mode;
        // The new mode takes effect at once. AutoHide and AlwaysOff both hide the bubble until the
        // next touch.
        if (mDisplayMode == BubbleChatDisplayMode.AlwaysOn)
            setBubbleChatVisibility(VISIBLE);
        else
            setBubbleChatVisibility(INVISIBLE);
    }

    /**
     * Repositions the bubble on every draw, so it follows layout changes as well as progress
     * changes.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // update BubbleChat position
        updateBubbleChat(this);
    }

}
