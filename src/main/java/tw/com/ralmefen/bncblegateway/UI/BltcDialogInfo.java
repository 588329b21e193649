/*
 * Displays a title and a message in a custom dialog that has no buttons of its own. Because
 * outside touches are turned off, it closes only through a cancel such as the back key or a
 * dismiss called by other code.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.R;

public class BltcDialogInfo extends Dialog
{
    private Context mContext;

    private TextView mTitle;
    private TextView mMessage;

    public BltcDialogInfo(@NonNull Context context)
    {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        mContext = context;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_bltc_info);
        // A transparent background lets the layout's own shape show instead of the default frame.
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
        mMessage = (TextView)findViewById(R.id.dialog_bltc_message);

        this.setCanceledOnTouchOutside(false);
    }

    public void setTitle(String title)
    {
        mTitle.setText(title);
    }

    public void setMessage(String msg)
    {
        mMessage.setText(msg);
    }

    public interface OnButtonClickListener
    {
        void onPositiveButtonClick(View view);
        void onNegativeButtonClick(View view);
    }

}
