/*
 * Shows a gateway's firmware, hardware, BLE gateway and BLE firmware versions and its IP address
 * in a list, and sends over-the-air update requests to the gateway's HTTP endpoints. Each resume
 * posts a WAN-info request. Its reply, code 3 while step is GET_IP_ADDRESS, updates the IP row and
 * starts the phone-info exchange, whose code 5 reply refreshes the version rows. Both results are
 * written to the gateway list and map in BltcHomeActivity and to the database. The step field
 * records which request is outstanding, and ebee_notifyChange routes each reply by it: an OTA tap
 * sets step to VERSION_CHECK, a reply naming a newer version opens a confirm dialog, and
 * confirming posts the same endpoint with VERSION_OTA before the home screen is brought back.
 * Static counters keep the busy and info dialogs from being shown twice.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.BltcMenuList;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.PhoneInfo;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGatewayVersionActivity extends Bltc_eBEEActivity implements View.OnClickListener
{
    /**
     * Titles of the five list rows, set in onStart. parseIPAddress and parseInfo find a row by
     * comparing its title with these fields, so rows are keyed by their displayed text, not their
     * position.
     */
    private String fwver;
    private String ipaddr;
    private String hwver;
    private String blegwver;
    private String blefwver;
    /**
     * Last known gateway address. The text "--" marks a failed lookup, and it makes both OTA
     * buttons open the no-internet dialog instead of sending a request.
     */
    private String ipAddress;
    private ListView listView;

    private BltcMenuAdapter menuAdapter;

    private ArrayList<BltcMenuList> menuLists;

    /**
     * Static, so it is shared by every instance of this screen and reset in onCreate. busyShow and
     * busyDismiss keep it at 0 or 1, so the busy dialog is shown and dismissed at most once per
     * pair of calls.
     */
    private static int busyCnt;
    private RelativeLayout betaBtn;
    private RelativeLayout otaBtn;

    private BltcBusyDialog busyDialog;

    private BltcDialogConfirm dialogConfirm;
    private BltcDialogMessage dialogMessage;
    private BltcDialogInfo dialogInfo;

    private EBEEDB eBEEDB;
    private DBItem dbItem;
    private Handler handler;

    /**
     * These three are static as well, so they are shared across instances and reset in onCreate.
     * busyCount limits the info dialog the way busyCnt limits the busy dialog. clickCount counts
     * taps on the first row toward revealing the OTA buttons.
     */
    private static boolean clickOTABtn;
    private static int busyCount;
    private static int clickCount;
    /**
     * Which request is outstanding, one of the four constants below. ebee_notifyChange routes
     * replies by it, and startOTA also sends it as the "step" field, so a check posts step 1 and
     * an install posts step 2.
     */
    private int step;
    /**
     * Channel sent as "rtype": VERSION_RELEASE from the OTA button and VERSION_BETA from the beta
     * button. It keeps its value through the confirm dialog, so confirming after a beta check
     * installs with rtype 2.
     */
    private int rtype;

    private final int VERSION_CHECK = 1;
    private final int VERSION_OTA = 2;
    private final int GET_IP_ADDRESS = 3;
    private final int GET_INFO = 4;
    /**
     * Values for rtype. They share numbers with the step constants but go into a separate JSON
     * field.
     */
    private final int VERSION_RELEASE=1;
    private final int VERSION_BETA=2;

    public BltcGatewayVersionActivity()
    {

    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_version);

        // Index of this gateway in BltcHomeActivity.mGatewayItems; parseIPAddress and parseInfo
        // write the updated item back at this index. It defaults to 0 when the extra is missing.
        this.eBEE_position = this.getIntent().getIntExtra("POSITION", 0);

        //findView
        ((ImageView)this.findViewById(R.id.image_back)).setOnClickListener(this);
        this.otaBtn = (RelativeLayout) this.findViewById(R.id.layout_ota);
        this.otaBtn.setOnClickListener(this);
        this.betaBtn = (RelativeLayout) this.findViewById(R.id.layout_beta_ota);
        this.betaBtn.setOnClickListener(this);
        this.busyDialog = new BltcBusyDialog(this);
        this.dialogConfirm = new BltcDialogConfirm(this);
        this.dialogMessage = new BltcDialogMessage(this);
        this.dialogInfo = new BltcDialogInfo(this);

        this.handler = new Handler();
        // Resets the static counters. If busyCount were left at 1 from an earlier instance,
        // showDialogInfo would never show its dialog.
        this.busyCount = 0;
        this.clickCount = 0;
        this.clickOTABtn = false;

        this.busyCnt = 0;
        this.eBEEDB=new EBEEDB(this);
        this.dbItem = new DBItem();
    }

    protected void onStart()
    {
        super.onStart();
        Context me = this;

        // With no gateway, the list, adapter and row listener are never created, and onResume
        // makes the same check and sends no request.
        if (this.eBEE_gateway != null)
        {
            //set String
            fwver = me.getString(R.string.gateway_setting_device_firmware_version);
            hwver = me.getString(R.string.gateway_setting_device_hw_version);
            blegwver = me.getString(R.string.gateway_setting_device_blegw_version);
            blefwver = me.getString(R.string.gateway_setting_device_blefw_version);
            ipaddr = "IP";

            // Rebuilt on every start from the in-memory gateway item. Rows go in a fixed order:
            // firmware, hardware, BLE gateway, BLE firmware, IP. Row 0 is the firmware row that
            // the tap counter below watches.
            this.menuLists = new ArrayList<BltcMenuList>();
            BltcMenuList menuList = null;
            menuList = new BltcMenuList();
            menuList.mTitle = fwver;
            menuList.mContent = this.eBEE_gateway.mVersion;
            menuList.Type = 1;
            this.menuLists.add(menuList);

            menuList = null;
            menuList = new BltcMenuList();
            menuList.mTitle = hwver;
            menuList.mContent = this.eBEE_gateway.mHWVER;
            menuList.Type = 1;
            this.menuLists.add(menuList);
            menuList = null;
            menuList = new BltcMenuList();
            menuList.mTitle = blegwver;
            menuList.mContent = this.eBEE_gateway.mBLEGWVER;
            menuList.Type = 1;
            this.menuLists.add(menuList);
            menuList = null;
            menuList = new BltcMenuList();
            menuList.mTitle = blefwver;
            menuList.mContent = this.eBEE_gateway.mBLEFWVER;
            menuList.Type = 1;
            this.menuLists.add(menuList);
            menuList = null;
            menuList = new BltcMenuList();
            menuList.mTitle = ipaddr;
            menuList.mContent = this.eBEE_gateway.mHostAddress;
            menuList.Type = 1;
            this.menuLists.add(menuList);

            // Seeds the "--" check in onClick with the cached address until getIpAddress brings a
            // fresh one.
            this.ipAddress = this.eBEE_gateway.mHostAddress;
            this.menuAdapter = new BltcMenuAdapter(me, menuLists);
            this.listView = (ListView) this.findViewById(R.id.list_version);
            this.listView.setAdapter(menuAdapter);
            this.listView.setOnItemClickListener((parent, view, position, id) ->
            {
                // Only the firmware row counts. On the tenth tap both OTA buttons are shown, the
                // list is anchored above the beta button and the count restarts, so the next
                // reveal needs another ten taps.
                if (position == 0)
                {
                    clickCount += 1;
                    if (clickCount >= 10)
                    {
                        runOnUiThread(() ->
                        {
                            this.otaBtn.setVisibility(View.VISIBLE);
                            this.betaBtn.setVisibility(View.VISIBLE);
                            setListViewLayoutParams();
                        });
                        clickCount = 0;
                    }
                }
            });

            // A firmware version containing "demo" hides the OTA button. The beta button is hidden
            // below in every case, so only the ten-tap reveal makes it visible.
            if (this.eBEE_gateway.mVersion.contains("demo"))
            {

                this.runOnUiThread(() -> otaBtn.setVisibility(View.INVISIBLE));
            }


            this.runOnUiThread(() -> betaBtn.setVisibility(View.INVISIBLE));


        }
    }

    protected void onResume()
    {
        super.onResume();

        if (this.eBEE_gateway != null)
        {
            // Runs on every resume and starts the WAN-info then phone-info sequence that refreshes
            // the IP and version rows.
            getIpAddress();
        }
    }

    protected void ebee_notifyPairMode(String did, boolean auto)
    {

    }

    /**
     * Code 3 replies are dispatched by the current step. Code 5 is used only while step is
     * GET_INFO, and code 6 closes the dialogs, re-enables the OTA buttons and shows a failure
     * toast. Any other code is ignored.
     */
    protected void ebee_notifyChange(String did, int error, String message)
    {
        // Replies for any other gateway are ignored.
        if (did.equals(this.eBEE_gateway.mDID))
        {
            switch (error)
            {
                case 3:
                {
                    switch (this.step)
                    {
                        case VERSION_CHECK:
                        {
                            this.versionCheck(message);
                        }
                        break;
                        // The install request was answered. The flag is cleared at once, but the
                        // info dialog stays up for 8 seconds before the home screen is brought
                        // forward.
                        case VERSION_OTA:
                        {
                            this.clickOTABtn = false;
                            handler.postDelayed(() ->
                            {
                                this.dismissDialogInfo();
                                Intent intent = new Intent(this, BltcHomeActivity.class);
                                // SINGLE_TOP reuses the home activity if it is already at the top
                                // of the task instead of stacking a new copy.
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                this.startActivity(intent);
                            }, 8000);
                        }
                        break;
                        // The IP reply chains straight into sendPhoneInfo. That call moves step to
                        // GET_INFO, so the next code 5 reply is accepted.
                        case GET_IP_ADDRESS:
                        {
                            this.busyDismiss();
                            this.parseIPAddress(message);
                            sendPhoneInfo(this.eBEE_gateway);
                        }
                        break;
                    }
                }
                break;
                case 5:
                {
                    if (this.step == GET_INFO)
                    {
                        this.busyDismiss();
                        this.parseInfo(message);
                    }
                }
                break;
                case 6:
                {
                    this.busyDismiss();
                    this.dismissDialogInfo();
                    this.clickOTABtn = false;
                    this.runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(this,
                            getString(R.string.ebee_alert_web_api_command_failed)));
                }
                break;
            }
        }
    }

    protected void ebee_notifyOTAMode(String did, boolean mode)
    {

    }

    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.image_back:
            {
                //Back
                this.onBackPressed();
            }
            break;
            case R.id.layout_ota:
            {
                //check version to update
                if (!this.ipAddress.equals("--"))
                {
                    // Blocks repeat taps while a check or update is running. showIsNew, the cancel
                    // button, the OTA reply and a failed request clear the flag.
                    if (!this.clickOTABtn)
                    {
                        // Check request on the release channel. startOTA posts { "step":1,
                        // "rtype":1}, and the code 3 reply goes to versionCheck.
                        this.clickOTABtn = true;
                        this.step = VERSION_CHECK;
                        rtype=VERSION_RELEASE;
                        showDialogInfo(getString(R.string.gateway_setting_ota_dialog_check_update));
                        startOTA();
                    }
                } else
                {
                    showNoInternet();
                }
            }
            break;
            case R.id.layout_beta_ota:
            {
                //check version to update
                if (!this.ipAddress.equals("--"))
                {
                    if (!this.clickOTABtn)
                    {
                        // Same check on the beta channel with rtype 2; startBetaOTA posts the same
                        // endpoint and body format as startOTA.
                        this.clickOTABtn = true;
                        this.step = VERSION_CHECK;
                        rtype=VERSION_BETA;
                        showDialogInfo(getString(R.string.gateway_setting_ota_dialog_check_update));
                        startBetaOTA();
                    }
                } else
                {
                    showNoInternet();
                }
            }
            break;
            default:
            {

            }
            break;
        }
    }

    private void setListViewLayoutParams()
    {
        // Anchors the list above the beta button when that button is visible, and otherwise above
        // the OTA button. addRule replaces any earlier ABOVE anchor, and a GONE beta button
        // matches neither branch, so the params stay unchanged.
        if (this.betaBtn.getVisibility() == View.INVISIBLE)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.listView.getLayoutParams();
            params.addRule(RelativeLayout.ABOVE, R.id.layout_ota);
            this.listView.setLayoutParams(params);
        }
        else if(this.betaBtn.getVisibility() == View.VISIBLE)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.listView.getLayoutParams();
            params.addRule(RelativeLayout.ABOVE, R.id.layout_beta_ota);
            this.listView.setLayoutParams(params);
        }

    }

    private void getIpAddress()
    {
        // Posts a getInfo command for wanInfo to network.cgi, with the retry count from resources.
        // Because step is GET_IP_ADDRESS, the code 3 reply goes to parseIPAddress.
        String url_api;
        String post_json;

        this.busyShow();

        this.step = this.GET_IP_ADDRESS;

        url_api = "http://";
        // Server and port are joined as stored, with no separator added between them.
        url_api += this.eBEE_gateway.mP2PServer + this.eBEE_gateway.mLocalPort + "/cgi-bin/network.cgi";

        post_json = "{\"command\":\"getInfo\",\"data\":[\"wanInfo\"]}";

        this.eBEE_gateway.webAPIDigest.requestCommand(url_api, post_json, getResources().getInteger(R.integer.retry_connect));
    }

    private void sendPhoneInfo(GatewayItem item)
    {
        String url_api;
        PhoneInfo phoneInfo = new PhoneInfo();
        // Sends this phone's stored info to info.cgi along with the gateway name. The reply, taken
        // as code 5 while step is GET_INFO, goes to parseInfo.
        busyShow();

        this.step = this.GET_INFO;

        // Every stored entry is parsed but only the last one survives, both in phoneInfo and in
        // the dbItem field that parseIPAddress and parseInfo later reuse. With no entries, a newly
        // constructed PhoneInfo is sent.
        for (int i = 0; i < BltcWelcomeActivity.dbPhoneInfos.size(); i++)
        {
            this.dbItem = BltcWelcomeActivity.dbPhoneInfos.get(i);
            phoneInfo = dbItem.getPhoneInfoJsonParse(dbItem);
        }

        url_api = "http://";
        url_api += item.mP2PServer + item.mLocalPort + "/cgi-bin/info.cgi";

        item.webAPIDigest.requestInfoSetandGet(url_api, phoneInfo, item.mName, getResources().getInteger(R.integer.retry_connect));
    }


    private void startOTA()
    {
        // Posts to ota.cgi with the current step and rtype in the body. For example, VERSION_OTA
        // with VERSION_RELEASE gives { "step":2, "rtype":1}. The same call serves the first check
        // and the install after confirmation.
        String url_api;
        String post_json;

        url_api = "http://";
        url_api += this.eBEE_gateway.mP2PServer + this.eBEE_gateway.mLocalPort + "/cgi-bin/ota.cgi";

        post_json = "{ \"step\":" + this.step + ", \"rtype\":" + this.rtype + "}";

        this.eBEE_gateway.webAPIDigest.requestCommand(url_api, post_json, getResources().getInteger(R.integer.retry_connect));
    }

    private void startBetaOTA()
    {
        // Builds the same request as startOTA. The channel differs only through rtype, which the
        // beta button sets to VERSION_BETA before calling.
        String url_api;
        String post_json;
        url_api = "http://";
        url_api += this.eBEE_gateway.mP2PServer + this.eBEE_gateway.mLocalPort + "/cgi-bin/ota.cgi";

        post_json = "{ \"step\":" + this.step + ", \"rtype\":" + this.rtype + "}";

        this.eBEE_gateway.webAPIDigest.requestCommand(url_api, post_json, getResources().getInteger(R.integer.retry_connect));
    }

    private void versionCheck(String message)
    {
        // A reply without "new" counts as already current, and so does one containing both "new"
        // and "xml". Otherwise the "new" value is offered: {"new":"1.2.3"} opens the confirm
        // dialog with 1.2.3. If that JSON fails to parse, isNew stays true and the dialog opens
        // with an empty version.
        boolean isNew = true;
        String newV = "";

        if (message.contains("new"))
        {
            try
            {
                if (message.contains("xml"))
                {
                    isNew = false;
                } else
                {
                    JSONObject data = new JSONObject(message);
                    newV = data.getString("new");
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            if (isNew)
            {
                //get latest version
                this.showUpdate(newV);
            } else
            {
                //err version
                this.showIsNew();
            }
        } else
        {
            //get latest version
            this.showIsNew();
        }

    }

    private void parseIPAddress(String message)
    {
        // With status "succeed", data.wanInfo.ipaddr is written into the gateway item, the shared
        // list at eBEE_position, the map under the DID and the database, then into the IP row and
        // ipAddress. Any other status, or a parse error such as a missing nested key, sets the IP
        // row and ipAddress to "--". A reply whose text lacks "status" changes nothing.
        try
        {
            JSONObject msg = new JSONObject(message);
            if (message.contains("status"))
            {
                if (msg.getString("status").equals("succeed"))
                {
                    //get Data
                    //savegateway
                    //updateListView
                    JSONObject jsonData= msg.getJSONObject("data");
                    JSONObject jsWan= jsonData.getJSONObject("wanInfo");
                    this.eBEE_gateway.mHostAddress =jsWan.getString("ipaddr");//wanInfo/ip
                    BltcHomeActivity.mGatewayItems.set(this.eBEE_position, this.eBEE_gateway);
                    //Update mGatewayMap
                    BltcHomeActivity.mGatewayMap.put(this.eBEE_gateway.mDID, this.eBEE_gateway);

                    this.dbItem = this.dbItem.putGatewayItemToJSON(this.eBEE_gateway);
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), dbItem.toString());
                    this.eBEEDB.update(this.dbItem);

                    // Scans from the end for the row titled with ipaddr and stops at the first
                    // match.
                    for(int i=this.menuLists.size()-1;i>=0;i--)
                    {
                        if(this.menuLists.get(i).mTitle .equals(ipaddr))
                        {
                            this.menuLists.get(i).mContent=this.eBEE_gateway.mHostAddress;
                            this.ipAddress=this.eBEE_gateway.mHostAddress;
                            this.menuLists.set(i,this.menuLists.get(i));
                            break;
                        }
                    }
                    this.runOnUiThread(() -> this.menuAdapter.notifyData(this.menuLists));


                } else
                {
                    for(int i=this.menuLists.size()-1;i>=0;i--)
                    {
                        if(this.menuLists.get(i).mTitle .equals(ipaddr))
                        {
                            this.menuLists.get(i).mContent="--";
                            this.ipAddress="--";
                            this.menuLists.set(i,this.menuLists.get(i));
                            break;
                        }
                    }

                    this.runOnUiThread(() -> this.menuAdapter.notifyData(this.menuLists));
                }

            }
        } catch (JSONException e)
        {
            for(int i=this.menuLists.size()-1;i>=0;i--)
            {
                if(this.menuLists.get(i).mTitle .equals(ipaddr))
                {
                    this.menuLists.get(i).mContent="--";
                    this.ipAddress="--";
                    this.menuLists.set(i,this.menuLists.get(i));
                    break;
                }
            }

            this.runOnUiThread(() -> this.menuAdapter.notifyData(this.menuLists));

            e.printStackTrace();
        }

    }

    private void parseInfo(String message)
    {
        String error_msg;
        error_msg = message;


        // MAC, DID, BLEHWTYPE, FWVER, HWVER, BLEGWVER and BLEFWVER are required, and BLEUID is
        // read only when its name appears in the text. A missing required key throws partway,
        // leaving the fields already set changed while the shared list, map, database and rows
        // stay untouched.
        try
        {
            JSONObject msg = new JSONObject(error_msg);
            this.eBEE_gateway.mMac = msg.getString("MAC");
            this.eBEE_gateway.mDID = msg.getString("DID");
            this.eBEE_gateway.mType = msg.getInt("BLEHWTYPE");
            this.eBEE_gateway.mVersion = msg.getString("FWVER");
            this.eBEE_gateway.mHWVER = msg.getString("HWVER");
            this.eBEE_gateway.mBLEGWVER = msg.getString("BLEGWVER");
            this.eBEE_gateway.mBLEFWVER = msg.getString("BLEFWVER");

            if (error_msg.contains("BLEUID"))
            {
                this.eBEE_gateway.mBLEUID = msg.getString("BLEUID");
            }

            BltcHomeActivity.mGatewayItems.set(this.eBEE_position, this.eBEE_gateway);
            //Update mGatewayMap
            BltcHomeActivity.mGatewayMap.put(this.eBEE_gateway.mDID, this.eBEE_gateway);


            this.dbItem = this.dbItem.putGatewayItemToJSON(this.eBEE_gateway);
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), dbItem.toString());
            //update gateway to database
            this.eBEEDB.update(this.dbItem);

            //Update List
            for(int i=BltcGatewayVersionActivity.this.menuLists.size()-1;i>=0;i--)
            {
                if(BltcGatewayVersionActivity.this.menuLists.get(i).mTitle .equals(fwver))
                {

                    BltcGatewayVersionActivity.this.menuLists.get(i).mContent=this.eBEE_gateway.mVersion;
                    BltcGatewayVersionActivity.this.menuLists.set(i,BltcGatewayVersionActivity.this.menuLists.get(i));
                }
                else if(BltcGatewayVersionActivity.this.menuLists.get(i).mTitle .equals(hwver))
                {

                    BltcGatewayVersionActivity.this.menuLists.get(i).mContent=this.eBEE_gateway.mHWVER;
                    BltcGatewayVersionActivity.this.menuLists.set(i,BltcGatewayVersionActivity.this.menuLists.get(i));
                }
                else if(BltcGatewayVersionActivity.this.menuLists.get(i).mTitle .equals(blegwver))
                {

                    BltcGatewayVersionActivity.this.menuLists.get(i).mContent=this.eBEE_gateway.mBLEGWVER;
                    BltcGatewayVersionActivity.this.menuLists.set(i,BltcGatewayVersionActivity.this.menuLists.get(i));
                }
                else if(BltcGatewayVersionActivity.this.menuLists.get(i).mTitle .equals(blefwver))
                {

                    BltcGatewayVersionActivity.this.menuLists.get(i).mContent=this.eBEE_gateway.mBLEFWVER;
                    BltcGatewayVersionActivity.this.menuLists.set(i,BltcGatewayVersionActivity.this.menuLists.get(i));
                }
            }

            this.runOnUiThread(() -> BltcGatewayVersionActivity.this.menuAdapter.notifyData(BltcGatewayVersionActivity.this.menuLists));


        } catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    //showDialog
    private void showIsNew()
    {
        //stop show dialogInfo
        this.clickOTABtn = false;
        // The flag is cleared so the OTA buttons work again, and the info dialog is dismissed
        // before the message dialog is shown.
        this.dialogMessage.setTitle(this.getString(R.string.gateway_setting_ota));
        this.dialogMessage.setMessage(this.getString(R.string.gateway_setting_ota_dialog_already));
        this.dialogMessage.setButtonName(this.getString(R.string.button_i_know));
        this.dismissDialogInfo();

        if (!this.isFinishing())
        {
            this.runOnUiThread(() -> dialogMessage.show());
        }

    }

    private void showUpdate(String version)
    {

        // Confirm moves step to VERSION_OTA and posts ota.cgi again with the unchanged rtype. The
        // info dialog can reopen because dismissDialogInfo below drops busyCount to 0 first.
        // Cancel clears the flag so another check can start.
        this.dialogConfirm.setTitle(this.getString(R.string.gateway_setting_ota));
        this.dialogConfirm.setMessage(String.format(this.getString(R.string.gateway_setting_ota_dialog_update), version));
        this.dialogConfirm.setButtonName(this.getString(R.string.button_confirm), this.getString(R.string.button_cancel));
        this.dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener()
        {
            public void onPositiveButtonClick(View v)
            {
                step = VERSION_OTA;
                showDialogInfo(getString(R.string.gateway_setting_ota_dialog_updating));
                startOTA();
            }

            public void onNegativeButtonClick(View v)
            {
                clickOTABtn = false;
                BltcGatewayVersionActivity.this.runOnUiThread(() -> dialogConfirm.dismiss());

            }
        });

        this.dismissDialogInfo();

        if (!this.isFinishing())
        {
            this.runOnUiThread(() -> BltcGatewayVersionActivity.this.dialogConfirm.show());
        }
    }

    private void showDialogInfo(String msg)
    {
        // Text is set on every call, but the dialog is shown only when busyCount is 0, so a second
        // call while it is up changes the text without another show. busyCount becomes 1 even when
        // the activity is finishing and nothing is shown.
        this.dialogInfo.setTitle(this.getString(R.string.gateway_setting_ota));
        this.dialogInfo.setMessage(msg);

        if (this.busyCount == 0)
        {
            this.busyCount++;
            if (!this.isFinishing())
            {
                this.runOnUiThread(() ->BltcGatewayVersionActivity.this.dialogInfo.show());
            }
        }
    }

    private void showNoInternet()
    {
        // Shown when ipAddress is "--". Both buttons only dismiss, and this path never sets
        // clickOTABtn.
        this.dialogConfirm.setTitle(this.getString(R.string.ebee_warning_title));
        this.dialogConfirm.setMessage(this.getString(R.string.gateway_setting_ota_alert));
        this.dialogConfirm.setButtonName(this.getString(R.string.button_confirm), this.getString(R.string.button_cancel));
        this.dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener()
        {
            public void onPositiveButtonClick(View v)
            {

                BltcGatewayVersionActivity.this.runOnUiThread(() -> dialogConfirm.dismiss());
            }

            public void onNegativeButtonClick(View v)
            {

                BltcGatewayVersionActivity.this.runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });

        if (!this.isFinishing())
        {
            this.runOnUiThread(() -> dialogConfirm.show());
        }
    }

    private void dismissDialogInfo()
    {
        // Acts only while busyCount is above 0, so an extra call, such as from showIsNew after a
        // failure has already closed the dialog, does nothing.
        if (this.busyCount > 0)
        {
            this.busyCount -= 1;
            this.runOnUiThread(() -> dialogInfo.dismiss());
        }
    }

    private void busyShow()
    {

        // Unlike showDialogInfo, the counter is raised only when the activity is not finishing, so
        // a finishing activity leaves busyCnt at 0.
        if (!this.isFinishing())
        {
            if (this.busyCnt == 0)
            {
                this.busyCnt += 1;
                this.runOnUiThread(() -> BltcGatewayVersionActivity.this.busyDialog.show());
            }
        }
    }

    private void busyDismiss()
    {
        // Undoes one busyShow; with the count already at 0, nothing is dismissed.
        if (this.busyCnt > 0)
        {
            this.busyCnt -= 1;
            this.runOnUiThread(() -> BltcGatewayVersionActivity.this.busyDialog.dismiss());
        }
    }
}
