/*
 * Events from a recording list view: header button clicks, scrolling over a range of file names
 * with their RecList entries, selection with player and download progress, and item clicks.
 */
package tw.com.ralmefen.bncblegateway.model;

import java.util.ArrayList;
import java.util.HashMap;

public interface OnRecListCallBack {
    void headerBtnClick();

    void isScroll(ArrayList<String> fileNames, HashMap<String, RecList> normalRecListHashMap, int start, int end);

    void isSelected(String fileName, int player, int downloadProgress);

    void isClick(String fileName);
}
