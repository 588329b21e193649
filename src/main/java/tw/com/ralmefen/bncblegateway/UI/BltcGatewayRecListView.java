/*
 * Shows a header button above a ListView of recording files that can be multi-selected, marked as
 * viewed and given per-row download progress. setRecList rebuilds several parallel lists indexed
 * by row, plus a map keyed by file name, and installs a new adapter. Most other methods rely on
 * that state. Row clicks, checkbox changes, the visible range and header clicks are all reported
 * through an OnRecListCallBack. That callback is used without null checks, so
 * set_OnRecListCallBack must run before the user can touch the list. Download progress is driven
 * from outside by row index through setStartDownload, setDownloadProgress and setDownloadComplete.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.OnRecListCallBack;
import tw.com.ralmefen.bncblegateway.model.RecList;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGatewayRecListView extends RelativeLayout implements AbsListView.OnScrollListener, View.OnClickListener {
    /**
     * Parallel per-row lists: mFileNames holds full names and mNames the same names without their
     * last extension.
     */
    private ArrayList<String> mFileNames, mNames;
    private ArrayList<Integer> mIcons, mIconCaches, mProgresses;
    private ArrayList<RecList> mRecLists;
    private ListView recList;
    private BltcIconListAdapter adapter;
    /**
     * True from setRecList until the first onScroll with visible rows, which triggers one initial
     * visible-range report.
     */
    private boolean firstShow;
    /**
     * Last visible range reported by onScroll, used again when scrolling stops.
     */
    private int firstPosition, visibleCount;
    private boolean isDownload, startDownload;
    /**
     * Static reference to the most recently constructed view; getInstanst returns it whichever
     * instance it is called on.
     */
    public static BltcGatewayRecListView _ListViewInstance;
    public BltcGatewayRecListView getInstanst() {
        return _ListViewInstance;
    }
    private OnRecListCallBack _OnRecListCallBack;
    public void set_OnRecListCallBack(OnRecListCallBack mCallBack) {_OnRecListCallBack = mCallBack;}
    /**
     * Keyed by file name, so a duplicate name keeps only its later RecList while the row lists
     * keep both rows.
     */
    private HashMap<String, RecList> reclistMaps;
    private Button headerBtn;

    public BltcGatewayRecListView(Context context) {
        super(context);
        _ListViewInstance = this;
        isDownload = false;
        startDownload = false;
        reclistMaps = new HashMap<>();
        addView(LayoutInflater.from(context).inflate(R.layout.bltc_rec_list_view, null));
        headerBtn = (Button) findViewById(R.id.header_btn);
        headerBtn.setOnClickListener(this);
    }

    /**
     * Static, so the count is shared by all instances. It never drops below 0 and is reset by
     * setRecList and setDownloadComplete.
     */
    public static int isSelectedCount=0;

    public void setRecList(
            final Context context
            , final ArrayList<RecList> mRecLists
    ) {

        this.mRecLists = mRecLists;
        this.mFileNames = new ArrayList<>();
        this.mNames = new ArrayList<>();
        this.mIcons = new ArrayList<>();
        this.mIconCaches = new ArrayList<>();
        this.mProgresses = new ArrayList<>();
        reclistMaps.clear();
        isSelectedCount = 0;

        for (RecList data : mRecLists) {
            this.mFileNames.add(data.mFileName);
            this.mIcons.add(data.mView);
            this.mIconCaches.add(data.mViewCache);
            this.mProgresses.add(data.mProgress);
            // Everything from the last dot on is dropped: "rec01.wav" becomes "rec01", "a.b.c"
            // becomes "a.b", and a name with no dot is kept whole.
            int dot = data.mFileName.lastIndexOf(".");
            this.mNames.add(dot >= 0 ? data.mFileName.substring(0, dot) : data.mFileName);
            reclistMaps.put(data.mFileName, data);
        }

        firstShow = true;

        adapter = new BltcIconListAdapter(context);
        adapter.setItemType(BltcIconListAdapter.ItemType.REC_LIST);
        // Carries a download mode set earlier through setDownload into the newly built adapter.
        adapter.setDownload(isDownload);
        adapter.setSelectedMode(BltcIconListAdapter.SelectMode.MULTI_SELECT);
        adapter.setData(
              mIcons
            , mNames
            , mProgresses
            , mIconCaches
        );
        adapter.setOnItemClickListener_View(onItemClickListener);

        recList = (ListView) findViewById(R.id.gateway_listview);
        recList.setAdapter(adapter);
        recList.setOnScrollListener(this);
        // Releases each recycled row's bitmap so off-screen rows do not keep image memory.
        recList.setRecyclerListener(new AbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {
                // Free the bitmap of a recycled row
                ImageView iv=(ImageView) view.findViewById(R.id.bltc_item_icon);
                Drawable d=iv.getDrawable();
                if(d instanceof BitmapDrawable){
                    Bitmap b=((BitmapDrawable)d).getBitmap();
                    if(b!=null&&!b.isRecycled()){
                        iv.setImageBitmap(null);
                        b.recycle();
                        System.gc();
                    }
                }
            }
        });
    }

    public void setmIconViews(String mFileName) {
        // Does nothing before setRecList or for an empty list; otherwise adapter is known to
        // exist, since both are set together.
        if (mFileNames != null && mFileNames.size() > 0) {
            for (int i=0;i<mFileNames.size();i++) {
                if (mFileNames.get(i).equals(mFileName)) {
                    // Every row with that file name is updated, including duplicates, and so is
                    // its map entry.
                    mIcons.set(i, 1);
                }
            }
            RecList rec = reclistMaps.get(mFileName);
            if (rec != null) {
                rec.mView = 1;
                reclistMaps.put(rec.mFileName, rec);
            }

            adapter.setIcons(mIcons);
            adapter.notifyDataSetChanged();
        }
    }

    public void setNotifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    public void setHeader(String mDevice) {
        headerBtn.setText(mDevice);
    }

    public BltcIconListAdapter.OnItemClickListener_View onItemClickListener = new BltcIconListAdapter.OnItemClickListener_View() {
        @Override
        public void onItemClick_View(int mViewId, final int position) {
            switch (mViewId) {
                case R.id.layout_rec_file:
                    // Passes the full file name, extension included, for the tapped row.
                    _OnRecListCallBack.isClick(mFileNames.get(position));
                    break;
                case R.id.bltc_item_selected_mark_cbx:
                    // The adapter has already toggled the checkbox, so a newly checked row
                    // increments the count; for example, checking two rows and unchecking one
                    // leaves 1.
                    if (adapter.isSelected(position)) {
                        isSelectedCount += 1;
                    } else {
                        if (isSelectedCount > 0) isSelectedCount -= 1;
                    }
                    _OnRecListCallBack.isSelected(mFileNames.get(position), position, isSelectedCount);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns the checked rows in list order, as names without extensions; the result is empty
     * before any adapter exists.
     */
    public ArrayList<String> getSelected() {
        ArrayList<String> mResultNames = new ArrayList<>();
        if (adapter != null)
        for (int i=0;i<adapter.getmSelected().length;i++) {
            if (adapter.getmSelected()[i]) {
                mResultNames.add(mNames.get(i));
            }
        }
        return mResultNames;
    }

    public void setDownload(boolean isDownload) {
        // Stored even without an adapter so the next setRecList starts in this mode.
        this.isDownload = isDownload;
        if (adapter != null) {
            adapter.setDownload(isDownload);
        }
    }

    public void setStartDownload(int index,  boolean isDownload) {
        if (adapter != null) {
            adapter.setStartDownload(index, isDownload);
            adapter.notifyDataSetChanged();
        }
    }

    public void setDownloadProgress(int index,  int process) {
        if (adapter != null) {
            adapter.setDownloadProgress(index, process);
            adapter.notifyDataSetChanged();
        }
    }

    public void setDownloadComplete(){
        // Clears every row's selection, download flag and progress, and leaves download mode.
        isSelectedCount = 0;
        isDownload = false;
        if (adapter != null) {
            adapter.setDownload(false);
            for (int i = 0; i < mNames.size(); i++) {
                adapter.setSelected(i, false);
                adapter.setStartDownload(i, false);
                adapter.setDownloadProgress(i, 0);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Scrolls to the first row whose full file name matches and marks it as downloading at 0
     * progress. It returns that row index, or -1 when no row matches.
     */
    public int setListSmoothScrollToPosition(String fileName) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "fileName: " + fileName);
        for (int i=0;i<mFileNames.size();i++) {
            if (mFileNames.get(i).equals(fileName)) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "i: " + i + ", mFileNames.get(i): " + mFileNames.get(i));
                recList.smoothScrollToPosition(i);
                setStartDownload(i, true);
                setDownloadProgress(i, 0);
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling stops, the file names of rows firstPosition to
        // firstPosition+visibleCount-1 are reported; for example, 3 and 5 give rows 3 through 7.
        if (scrollState == SCROLL_STATE_IDLE) {
            ArrayList<String> filenames = new ArrayList<>();
            for (int i=firstPosition;i<firstPosition+visibleCount;i++) {
                filenames.add(mFileNames.get(i));
            }

            _OnRecListCallBack.isScroll(filenames, reclistMaps, firstPosition, visibleCount);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstPosition, int visibleCount, int totalItemCount) {
        this.firstPosition = firstPosition;
        this.visibleCount = visibleCount;
        // Scroll-state changes only come from user scrolling, so the first layout with visible
        // rows sends the initial report here, once per setRecList.
        if (this.firstShow && this.visibleCount > 0) {
            firstShow = false;
            ArrayList<String> filenames = new ArrayList<>();
            for (int i=this.firstPosition;i<this.firstPosition+this.visibleCount;i++) {
                filenames.add(mFileNames.get(i));
            }

            _OnRecListCallBack.isScroll(filenames, reclistMaps, this.firstPosition, this.visibleCount);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_btn:
                _OnRecListCallBack.headerBtnClick();
                break;
            default:
                break;
        }
    }

    public void refresh() {
    }
}
