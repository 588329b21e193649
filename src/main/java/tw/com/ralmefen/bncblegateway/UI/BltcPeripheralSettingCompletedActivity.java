/*
 * Shows a confirmation screen after a peripheral's first setup, using an image and a message
 * chosen by the node type in the launching intent. When the inherited eBEE_gateway is set, each
 * resume schedules a return to MainActivity one second later, carrying eBEE_position.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;

public class BltcPeripheralSettingCompletedActivity extends Bltc_eBEEActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_peripheral_setting_completed);
        setView();
    }

    // 首次設定完成顯示畫面
    private void setView(){

        ImageView imageView = (ImageView)findViewById(R.id.image_peripheral);
        TextView textView = (TextView)findViewById(R.id.setting_complete);

        // onCreate already runs on the UI thread, so this block runs at once. The "TYPE" extra
        // defaults to TYPE_SWITCH when absent. Types not listed here, such as TYPE_RGB, leave the
        // layout's own image and text.
        runOnUiThread(() -> {
            int type = getIntent().getIntExtra("TYPE",BltcNodesIconListAdapter.TYPE_SWITCH);
            switch (type)
            {
                case BltcNodesIconListAdapter.TYPE_SWITCH: //SWITCH
                    imageView.setImageResource(R.drawable.switch_logo);
                    textView.setText(getString(R.string.light_switch_message_complete));
                    break;
                case BltcNodesIconListAdapter.TYPE_REMOTE: // remote
                    imageView.setImageResource(R.drawable.remote_logo);
                    textView.setText(getString(R.string.light_remote_message_complete));
                    break;
                case BltcNodesIconListAdapter.TYPE_MOTION: // MOTION
                    imageView.setImageResource(R.drawable.motion_logo);
                    textView.setText(getString(R.string.light_motion_message_complete));
                    break;
                case BltcNodesIconListAdapter.TYPE_TRIAC: // TRIAC
                    imageView.setImageResource(R.drawable.triac_logo);
                    textView.setText(getString(R.string.light_triac_message_complete));
                    break;
                // Shares the triac logo but shows its own message.
                case BltcNodesIconListAdapter.TYPE_TRIAC_1_10V: // TRIAC_1_10
                    imageView.setImageResource(R.drawable.triac_logo);
                    textView.setText(getString(R.string.light_triac_1_10_message_complete));
                    break;
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Handler handler = new Handler();
        // Without a gateway the screen stays up. If MainActivity is already in the task, CLEAR_TOP
        // with SINGLE_TOP brings it forward, finishes this activity and any others above it, and
        // delivers the intent through onNewIntent instead of recreating MainActivity.
        if(eBEE_gateway != null){
            handler.postDelayed(() -> {
                Intent intent= new Intent(BltcPeripheralSettingCompletedActivity.this,MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("POSITION",eBEE_position);
                startActivity(intent);
            },1000);
        }

    }
}
