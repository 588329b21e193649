/*
 * Opens a view intent for a fixed web URI and logs the path and a query value of the URI that
 * launched this activity. After 100 ms it finishes and starts BltcHomeActivity with the extra
 * FIREBASE set to "push". If any step in the try block throws, a toast is shown and the delayed
 * redirect is never scheduled.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcURLSchemeActivity extends Bltc_eBEEActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_urlscheme);

        Uri uri = Uri.parse("https://app.example");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            // A negative request code delivers no result, so this acts like startActivity.
            startActivityForResult(intent, -1);
            // getData is null when launched without a URI, so the logging is skipped then.
            // A missing handler for the view intent lands in the catch below.
            Uri data = getIntent().getData();
            if (data != null) {
                String scheme = data.getPath();
                //just print the scheme path
                ShowMessenge.DbgLog(getClass().getSimpleName(), "scheme_path: "+ scheme);
                //parse parameter
                String path = data.getQueryParameter("");
                ShowMessenge.DbgLog(getClass().getSimpleName(), "device_detail: "+ path);
            }

            // The Handler is created on the main thread in onCreate, so run executes on the UI
            // thread after 100 ms.
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    Intent intent = new Intent(BltcURLSchemeActivity.this, BltcHomeActivity.class);
                    intent.putExtra("FIREBASE", "push");
                    // finish is called first so this activity leaves the back stack. The new
                    // activity still starts from this context.
                    finish();
                    startActivityForResult(intent, 0);
                }
            }, 100);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception above lands here. This skips the redirect, and the user stays on this
            // screen.
            Toast.makeText(this, "没有匹配的APP，请下载安装", Toast.LENGTH_SHORT).show();
        }
    }



}
