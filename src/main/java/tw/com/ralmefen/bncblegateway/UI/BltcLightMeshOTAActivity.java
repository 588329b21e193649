/*
 * Runs a firmware update of mesh light nodes through the eBEE gateway and shows its progress and
 * result. On resume it snapshots the gateway's nodes and asks the socket connection to start the
 * update for the code passed in the intent. ebee_notifyOTA then reacts to progress, finish, cancel
 * or error values. After a finish it waits, requests the update list, and ebee_notifyOTAList
 * counts how many nodes with the matching code reached the target firmware version. View changes
 * are posted with runOnUiThread, and a counter keeps at most one busy dialog open.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.OTAInfo;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcLightMeshOTAActivity extends Bltc_eBEEActivity implements View.OnClickListener
{
    /**
     * Seconds to wait after a finish notice before requesting the update list; it is multiplied by
     * 1000 for postDelayed, so 20 gives a 20000 ms delay.
     */
    private final int OTA_FINISH_WAITING = 20;
    private ImageView imgBack;
    private RelativeLayout cancelBtn, layoutResult;
    private TextView updateMesTxv, meshProgressTxv, meshResultTxv;
    private GridView lightGridView;
    private ProgressBar meshProgressBar;
    private BltcDialogConfirm dialogConfirm;
    private BltcDialogMessage dialogMessage;
    private BltcBusyDialog busyDialog;
    /**
     * Set once the start request is sent, so later onResume calls do not send it again.
     */
    private boolean startOta;
    /**
     * otaCode starts as the intent value and is replaced by the code in each progress notice;
     * busyCnt only moves between 0 and 1.
     */
    private int otaCode, busyCnt, succeedCnt, failedCnt;
    private Handler handler;
    private BltcNodesIconListAdapter nodesAdapter;
    private ArrayList<OTAInfo> otaInfos;
    /**
     * showNodes holds the subset of nodeItems whose compare code equals otaCode, and it is what
     * the grid adapter displays.
     */
    private ArrayList<NodeItem> nodeItems, showNodes;
    /**
     * Gateway nodes keyed by their meshId as a string, captured just before the start request.
     */
    private HashMap<String, NodeItem> oldNodeItems;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_light_mesh_ota);
        // Both extras fall back to 0 when they are missing from the intent.
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        otaCode = getIntent().getIntExtra("OTACODE",0);
        initView();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(eBEE_gateway != null && eBEE_gateway.socketConnect != null)
        {
            // A gateway already in update mode means an update is running, so only the cancel
            // button is shown instead of starting a new one.
            if(!eBEE_gateway.mIsOTAMode && !startOta)
                startMeshOTA();
            else if(eBEE_gateway.mIsOTAMode)
                runOnUiThread(() -> cancelBtn.setVisibility(View.VISIBLE));
        }
    }

    @Override
    protected void ebee_notifyOTAMode(String did, boolean OTAMode)
    {

    }

    @Override
    protected void ebee_notifyOTA(String did, int code, int value)
    {
        super.ebee_notifyOTA(did, code, value);
        // Notices for any other gateway DID are ignored.
        if(eBEE_gateway.mDID.equals(did))
        {
            // Overwriting otaCode here means the later list filtering uses the code the gateway
            // reports rather than the intent value.
            otaCode = code;
            if(value >= 0 && value <= 100)
            {
                // ota progress
                ShowMessenge.DbgLog(getClass().getSimpleName(), "ota code: " + code + ", progress: " + value);
                // The cancel button appears only once progress reaches at least 1%.
                if(value >= 1 && cancelBtn.getVisibility() == View.INVISIBLE)
                    runOnUiThread(() -> cancelBtn.setVisibility(View.VISIBLE));
                runOnUiThread(() ->
                {
                    meshProgressTxv.setText(getString(R.string.light_mesh_ota_progress) + " " + value + "%");
                    meshProgressBar.setProgress(value);
                });
            }
            else if(value == 101)
            {
                // ota finish
                ShowMessenge.DbgLog(getClass().getSimpleName(), "ota finish");
                busyShow();
                // Codes 0x03 and 0x04 choose the message prefix; any other code leaves the text
                // unchanged.
                if(code == 0x03)
                    runOnUiThread(() -> updateMesTxv.setText(getString(R.string.light_mesh_ota_03_code) + getString(R.string.light_update_ota_finish)));
                else if(code == 0x04)
                    runOnUiThread(() -> updateMesTxv.setText(getString(R.string.light_mesh_ota_04_code) + getString(R.string.light_update_ota_finish)));
                // The list request is delayed, and the busy dialog shown above stays up until
                // ebee_notifyOTAList dismisses it.
                handler.postDelayed(() ->
                {
                    eBEE_gateway.socketConnect.sendOTAList();   // request ota code & version
                }, OTA_FINISH_WAITING * 1000);
            }
            else if(value == 102)
            {
                // ota cancel
                ShowMessenge.DbgLog(getClass().getSimpleName(), "ota cancel");
                // A cancel notice from the gateway is what leaves the screen; pressing cancel only
                // sends the request.
                goActivity(MainActivity.class);
            }
            else if(value == 103)
            {
                // error
                ShowMessenge.DbgLog(getClass().getSimpleName(), "ota error");
                showErrorOTA();
            }
        }
    }

    @Override
    protected void ebee_notifyOTAList(String did, ArrayList ota_codes, ArrayList new_nodes)
    {
        super.ebee_notifyOTAList(did, ota_codes, new_nodes);
        if(did.equals(eBEE_gateway.mDID))
        {
            // Closes the busy dialog opened when the finish notice arrived.
            busyDismiss();
            // nodes, ota_info
            nodeItems.clear();
            nodeItems.addAll(new_nodes);
            otaInfos.clear();
            otaInfos.addAll(ota_codes);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "nodes: " + new_nodes.toString());

            String firmwareVersion = "";
            // If several entries share the code, the last one wins; with no match the version
            // stays "" and no node is counted.
            for(int i=0;i<otaInfos.size();i++)
            {
                if(otaInfos.get(i).otaCode == otaCode)
                    firmwareVersion = otaInfos.get(i).firmwareVersion;
            }
            ShowMessenge.DbgLog(getClass().getSimpleName(), "finalFirmwareVersion:" + firmwareVersion);

            // Copied into a final local so the lambda below can capture it.
            String finalFirmwareVersion = firmwareVersion;
            runOnUiThread(() ->
            {
                lightGridView.setAdapter(nodesAdapter);

                // Counters are reset on each list so a repeated list does not add to earlier
                // totals.
                succeedCnt = 0;
                failedCnt = 0;
                showNodes.clear();
                for(int i=0;i<nodeItems.size();i++)
                {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "ota_code_compare:" + nodeItems.get(i).ota_code_compare + ", otaCode: " + otaCode);
                    if(nodeItems.get(i).ota_code_compare == otaCode)
                    {
                        showNodes.add(nodeItems.get(i));

                        // Without a target version the matching nodes are still shown but counted
                        // as neither succeeded nor failed.
                        if(!finalFirmwareVersion.equals(""))
                        {
                            if (updateSuccess(nodeItems.get(i).firmwareRevision, finalFirmwareVersion))
                                succeedCnt++;
                            else
                                failedCnt++;
                        }
                    }
                }
                ShowMessenge.DbgLog(getClass().getSimpleName(), "succeedCnt:" + succeedCnt + ", failedCnt: " + failedCnt);

                setOTAFinish(true);

                runOnUiThread(() ->
                {
                    nodesAdapter.setData(eBEE_gateway, showNodes);
                    // The result string takes the succeeded and failed counts as its two format
                    // arguments.
                    meshResultTxv.setText(String.format(getString(R.string.light_mesh_ota_result), succeedCnt, failedCnt));
                });
            });
        }
    }

    private void initView()
    {
        startOta = false;
        busyCnt = 0;
        handler = new Handler();
        imgBack = findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        cancelBtn = findViewById(R.id.button_cancel);
        cancelBtn.setOnClickListener(this);
        updateMesTxv = findViewById(R.id.light_update_txv);
        meshProgressTxv = findViewById(R.id.light_mesh_ota_txv);
        meshResultTxv = findViewById(R.id.light_ota_result);
        meshProgressBar = findViewById(R.id.light_update_progress);
        lightGridView = findViewById(R.id.node_gridview);
        layoutResult = findViewById(R.id.layout_resutl);

        dialogMessage = new BltcDialogMessage(this);
        dialogConfirm = new BltcDialogConfirm(this);
        busyDialog = new BltcBusyDialog(this);
        nodesAdapter = new BltcNodesIconListAdapter(this, BltcNodesIconListAdapter.MeshOTA);
        nodeItems = new ArrayList<>();
        otaInfos = new ArrayList<>();
        showNodes = new ArrayList<>();
        // Back, cancel and the result area stay hidden until progress or a finish shows them.
        setOTAFinish(false);
    }

    // compares the part after the first '.' of both versions
    private boolean updateSuccess(String oldVersion, String newVersion)
    {
        // Dots become commas because String.split takes a regex, where '.' would match every
        // character. Both versions need at least one dot, or the [1] index below throws.
        newVersion = newVersion.replace('.', ',');
        oldVersion = oldVersion.replace('.', ',');
        ShowMessenge.DbgLog(getClass().getSimpleName(), "otaVer: " + newVersion.split(",")[1] + ", nodeVer: " + oldVersion.split(",")[1]);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "compareTo: " + newVersion.split(",")[1].compareTo(oldVersion.split(",")[1]));
        // The longer part counts as the later one; parts of equal length are compared as text.
        // A node counts as updated when its part is equal to or after the target's part.
        String oldPart = oldVersion.split(",")[1], newPart = newVersion.split(",")[1];
        // Example: target "1.10" and node "1.9" give parts "10" and "9"; the lengths differ and 1
        // > 2 is false, so the node fails. Node "1.12" against "1.10" has equal lengths,
        // "12".compareTo("10") > 0, so it succeeds.
        return oldPart.length() != newPart.length() ? oldPart.length() > newPart.length() : oldPart.compareTo(newPart) >= 0;
    }

    /**
     * Finished shows back and the result area; in both states the cancel button is hidden.
     */
    private void setOTAFinish(boolean finish)
    {
        if(finish)
        {
            runOnUiThread(() ->
            {
                imgBack.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.INVISIBLE);
                layoutResult.setVisibility(View.VISIBLE);
            });
        }
        else
        {
            runOnUiThread(() ->
            {
                imgBack.setVisibility(View.INVISIBLE);
                cancelBtn.setVisibility(View.INVISIBLE);
                layoutResult.setVisibility(View.INVISIBLE);
            });
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.image_back:
                goActivity(MainActivity.class);
                break;

            case R.id.button_cancel:
                showCancelOTA();
                break;
        }
    }

    private void startMeshOTA()
    {
        if(eBEE_gateway != null && eBEE_gateway.socketConnect != null)
        {
            // A new map is built on each start, so nodes from an earlier run are not kept.
            oldNodeItems = new HashMap<>();
            for(int i=0;i<eBEE_gateway.socketConnect.NODES.size();i++)
                oldNodeItems.put(String.valueOf(eBEE_gateway.socketConnect.NODES.get(i).meshId), eBEE_gateway.socketConnect.NODES.get(i));

            // The flag is set only after the request is sent, and only when a socket connection
            // exists.
            eBEE_gateway.socketConnect.sendOTAStart(otaCode);
            startOta = true;
        }
    }

    private void showCancelOTA()
    {
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setMessage(getString(R.string.light_update_alert_updating_cancel));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener()
        {
            @Override
            public void onPositiveButtonClick(View view)
            {
                runOnUiThread(() -> dialogConfirm.dismiss());
                // The dialog is closed before the cancel request goes out; the screen waits for
                // the gateway's cancel notice.
                cancelOTA();
            }

            @Override
            public void onNegativeButtonClick(View view)
            {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        // Skipped while the activity is finishing, so the dialog is not shown on a closing window.
        if(!isFinishing())
            runOnUiThread(() -> dialogConfirm.show());
    }

    private void cancelOTA()
    {
        if(eBEE_gateway != null && eBEE_gateway.socketConnect != null)
            eBEE_gateway.socketConnect.sendOTACancel();
    }

    private void showErrorOTA()
    {
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.light_update_aler_failed));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        // Both the button and cancelling the dialog close it and return to MainActivity.
        dialogMessage.setOnButtonClickListener(v ->
        {
            runOnUiThread(() -> dialogMessage.dismiss());
            goActivity(MainActivity.class);
        });
        dialogMessage.setOnCancelListener(dialog ->
        {
            runOnUiThread(() -> dialogMessage.dismiss());
            goActivity(MainActivity.class);
        });

        if(!isFinishing())
            runOnUiThread(() -> dialogMessage.show());
    }

    private void busyShow()
    {
        if(!isFinishing())
        {
            // A second call while the dialog is up does nothing, so one dismiss always closes it.
            if(busyCnt == 0)
            {
                busyCnt++;
                runOnUiThread(() -> busyDialog.show());
            }
        }
    }

    private void busyDismiss()
    {
        // With the count at 0 this does nothing, so a list that arrives without a finish notice
        // leaves no dialog to close.
        if(busyCnt > 0)
        {
            busyCnt--;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // Back
            case KeyEvent.KEYCODE_BACK:
                // The hardware back key goes to BltcHomeActivity, while the back image goes to
                // MainActivity; the event is still passed to the superclass afterwards.
                goActivity(BltcHomeActivity.class);
                break;

            // Home
            case KeyEvent.KEYCODE_HOME:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
