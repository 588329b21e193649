/*
 * Shows a help web page inside a WebView, choosing its address from the device's default language,
 * and mirrors the page's title and load progress into the screen's own title text and progress
 * bar. onCreate inflates the layout and calls initView before initData, because initData
 * configures and loads through the views that initView looks up. The chrome and view clients
 * update the title and progress bar while a page loads. Links with other schemes, and downloads,
 * are handed to other apps through ACTION_VIEW intents. Back, from the on-screen arrow or the
 * system key, walks the WebView history first and closes the screen only when there is no earlier
 * page.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Extends Bltc_eBEEActivity, from which it inherits the eBEE_position and eBEE_gateway fields used
 * below.
 */
public class BltcGatewayInstructionsActivity extends Bltc_eBEEActivity implements View.OnClickListener {
    private ImageView imgBack;
    private ProgressBar pbWebBase;
    private TextView tvTitle;

    private WebView webBase;
    /**
     * Address that initData loads; it stays empty until initData picks one from the language.
     */
    private String webPath="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_instructions);
        // Index passed by the caller under "POSITION", stored in the inherited field; it defaults
        // to 0 when the extra is absent.
        eBEE_position = getIntent().getIntExtra("POSITION",0);
        imgBack = findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        // Pans the window instead of resizing it when the soft keyboard opens, so the WebView
        // keeps its size and the window shifts to keep the focused field visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initView();
        initData();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                // Follows the same history-first rule as onBackPressed: the arrow steps back
                // through pages visited in the WebView and closes the screen only from the first
                // page.
                if(webBase.canGoBack()) {
                    webBase.goBack();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private void initView() {
        tvTitle = findViewById(R.id.main_title);
        pbWebBase = findViewById(R.id.pb_web_base);
        webBase = findViewById(R.id.web_base);
    }

    private void initData() {
        // WebChromeClient reports progress from 0 to 100, so this maximum lets onProgressChanged
        // pass the value straight through.
        pbWebBase.setMax(100);

        // Only the language part of the locale is compared, so zh-TW and zh-CN both match
        // Locale.TAIWAN's "zh", and en-GB matches Locale.US's "en"; any other language, for
        // example "de", falls to the last branch and gets the same page as the US branch.
        String currentLanguage=Locale.getDefault().getLanguage();
        if(eBEE_gateway.mType != 0) {
            if(currentLanguage.equals(Locale.TAIWAN.getLanguage())) {
                webPath="https://ipcmlampiiitw.weebly.com/";
            } else if(currentLanguage.equals(Locale.US.getLanguage())) {
                webPath="https://ipcmlampiiien.weebly.com/";
            } else if(currentLanguage.equals(Locale.JAPAN.getLanguage())) {
                webPath="https://ipcmlampiiijp.weebly.com/";
            } else {
                webPath="https://ipcmlampiiien.weebly.com/";
            }
        } else {
            if(currentLanguage.equals(Locale.TAIWAN.getLanguage())) {
                webPath="https://ipcmlampiiitw.weebly.com/";
            } else if(currentLanguage.equals(Locale.US.getLanguage())) {
                webPath="https://ipcmlampiiien.weebly.com/";
            } else if(currentLanguage.equals(Locale.JAPAN.getLanguage())) {
                webPath="https://ipcmlampiiijp.weebly.com/";
            } else {
                webPath="https://ipcmlampiiien.weebly.com/";
            }
        }


        WebSettings webBaseSetting = webBase.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // LOAD_CACHE_ELSE_NETWORK serves a cached copy even when it has expired and uses the
            // network only when nothing is cached, so the page can open without a connection after
            // one visit.
            webBaseSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        //舊版本延後至頁面載入完成後才載入圖片
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webBaseSetting.setLoadsImagesAutomatically(true);
        } else {
            webBaseSetting.setLoadsImagesAutomatically(false);
        }
        //Android 開啟硬體加速
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webBase.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webBase.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        //JavaScript
        webBaseSetting.setJavaScriptEnabled(true);
        //縮放
        webBaseSetting.setSupportZoom(true);
        webBaseSetting.setBuiltInZoomControls(true);
        webBaseSetting.setDisplayZoomControls(false);
        //自適應屏幕
        webBaseSetting.setUseWideViewPort(true);
        webBaseSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webBaseSetting.setLoadWithOverviewMode(true);
        //儲存使用者申請資料
        webBaseSetting.setDatabaseEnabled(true);
        //記住密碼
        webBaseSetting.setSavePassword(true);
        //要求localStorage
        webBaseSetting.setDomStorageEnabled(true);
        webBase.setSaveEnabled(true);
        // Keeps the screen from sleeping while this WebView is shown.
        webBase.setKeepScreenOn(true);

        webBase.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Replaces the layout's title with the page's own title each time the WebView
                // reports one.
                tvTitle.setText(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                pbWebBase.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
        webBase.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // On versions where initData turned image loading off, this turns it on once the
                // first page finishes; the setting then stays on, so later pages load their images
                // normally.
                if(!webBase.getSettings().getLoadsImagesAutomatically()){
                    webBase.getSettings().setLoadsImagesAutomatically(true);
                }
                pbWebBase.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // onPageStarted shows the bar and onPageFinished hides it, so the bar is visible
                // only while a page is loading.
                pbWebBase.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Schemes other than http and https, such as tel: or mailto:, go to whichever app
                // handles them; if no app does, startActivity throws and the exception is only
                // printed. Returning true stops the WebView from trying to load the link itself.
                if (!(url.startsWith("http:") || url.startsWith("https:"))) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // http and https links are loaded in this same WebView, so they stay inside the
                // screen.
                view.loadUrl(url);
                return false;
            }
        });

        webBase.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength)
            {
                // The WebView does not save the file; its URL is opened with ACTION_VIEW so
                // another app handles the download.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
        webBase.loadUrl(webPath);
        ShowMessenge.DbgLog(getClass().getSimpleName(), webPath);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the address of the page currently displayed under the key "url".
        outState.putString("url", webBase.getUrl());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only logs the new orientation; any exception raised here, including one from the
        // superclass call, is swallowed.
        try {
            super.onConfigurationChanged(newConfig);
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "onConfigurationChanged_ORIENTATION_LANDSCAPE");
            } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "onConfigurationChanged_ORIENTATION_PORTRAIT");
            }
        } catch (final Exception e) {
        }
    }

    @Override
    public void onBackPressed()
    {
        final WebView mWebView = webBase;

        // The activity's default back handling runs only when the WebView has no earlier page to
        // return to.
        if (mWebView.canGoBack())
        {
            mWebView.goBack();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void ebee_notifyPairMode(String uid, boolean pair) {

    }

    @Override
    protected void ebee_notifyOTAMode(String uid, boolean stat) {

    }
}
