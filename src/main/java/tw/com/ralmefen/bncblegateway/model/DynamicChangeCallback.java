/*
 * Callback for an ObservableList that keeps a ListView in step with the list. It drives one of two
 * adapter types, whichever the constructor was given. Adapter work is posted through a Handler, so
 * it runs on the thread that built the callback. Changes and inserts redraw only the rows on
 * screen. Moves and removals redraw the whole list.
 */
package tw.com.ralmefen.bncblegateway.model;

import android.databinding.ObservableList;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import tw.com.ralmefen.bncblegateway.UI.BltcGatewayBindingIconListAdapter;
import tw.com.ralmefen.bncblegateway.UI.BltcUpdateLightAdapter;

public class DynamicChangeCallback<T> extends ObservableList.OnListChangedCallback<ObservableList> {


    /**
     * Only one of adapter and updateLightAdapter is set, by whichever constructor was used. Each
     * callback checks adapter first.
     */
    private BltcGatewayBindingIconListAdapter adapter;
    private ListView listView;
    private Handler handler;
    private BltcUpdateLightAdapter updateLightAdapter;

    /**
     * new Handler() binds to the calling thread's Looper, so build the callback on the UI thread
     * for the posted adapter calls to touch views.
     */
    public  DynamicChangeCallback(BltcGatewayBindingIconListAdapter adapter, ListView listView){
        this.listView = listView;
        this.adapter = adapter;
        this.handler = new Handler();
    }

    public  DynamicChangeCallback(BltcUpdateLightAdapter updateLightAdapter, ListView listView){
        this.listView = listView;
        this.updateLightAdapter = updateLightAdapter;
        this.handler = new Handler();
    }

    @Override
    public void onChanged(ObservableList sender) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                else if(updateLightAdapter != null)
                    updateLightAdapter.notifyDataSetChanged();

            }
        });
    }

    @Override
    public void onItemRangeChanged( ObservableList sender, int positionStart, int itemCount) {
        // Each changed position that is on screen is redrawn in place. getView gets the existing
        // child view, so no new row is built. The child index is the position minus the first
        // visible position: with rows 10 to 15 showing, position 12 is child 2. Rows off screen
        // are skipped, because they get bound when scrolled into view.
        for (int i = positionStart;i<positionStart+itemCount;i++){
            // The visible range is read again on each pass rather than once before the loop.
            int firstVisPos = listView.getFirstVisiblePosition();
            int lastVisPos= listView.getLastVisiblePosition();
            if(i >= firstVisPos && i <= lastVisPos) {
                final int    position = i;
                // The child view is captured now, while the posted Runnable runs later, so the
                // view given to getView is the one on screen at callback time.
                final  View view = listView.getChildAt(position-firstVisPos);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(adapter != null)
                            adapter.getView(position,view,listView);
                        else if(updateLightAdapter != null)
                            updateLightAdapter.getView(position,view,listView);

                    }
                });
            }
        }
    }


    @Override
    public void onItemRangeInserted(ObservableList sender, final int positionStart, int itemCount) {
        // The adapter is notified (as onChanged does) so the ListView picks up the new count, and
        // the visible positions in the inserted range are redrawn in place.
        onChanged(sender);
        // As with range changes, only inserted positions inside the visible window are redrawn.
        for (int i = positionStart;i<positionStart+itemCount;i++){
            int firstVisPos = listView.getFirstVisiblePosition();
            int lastVisPos= listView.getLastVisiblePosition();
            if(i >= firstVisPos && i <= lastVisPos) {
                final    int position = i;
                final View view = listView.getChildAt(position-firstVisPos);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(adapter != null)
                            adapter.getView(position,view,listView);
                        else if(updateLightAdapter != null)
                            updateLightAdapter.getView(position,view,listView);

                    }
                });
            }
        }
    }

    @Override
    public void onItemRangeMoved(ObservableList sender, int fromPosition, int toPosition, final int itemCount) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                else if(updateLightAdapter != null)
                    updateLightAdapter.notifyDataSetChanged();

            }
        });

    }

    @Override
    public void onItemRangeRemoved(final ObservableList sender, int positionStart, int itemCount) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The gateway adapter is first handed the list itself through setData before it is
                // notified. The update-light adapter is only notified.
                if(adapter != null){
                    adapter.setData(sender);
                    adapter.notifyDataSetChanged();
                }

                else if(updateLightAdapter != null)
                    updateLightAdapter.notifyDataSetChanged();

            }
        });


    }
}
