/*
 * Saves and loads a single setting, whether to show the guide page, in a private SharedPreferences
 * file. The load returns true until a value has been saved.
 */
package tw.com.ralmefen.bncblegateway.model;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

public class MiscSetting {
    private static final String miscSettingFileName = "MiscSetting";
    private static final String keyIsShowGuidePage = "isShowGuidePage";

    public static void saveIsShowGuidePage(Activity context, boolean isShow){
        SharedPreferences pref = context.getSharedPreferences(miscSettingFileName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(keyIsShowGuidePage, isShow);
        // commit writes to storage before it returns, so the read-back on the next line sees the
        // new value. Its success result is ignored.
        editor.commit();
        Log.d("MISC", "loadIsShowGuidePage,test="+loadIsShowGuidePage(context));
    }

    public static boolean loadIsShowGuidePage(Activity context){
        SharedPreferences pref = context.getSharedPreferences(miscSettingFileName, Activity.MODE_PRIVATE);
        // true is the default when nothing has been saved yet, so the guide page shows on first
        // run.
        return pref.getBoolean(keyIsShowGuidePage,true);
    }

}
