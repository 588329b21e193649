/*
 * Lets the user pick one photo from the gallery and stores it as the gateway's picture. onCreate
 * sets the static TakePhotoUtil options (single pick, JPEG compressed at quality 90 within 1080 by
 * 1080), registers the photo callback and opens the gallery at once. onActivityResult must hand
 * each result to TakePhotoUtil so that the callback runs. The chosen bitmap is shown in the
 * preview and passed to setGatewayBitmapView, which writes it to the cache directory under the
 * gateway MAC and updates the gateway row in EBEEDB. Confirm only finishes; reselect opens the
 * gallery again.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.kongzue.takephoto.TakePhotoUtil;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEAppcompatActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.ExternalStorage.ExternalStorage;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcAlbumActivity extends Bltc_eBEEAppcompatActivity implements View.OnClickListener{

    /*全域變數*/
    private ImageView imgview;
    /*全域物件*/
    private EBEEDB eBEEDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_album);
        // POSITION extra from the caller; 0 when it is absent.
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        eBEEDB = new EBEEDB(this);
        imgview = findViewById(R.id.image_select_album);

        ImageView back = (ImageView) findViewById(R.id.image_back);
        back.setOnClickListener(this);

        BltcTwoButtonBar bar = findViewById(R.id.two_button_bar);
        bar.setLeftButtonName(getString(R.string.button_confirm));
        bar.setRightButtonName(getString(R.string.button_reselect));
        bar.setOnTwoButtonClickListener(new BltcTwoButtonBar.OnTwoButtonClickListener() {
            @Override
            public void clickLeft() {
                setIntentFinish();
            }

            @Override
            public void clickRight() {
                // Reselect reuses the callback registered below, so a new pick replaces both the
                // preview and the saved file.
                TakePhotoUtil.getInstance(BltcAlbumActivity.this).doOpenGallery();
            }
        });


        // These are static fields of TakePhotoUtil, so they hold for every later use of it, not
        // only here; they are set before the gallery opens below.
        TakePhotoUtil.ALLOW_MULTIPLE = false;
        TakePhotoUtil.COMPRESSED_PICS = true;
        TakePhotoUtil.DEFAULT_QUALITY = 90;
        TakePhotoUtil.DEFAULT_MAX_WIDTH = 1080;
        TakePhotoUtil.DEFAULT_MAX_HEIGHT = 1080;
        TakePhotoUtil.DEFAULT_PIC_TYPE = Bitmap.CompressFormat.JPEG;

        // The callback is registered before doOpenGallery, so the first pick already has somewhere
        // to go.
        TakePhotoUtil.getInstance(this).setReturnPhoto(new TakePhotoUtil.ReturnPhoto() {
            @Override
            public void onGetPhotos(String[] photos) {
                // Only photos[0] is shown and saved, which fits ALLOW_MULTIPLE being false; the
                // URI is decoded twice, once for the preview and once for storage.
                imgview.setImageBitmap(TakePhotoUtil.getInstance(BltcAlbumActivity.this).getBitmapFromUri(photos[0]));
                setGatewayBitmapView(TakePhotoUtil.getInstance(BltcAlbumActivity.this).getBitmapFromUri(photos[0]));
                for (String s : photos) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), s);
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                // A failed load leaves the previous preview and the stored picture unchanged.
                Toast.makeText(BltcAlbumActivity.this, "Unable to load the selected photo", Toast.LENGTH_SHORT).show();

            }
        });
        //選取照片
        TakePhotoUtil.getInstance(this).doOpenGallery();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setGatewayBitmapView(Bitmap bitmap){
        DBItem gateway_dbItem = new DBItem();
        ExternalStorage externalStorage = new ExternalStorage();
        //把圖片更新到暫存區
        externalStorage.startCacheWrite(bitmap, this.getCacheDir().getPath(), eBEE_gateway.mMac + ".jpg");
        //更新資料庫
        DBItem dbItem = gateway_dbItem.putGatewayItemToJSON(eBEE_gateway);
        // The row is rebuilt from eBEE_gateway alone; the bitmap is not passed, it lives only in
        // the cache file named by mMac.
        boolean result =  eBEEDB.update(dbItem);
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "update: " + result);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the gallery result would not reach TakePhotoUtil, and neither
        // onGetPhotos nor onError would run.
        TakePhotoUtil.getInstance(this).onActivityResult(requestCode, resultCode, data);
    }

    private void setIntentFinish() {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "finish");
        // Confirm only closes the screen, because the photo was already saved when it was picked.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                // The back icon acts like the system back key.
                onBackPressed();
                break;
        }
    }
}
