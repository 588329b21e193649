/*
 * Binds rows for lists and grids of icons and names in one of several row layouts, chosen by an
 * ItemType set before display. Data lives in parallel lists indexed by row position, and mNames
 * drives the row count. Each setData variant replaces those lists and usually resets the per-row
 * selection and download flags. getView inflates the layout for the current type and fills it. It
 * then attaches an OnIconClickListener that updates mSelected and forwards clicks to registered
 * listeners. Callers read the selection back through isSelected or getmSelected and change
 * download state through the setters at the end.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import tw.com.ralmefen.bncblegateway.ExternalStorage.ExternalStorage;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcIconListAdapter extends BaseAdapter {
    private String TAG = getClass().getSimpleName();

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Drawable resource ids shown as row icons in every type except REC_LIST and UPnP_LIST,
     * indexed like mNames.
     */
    private ArrayList<Integer> mIcons = new ArrayList<>();
    private ArrayList<Integer> mIconCaches = new ArrayList<>();
    /**
     * Per-row selection mark images, used only after setDataList has set mainList.
     */
    private ArrayList<Integer> mSelectedIcons = new ArrayList<>();
    private ArrayList<String> mNames = new ArrayList<>();

    /**
     * Download percentage for each REC_LIST row, filled by the four-argument setData and updated
     * by setDownloadProgress.
     */
    private ArrayList<Integer> mProgresses = new ArrayList<Integer>();
    private ArrayList<String> mVersions = new ArrayList<>();
    private boolean mIsSelectedable = true;
    private boolean mShowSelectedIcon = true;
    /**
     * Single mark image shared by all selected rows when mainList is false.
     */
    private int mSelectedIcon;
    /**
     * One selection flag per row. It is reallocated by every setData variant and by setDataList,
     * but not by setStringData.
     */
    private boolean[] mSelected;
    private ArrayList<OnItemLongClickListener> mOnItemLongClickListeners = new ArrayList<OnItemLongClickListener>();
    private ArrayList<OnItemClickListener> mOnItemClickListeners = new ArrayList<OnItemClickListener>();
    private ArrayList<OnItemClickListener_View> mOnItemClickListener_Views = new ArrayList<>();
    private boolean mIsMultiSelectable = false;
    /**
     * Marks which REC_LIST rows have begun downloading. A row's progress bar shows only when its
     * flag is set, download mode is on and the row is selected.
     */
    private boolean[] startDownload;
    private boolean isDownload;
    /**
     * Switches the default row type between the shared mark image and the per-row marks in
     * mSelectedIcons.
     */
    private boolean mainList;
    private ItemType mItemType = ItemType.GRIDVIEW;
    private ArrayList<String> mAddrs  = new ArrayList<>();

    public enum SelectMode {
        NO_SELECT,
        SINGLE_SELECT,
        MULTI_SELECT
    }

    public enum ItemType {
        GATEWAY_SETTING,
        NEW_DEVICES,
        UPnP_LIST,
        GRIDVIEW,
        REC_LIST,
        MESH_OTA
    }

    /**
     * One instance per bound row. It keeps that row's position and handles both click and long
     * click, and in REC_LIST also clicks on the checkbox and the file layout.
     */
    private class OnIconClickListener implements View.OnClickListener, View.OnLongClickListener {
        private int mPosition;

        public OnIconClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            // In REC_LIST only a checkbox click changes the selection, but every click on the row,
            // the layout or the checkbox goes to the view listeners along with the view id.
            if (mItemType == ItemType.REC_LIST) {
                if (v.getId() == R.id.bltc_item_selected_mark_cbx) {
                    if (mIsSelectedable) {
                        if (mIsMultiSelectable) {
                            // In multi-select mode a click toggles this row alone. In
                            // single-select mode all flags are cleared first: with row 0 selected,
                            // a click on row 2 leaves only row 2 selected.
                            mSelected[mPosition] = !mSelected[mPosition];
                        } else {
                            Arrays.fill(mSelected, false);
                            mSelected[mPosition] = true;
                        }
                        notifyDataSetChanged();
                    } else {
                        // When selection is off, the click clears this row's flag without a
                        // redraw.
                        mSelected[mPosition] = false;
                    }
                }

                if (mOnItemClickListener_Views.size() > 0) {
                    for (OnItemClickListener_View onItemClickListener_View : mOnItemClickListener_Views) {
                        onItemClickListener_View.onItemClick_View(v.getId(), mPosition);
                    }
                }
            } else {
                if (mIsSelectedable) {
                    if (mIsMultiSelectable) {
                        mSelected[mPosition] = !mSelected[mPosition];
                    } else {
                        Arrays.fill(mSelected, false);
                        mSelected[mPosition] = true;
                    }
                    notifyDataSetChanged();
                } else {
                    mSelected[mPosition] = false;
                }

                if (mOnItemClickListeners.size() > 0) {
                    for (OnItemClickListener i : mOnItemClickListeners) {
                        i.onItemClick(mPosition);
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Listeners receive the row position minus one, so a long press on row 3 reports 2.
            // The press is consumed only when at least one listener is registered.
            if (mOnItemLongClickListeners.size() > 0) {
                for (OnItemLongClickListener i : mOnItemLongClickListeners) {
                    i.onItemLongClick(mPosition-1);
                }

                return true;
            }

            return false;
        }
    }

    public BltcIconListAdapter(@NonNull Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mainList = false;
    }

    /**
     * Replaces icons and names. It turns download mode off and sizes fresh all-false download and
     * selection arrays to the name count, leaving versions, progress and addresses as they were.
     */
    public void setData(@NonNull ArrayList<Integer> iconIdList, @NonNull ArrayList<String> nameList) {
        mIcons.clear();
        mNames.clear();

        mIcons.addAll(iconIdList);
        mNames.addAll(nameList);

        isDownload = false;
        startDownload = new boolean[nameList.size()];
        Arrays.fill(startDownload, Boolean.FALSE);

        mSelected = new boolean[nameList.size()];
        Arrays.fill(mSelected, Boolean.FALSE);

    }

    /**
     * Used for MESH_OTA rows, whose version text is read by position. It resets selection but
     * leaves the download flags and startDownload as they were.
     */
    public void setData(@NonNull ArrayList<Integer> iconIdList, @NonNull ArrayList<String> nameList, @NonNull ArrayList<String> ver_list) {
        mVersions.clear();
        mIcons.clear();
        mNames.clear();

        mVersions.addAll(ver_list);
        mIcons.addAll(iconIdList);
        mNames.addAll(nameList);

        mSelected = new boolean[nameList.size()];
        Arrays.fill(mSelected, Boolean.FALSE);
    }

    /**
     * Supplies names and addresses for UPnP_LIST rows. Those rows read no selection state, so
     * mSelected is not allocated here.
     */
    public void setStringData(@NonNull ArrayList<String> nameList,@NonNull ArrayList<String> addrList){
        mNames.clear();
        mNames.addAll(nameList);

        mAddrs.clear();
        mAddrs.addAll(addrList);
    }

    /**
     * Prepares REC_LIST data. The progress list must have an entry for every name, because getView
     * and setDownloadProgress index it by position.
     */
    public void setData(@NonNull ArrayList<Integer> iconIdList, @NonNull ArrayList<String> nameList, @NonNull ArrayList<Integer> progressList, @NonNull ArrayList<Integer> iconCaches) {
        mNames.clear();
        mProgresses.clear();
        mIconCaches.clear();
        // Icons are replaced here, as in the other overloads.
        mIcons.clear();
        mIcons.addAll(iconIdList);
        mNames.addAll(nameList);
        mProgresses.addAll(progressList);
        mIconCaches.addAll(iconCaches);

        isDownload = false;
        startDownload = new boolean[nameList.size()];
        Arrays.fill(startDownload, Boolean.FALSE);

        mSelected = new boolean[nameList.size()];
        Arrays.fill(mSelected, Boolean.FALSE);
    }

    /**
     * Copies the given selection when selectList is non-empty. The loop reads selectList at every
     * name index, so it must be at least as long as nameList. Only true entries are written
     * because the array was just filled with false.
     */
    public void setDataList(@NonNull ArrayList<Integer> iconIdList, @NonNull ArrayList<String> nameList, @NonNull ArrayList<Boolean> selectList, @NonNull ArrayList<Integer> SelectedIconIdList) {
        mainList = true;
        mIcons.clear();
        mNames.clear();
        mSelectedIcons.clear();
        mSelectedIcons.addAll(SelectedIconIdList);

        mIcons.addAll(iconIdList);
        mNames.addAll(nameList);

        mSelected = new boolean[nameList.size()];
        Arrays.fill(mSelected, false);

        if (selectList.size() > 0) {
            for (int i = 0; i < mSelected.length; i++) {
                if (selectList.get(i)) {
                    mSelected[i] = selectList.get(i);
                }
            }
        }
    }

    /**
     * Swaps icons without touching names or selection, and does not redraw; the caller must call
     * notifyDataSetChanged.
     */
    public void setIcons(@NonNull ArrayList<Integer> iconIdList) {
        mIconCaches.clear();
        // Replaces the current icons.
        mIcons.clear();
        mIcons.addAll(iconIdList);
    }

    @Override
    public int getCount() {
        return mNames.size();
    }

    @Override
    public String getItem(int position) {
        return mNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is, so a layout is inflated for the current mItemType
        // only when the list has no view to recycle.
        if (convertView == null) {
            switch (mItemType) {
                case GATEWAY_SETTING:
                    convertView = mInflater.inflate(R.layout.item_gateway_setting_list, null);
                    break;
                case NEW_DEVICES:
                    convertView = mInflater.inflate(R.layout.item_new_device_list, null);
                    break;
                case UPnP_LIST:
                    convertView = mInflater.inflate(R.layout.item_uid_list, null);
                    break;
                case REC_LIST:
                    convertView = mInflater.inflate(R.layout.item_rec_list, null);
                    break;
                case MESH_OTA:
                    convertView = mInflater.inflate(R.layout.item_mesh_ota, null);
                    break;
                case GRIDVIEW:
                default:
                    convertView = mInflater.inflate(R.layout.item_bltc_icon_list, null);
                    break;
            }
        }

        // UPnP rows only show name and address and get no click listeners.
        if (mItemType.equals(ItemType.UPnP_LIST)){
            TextView nameTv = (TextView) convertView.findViewById(R.id.uid);
            nameTv.setText(mNames.get(position));

            TextView addrTv = (TextView) convertView.findViewById(R.id.address);
            addrTv.setText(mAddrs.get(position));
        } else {
            if (mItemType.equals(ItemType.REC_LIST)) {
                ImageView mIcon = convertView.findViewById(R.id.bltc_item_icon);
                try {
                    ExternalStorage eStorage = new ExternalStorage();
                    // The icon is the cached file named after the row plus ".jpg" in the app cache
                    // directory, or a default lamp drawable when that file is absent. Any
                    // exception is logged, and the view keeps its previous image.
                    if (!eStorage.checkCacheFileExist(mContext.getCacheDir().getPath(), mNames.get(position) + ".jpg")) {
                        mIcon.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_cmlamp_view));
                    } else {
                        mIcon.setImageBitmap(eStorage.getCacheFile(mContext.getCacheDir().getPath(), mNames.get(position) + ".jpg"));
                    }
                } catch (Exception e) {
                    ShowMessenge.DbgLogWarm(getClass().getSimpleName(), e.toString());
                }

            } else {
                ImageView mIcon = convertView.findViewById(R.id.bltc_item_icon);
                try {
                    // A failure here, for example fewer icons than names, is swallowed, and the
                    // row keeps whatever image its recycled view showed.
                    mIcon.setImageResource(mIcons.get(position));
                } catch (Exception e) {

                }
            }

            TextView tv = convertView.findViewById(R.id.bltc_item_name);
            tv.setText(mNames.get(position));

            // A new listener is attached on every bind because a recycled view may now show a
            // different position.
            OnIconClickListener l = new OnIconClickListener(position);
            convertView.setOnClickListener(l);
            convertView.setOnLongClickListener(l);

            switch (mItemType) {
                case MESH_OTA:
                    TextView tVersion = convertView.findViewById(R.id.bltc_item_version);
                    tVersion.setText(mVersions.get(position));
                    break;

                case REC_LIST:
                    CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.bltc_item_selected_mark_cbx);
                    checkBox.setOnClickListener(l);

                    ProgressBar progress = convertView.findViewById(R.id.bltc_item_progress_bar);
                    progress.setProgress(mProgresses.get(position));

                    RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.layout_rec_file);
                    layout.setOnClickListener(l);

                    // The checkbox appears only in download mode. Example: with isDownload true,
                    // row 1 selected and startDownload[1] false, row 1 shows a checked box and no
                    // progress bar.
                    if (isDownload) {
                        if (mSelected[position]) {
                            checkBox.setChecked(true);

                            if (startDownload[position]) {
                                progress.setVisibility(View.VISIBLE);
                                progress.setProgress(mProgresses.get(position));
                            } else {
                                progress.setVisibility(View.GONE);
                            }
                        } else {
                            checkBox.setChecked(false);
                            progress.setVisibility(View.GONE);
                        }
                        checkBox.setVisibility(View.VISIBLE);
                    } else {
                        checkBox.setVisibility(View.GONE);
                        progress.setVisibility(View.GONE);
                    }

                    break;

                case NEW_DEVICES:
                    break;

                case GATEWAY_SETTING:
                    // Selected gateway rows are drawn in the hide colour and the rest in the
                    // bright text colour.
                    if (mSelected[position]) {
                        tv.setTextColor(mContext.getResources().getColor(R.color.hide));
                    } else {
                        tv.setTextColor(mContext.getResources().getColor(R.color.bltc_text_bright));
                    }
                    break;

                case UPnP_LIST:
                    break;

                // Only GRIDVIEW reaches this branch. The mark is shown for a selected row unless
                // mShowSelectedIcon is false, and in the mainList case it is always shown for
                // selected rows, using that row's own image.
                default:
                    ImageView sign = convertView.findViewById(R.id.bltc_item_selected_mark);
                    if (!mainList) {
                        sign.setImageResource(mSelectedIcon);
                        if (sign != null) {
                            if (mSelected[position]) {
                                if (mShowSelectedIcon) {
                                    sign.setVisibility(View.VISIBLE);
                                } else {
                                    sign.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                sign.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else {
                        sign.setImageResource(mSelectedIcons.get(position));
                        if (mSelected[position]) {
                            sign.setVisibility(View.VISIBLE);
                        } else {
                            sign.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
            }
        }
        return convertView;
    }

    public void setOnItemClickListener_View(OnItemClickListener_View l) {
        mOnItemClickListener_Views.add(l);
    }

    public void setOnItemLongClickListener(OnItemLongClickListener l) {
        mOnItemLongClickListeners.add(l);
    }

    public void setOnItemClickListeners(OnItemClickListener l) {
        mOnItemClickListeners.add(l);
    }

    public interface OnItemClickListener_View {
        void onItemClick_View(int id, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Returns false for an empty adapter; otherwise position must be within the selection array.
     */
    public boolean isSelected(int position) {
        if (getCount() > 0) {
            return (mSelected[position]);
        } else {
            return false;
        }
    }

    /**
     * Returns the adapter's own array, so writes by the caller change the selection directly.
     */
    public boolean[] getmSelected() {
        return mSelected;
    }

    /**
     * NO_SELECT leaves the multi-select flag unchanged; clicks check mIsSelectedable first, so it
     * has no effect then.
     */
    public void setSelectedMode(SelectMode selectMode) {
        switch (selectMode) {
            case MULTI_SELECT:
                mIsSelectedable = true;
                mIsMultiSelectable = true;
                break;

            case SINGLE_SELECT:
                mIsSelectedable = true;
                mIsMultiSelectable = false;
                break;

            case NO_SELECT:
                mIsSelectedable = false;
                break;

            default:
                mIsSelectedable = false;
                mIsMultiSelectable = true;
                break;
        }
    }

    public void setSelectedIcon(int resId) {
        mSelectedIcon = resId;
    }

    public void setShowSelectedIcon(boolean show) {
        mShowSelectedIcon = show;
    }

    /**
     * This and the two selection setters below change flags without redrawing; call
     * notifyDataSetChanged to show the change.
     */
    public void clearAllSelect() {
        Arrays.fill(mSelected, false);
    }

    public void setSelected(int position, boolean isSelected) {
        mSelected[position] = isSelected;
    }

    public void setAllSelected(boolean isSelected) {
        for (int i = 0; i < mSelected.length; i++) {
            mSelected[i] = isSelected;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void setItemType(ItemType itemType) {
        mItemType = itemType;
    }

    public void setDownload(boolean download) {
        isDownload = download;
        this.notifyDataSetChanged();
    }

    /**
     * Needs the array allocated by the two- or four-argument setData, and redraws at once.
     */
    public void setStartDownload(int position, boolean start) {
        startDownload[position] = start;
        this.notifyDataSetChanged();
    }

    /**
     * Needs an existing progress entry at position, since ArrayList.set cannot append, and redraws
     * so the bar updates.
     */
    public void setDownloadProgress(int position, int percent) {
        mProgresses.set(position, percent);
        this.notifyDataSetChanged();
    }
}
