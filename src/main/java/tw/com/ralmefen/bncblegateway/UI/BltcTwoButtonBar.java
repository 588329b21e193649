/*
 * Shows a bar with a left and a right button inflated from a layout. Clicks on either button go to
 * clickLeft or clickRight of one optional listener. Callers set the labels, the left button's
 * background and its enabled state. The listener is null until it is set, and clicks are dropped
 * until then.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import tw.com.ralmefen.bncblegateway.R;

public class BltcTwoButtonBar extends LinearLayout implements View.OnClickListener {

    private Context mContext;

    private Button mButtonLeft;
    private Button mButtonRight;

    /**
     * Only one listener is kept. Setting a new one replaces the old, and null stops click
     * delivery.
     */
    private OnTwoButtonClickListener mListener;

    public interface OnTwoButtonClickListener {
        void clickLeft();
        void clickRight();
    }

    public BltcTwoButtonBar(Context context) {
        super(context);
        init(context);
    }

    public BltcTwoButtonBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BltcTwoButtonBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init( Context context ) {
        mListener = null;

        mContext = context;

        // Attaches the layout to this view, so the two button lookups below find its children.
        inflate(mContext, R.layout.widget_two_button_bar, this);

        mButtonLeft = findViewById( R.id.button_raduis_left );
        mButtonRight = findViewById( R.id.button_raduis_right );

        mButtonLeft.setOnClickListener( this );
        mButtonRight.setOnClickListener( this );
    }

    public void setLeftButtonName( String name ) {
        mButtonLeft.setText( name );
    }

    public void setRightButtonName( String name ) {
        mButtonRight.setText( name );
    }

    /**
     * Takes a drawable resource id and uses it as the background, not as a color value.
     */
    public void setLeftButtonColor( int drawable ) { mButtonLeft.setBackgroundResource( drawable );};

    public void setLeftButtonEnable( boolean enable ) { mButtonLeft.setEnabled( enable ); }

    @Override
    public void onClick(View v) {
        // Clicks are routed by view id. The left button calls clickLeft and the right button calls
        // clickRight.
        switch ( v.getId() ) {

            case R.id.button_raduis_left :

                if ( mListener != null ) mListener.clickLeft();

                break;

            case R.id.button_raduis_right :

                if ( mListener != null ) mListener.clickRight();

                break;
        }
    }

    public void setOnTwoButtonClickListener(OnTwoButtonClickListener listener) {
        mListener = listener;
    }

    /**
     * Returns the label currently shown, such as the text last passed to setRightButtonName.
     */
    public String getRightButtonName() {
        return mButtonRight.getText().toString();
    }
}
