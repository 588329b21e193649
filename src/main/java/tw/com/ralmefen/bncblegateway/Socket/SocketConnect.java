/*
 * Keeps a JSON session with a gateway over two TCP sockets: commands go out and their replies come
 * back on the send socket, and the listener socket carries events the gateway sends without being
 * asked. Each public send or set method builds a command text with single-quoted keys and queues
 * it through setSendCommand. A handler pump writes one queued command every 500 ms and records its
 * "c" name in jsonCommands. Reader threads copy socket text into pending buffers and post
 * returnMessage or receiveMessage to mHandler, which cut the text into brace-balanced objects;
 * replies are paired with the oldest recorded name, and events are dispatched on their "e" field.
 * The parsers update the shared NODES, GROUPS and scene lists and report through the
 * OnSocketConnectCallback. Many replies carry no id of their own, so they read fields such as
 * meshId, setTimer, sceName or sendCommandobj that the matching send method set before queueing.
 */
package tw.com.ralmefen.bncblegateway.Socket;

import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.UI.BltcFWUpdateCheck;
import tw.com.ralmefen.bncblegateway.UI.BltcNodesIconListAdapter;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.BltcNodeTimer;
import tw.com.ralmefen.bncblegateway.model.BltcScene;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.OTAInfo;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class SocketConnect {

    /**
     * Guards jsonCommands in returnMessage and in the check runnables armed by sendList and
     * sendNodeGet. ReentrantLock lets a thread that already holds it take it again without
     * blocking.
     */
    private final ReentrantLock socket_lock = new ReentrantLock();

    private void lock(){
        socket_lock.lock();
    }
    private void unlock(){
        socket_lock.unlock();
    }

    /**
     * These texts are passed as the reason argument to OnSocketConnectCallback.onDisconnected,
     * which reports errors and status as well as real disconnects. Changing a text changes what
     * every receiver of that callback sees.
     */
    public static final String NOT_FOUND = "Not found device";
    public static final String FULL = "Full";
    public static final String GROUP_FULL = "Group Full";
    public static final String OFFLINE = "Offline";
    public static final String COMMAND_NOT_COMPLETE = "Command not complete";
    public static final String TIMEOUT_CHECK = "Timeout check";
    public static final String IN_PAIR_MODE = "In Pair Mode";
    public static final String ADD_FAILED = "Add Light Failed";
    public static final String CLOSE_CONNECT = "Close connect";
    public static final String TIMEOUT = "Timeout";
    /**
     * Values of alarmSet. They tell the alarmSet and alarmDel reply handlers whether the last
     * alarm written was the start or the end half of a timer.
     */
    public static final int ALARM_START = 1;
    private static final int ALARM_END = 2;
    /**
     * Delay in ms before the check armed by sendCheckCommand reports TIMEOUT_CHECK, unless a reply
     * cancels it first.
     */
    private static final int SOCKET_CHECK_TIMEOUT = 3000;
    /**
     * Delay in ms after the last write or reply before jsonCommandDelRunnable drops every
     * unanswered command name.
     */
    public static final int SOCKET_RETURN_TIMEOUT = 30000;
    /**
     * Each command goes out on SendClient and its reply comes back on it; ListenerClient only
     * carries events pushed by the gateway.
     */
    private Socket SendClient;
    private Socket ListenerClient;
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    private String gatewayName;
    private Thread readSend;
    private Thread read;

    /**
     * Static, so every instance posts to the same handler. removeCallbacks matches by runnable
     * object, and the runnables are per-instance fields, so one instance does not cancel another's
     * posts.
     */
    public static Handler mHandler = new Handler();

    /**
     * getNewVer decides whether getNodeGet reads the extended firmware fields at indexes 11 to 15
     * of a nodeGet reply.
     */
    private BltcFWUpdateCheck fwUpdateCheck;

    /**
     * Known nodes in display order. The entry with meshId 255 stands for the gateway's own light;
     * addSelfLight adds it, and getList moves it to the end for type-0 gateways.
     */
    public ArrayList<NodeItem> NODES;
    /**
     * Known groups, keyed by groupId, which is the gateway's group index plus 1000. Member lists
     * and timers stay on these objects across gList refreshes.
     */
    public ArrayList<GroupItem> GROUPS;
    /**
     * Scenes waiting to be written after a list sceAdd. getSceAdd uses them for the follow-up
     * sceEdit and then sets the field back to null.
     */
    private ArrayList<BltcScene> scenesList;
    /**
     * Scenes from the last sceList reply, rebuilt from scratch by getSceList on every reply.
     */
    public ArrayList<BltcScene> sceneItems;
    /**
     * Single scene waiting for a sceAdd reply. It is used only while scenesList is null.
     */
    private BltcScene scenes;
    private String sceName;
    /**
     * Members collected from the current list reply; getList creates a new list on each call.
     */
    private ArrayList<NodeItem> GROUPMEMBERS;


    /**
     * Starts as the loopback address in the constructor and is replaced by reConnect.
     */
    private InetAddress serverIp;

    private int sendPort;
    private int listenerPort;

    private boolean connected;
    private boolean reConnected;
    private boolean timeoutConnection;
    private boolean timeoutListener;
    /**
     * True until a nodeGet reply has been handled; closeConnected sets it back. While it is true,
     * the connect runnables rebuild the node and group lists and getNodeGet updates only the 255
     * entry.
     */
    private boolean firstInitial = true;
    /**
     * True while getList is walking GROUPS one member request at a time; groupPoint is the index
     * of the group whose members are awaited.
     */
    private boolean gList = false;
    private int groupPoint = 0;
    /**
     * Target id of the last command that needs one. Alarm, timer, scene and motion replies read it
     * to find their node or group, so it must still hold the sent id when the reply arrives.
     */
    private int meshId;
    private String ip;
    /**
     * mType 0 picks the list-based connection check and resend path; any other value uses nodeGet
     * 255.
     */
    private GatewayItem gatewayItem;



    /**
     * Thread started by the constructor. closeConnected interrupts it and clears the field;
     * reConnect starts a separate thread and does not store it here.
     */
    private Thread t;
    /**
     * Opens both sockets, wraps their streams, starts the listener reader and marks the session
     * connected. On a first connect it creates the node and group lists only when they are null,
     * appends the 255 entry and sends the "{}" probe through sendCheckCommand. connected becomes
     * true only after the setup has finished.
     */
    private Runnable connectServer = new Runnable() {
        @Override
        public void run() {
            try{
                SendClient = new Socket(serverIp, sendPort);
                ListenerClient = new Socket(serverIp, listenerPort);
                isSendClient = SendClient.isConnected();
                sendBr = new BufferedReader(new InputStreamReader(SendClient.getInputStream()));
                sendBw = new BufferedWriter(new OutputStreamWriter(SendClient.getOutputStream()));
                listenBr = new BufferedReader(new InputStreamReader(ListenerClient.getInputStream()));
                listenBw = new BufferedWriter(new OutputStreamWriter(ListenerClient.getOutputStream()));

                // The Socket constructor used above either connects or throws, so the reConnect
                // branch depends on isConnected reporting a socket that did not connect.
                if (!SendClient.isConnected() || !ListenerClient.isConnected()) {
                    reConnect(ip, sendPort, listenerPort);
                } else {
                    timeoutListener = false;
                    timeoutConnection = false;
                    // The listener reader starts before the probe is queued, so events that arrive
                    // during setup are already being read.
                    read = new Thread(listenerJsonCommand);
                    read.start();
                    // Only the first connect after construction or after closeConnected builds the
                    // node list and sends the probe; a reconnect while firstInitial is false keeps
                    // NODES and GROUPS as they are.
                    if (firstInitial) {
                        if(NODES == null)
                            NODES = new ArrayList<>();
                        if(GROUPS == null)
                            GROUPS = new ArrayList<>();
                        addSelfLight();
                        sendCheckCommand();
                    }
                    connected = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed connect only records connected false and reConnected true; this
                // runnable does not schedule another attempt.
                connected = false;
                reConnected = true;
            }
        }
    };
    /**
     * Close latch: closeConnected starts its close thread only while this is false, and reConnect
     * clears it.
     */
    private boolean closeconnected;
    private BufferedReader sendBr;
    private BufferedWriter sendBw;
    private BufferedReader listenBr;
    private BufferedWriter listenBw;
    /**
     * While false, the pump's setSendCommand() calls reConnectSend instead of writing.
     * connectServer and connectSendServer set it once the send socket is open.
     */
    private boolean isSendClient;
    /**
     * Reopens only the send socket. It is called from setSendCommand while isSendClient is false.
     * Unlike connectServer, it replaces NODES and GROUPS on a first connect and asks for the list
     * instead of sending the probe. It also starts the listener reader if none is running.
     */
    private Runnable connectSendServer = new Runnable()
    {
        @Override
        public void run() {
            try{
                SendClient = new Socket(serverIp, sendPort);
                sendBr = new BufferedReader(new InputStreamReader(SendClient.getInputStream()));
                sendBw = new BufferedWriter(new OutputStreamWriter(SendClient.getOutputStream()));
                if(SendClient.isConnected()) {
                    isSendClient = true;
                    if (read == null || !read.isAlive()) {
                        read = new Thread(listenerJsonCommand);
                        read.start();
                    }
                    if (firstInitial) {
                        NODES = new ArrayList<>();
                        addSelfLight();
                        GROUPS = new ArrayList<>();
                        sendList();
                    }
                    connected = true;
                }
            }catch (IOException e){
                e.printStackTrace();
                connected = false;
            }
        }
    };
    /**
     * Every notification checks this for null, so events that arrive before set_SocketConnectInst
     * is called are dropped silently.
     */
    private OnSocketConnectCallback _SocketConnectInterface;
    /**
     * Reopens only the listener socket and starts a new listener reader. It leaves the send
     * socket, the lists and firstInitial unchanged.
     */
    private Runnable connectListenerServer = new Runnable()
    {
        @Override
        public void run() {
            try{
                ListenerClient = new Socket(serverIp, listenerPort);
                listenBr = new BufferedReader(new InputStreamReader(ListenerClient.getInputStream()));
                listenBw = new BufferedWriter(new OutputStreamWriter(ListenerClient.getOutputStream()));
                if(ListenerClient.isConnected()) {
                    // A new reader thread is started even when an older one is still alive on the
                    // previous socket.
                    read = new Thread(listenerJsonCommand);
                    read.start();
                    connected = true;
                }
            }catch (IOException e){
                e.printStackTrace();
                connected = false;
            }
        }
    };
    /**
     * mtype of the last list request, read by getList: 0 rebuilds NODES, 1 collects members of the
     * group at groupPoint, and 11 collects rows into GROUPMEMBERS without touching groups.
     */
    private int listCommand;

    /**
     * Each buffer holds the last chunk read from one socket, at most 4096 chars. itmp and
     * receiveItmp hold its length, or -1 at end of stream. Send chunks are also copied into
     * sendPending, which returnMessage drains, and listener chunks into receivePending, which
     * receiveMessage drains.
     */
    private char[] tmp = new char[4096];
    private final StringBuilder sendPending = new StringBuilder();
    private final StringBuilder receivePending = new StringBuilder();
    private char[] receiveTmp = new char[4096];
    private int itmp;
    private int receiveItmp;
    /**
     * Set by the pairStart reply and cleared by the pairStop reply.
     */
    private boolean pairMode;
    /**
     * addLights and addFailedLights count the results across every pairAdd reply since
     * addUnpairNodes reset them. add becomes true once any light has been added.
     */
    private boolean add = false;
    private int addLights;
    private int addFailedLights;
    /**
     * Reader loop for the send socket. It starts with sendPending empty, so text left from an
     * earlier connection is dropped, and each chunk is appended to sendPending before
     * returnMessage is posted. End of stream or an IOException ends the loop and calls
     * closeConnected, which does nothing once a close has started.
     */
    private Runnable sendJsonCommand = new Runnable() {
        @Override
        public void run() {
            // Reset so the end-of-stream test below does not see the count left by an earlier
            // reader.
            itmp = 0;
            synchronized (sendPending) {
                sendPending.setLength(0);
            }
            try {
                while (SendClient.isConnected()) {
                    // Blocks until text arrives. The count can be anything from 1 to 4096 and need
                    // not end on an object boundary.
                    itmp = sendBr.read(tmp, 0, 4096);
                    if (tmp == null || itmp == -1) {
                        break;
                    }
                    synchronized (sendPending) {
                        sendPending.append(tmp, 0, itmp);
                    }
                    // One post per chunk. returnMessage drains everything pending, so a later post
                    // can find an empty buffer and then does nothing.
                    mHandler.post(returnMessage);
                }
                // End of stream or a closed socket closes both connections. closeConnected's latch
                // keeps this from racing the listener reader's own close.
                if(itmp == -1 || !SendClient.isConnected()){
                    closeConnected();
                }
            } catch (IOException e) {
                closeConnected();
            }
        }
    };
    /**
     * Handles send-socket text on mHandler. It takes all pending text, cancels the send timeout
     * and cuts the text into objects. Each object is paired with the oldest name in jsonCommands
     * and dispatched on its "err" value, and that name is then removed. If names are still
     * pending, the 30 s clear is restarted.
     */
    private Runnable returnMessage = new Runnable() {
        @Override
        public void run() {
            String strcmd;
            synchronized (sendPending) {
                strcmd = sendPending.toString();
                sendPending.setLength(0);
            }
            // Empty text means an earlier run already took this chunk.
            if(strcmd.length() > 0) {
                try {
                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(), gatewayName + " itmp=" + itmp);
                    if (strcmd.length() > 0) {
                        // All text read since the last run is taken at once, including an object
                        // kept back by the previous run. Text outside braces, such as the \r\n
                        // after each reply, is ignored by the scan below.
                        ShowMessenge.DbgLogInfo(getClass().getSimpleName(), gatewayName + " Send Return str: " + strcmd);
                        // Any text on the send socket counts as an answer and cancels every queued
                        // copy of the 30 s TIMEOUT report posted after each write.
                        mHandler.removeCallbacks(sendCommandTimeout);
                        // split the received text into top-level JSON objects
                        char[] tmpstrarry = strcmd.toCharArray();
                        ArrayList<String> arrayListJSON = new ArrayList<>();
                        int bracketsFlag = 0;
                        int startSubStringPoint = -1;
                        // Example: text {"err":0}\r\n{"err":0,"d":{ gives one object {"err":0};
                        // the second object reaches depth 2 and is still open at the end, so it is
                        // kept for the next run.
                        for (int a = 0; a < tmpstrarry.length; a++) {
                            // If the depth is not back to 0 at the last character, the chunk ended
                            // inside an object. COMMAND_NOT_COMPLETE is reported, and that partial
                            // object is kept for the next run.
                            if (a == tmpstrarry.length - 1 && bracketsFlag != 0) {
                                ShowMessenge.DbgLogInfo(getClass().getSimpleName(), "socket command not finished");
                                if (_SocketConnectInterface != null) {
                                    _SocketConnectInterface.onDisconnected(COMMAND_NOT_COMPLETE);
                                }
                            }
                            // 0x7b and 0x7d are the ASCII codes of '{' and '}'. Only the first '{'
                            // seen at depth 0 marks where an object starts, so nested objects stay
                            // inside their parent.
                            if (tmpstrarry[a] == 0x7b) {
                                bracketsFlag += 1;
                                if (startSubStringPoint == -1) {
                                    startSubStringPoint = a;
                                }
                            } else if (tmpstrarry[a] == 0x7d) {
                                bracketsFlag -= 1;
                                if (bracketsFlag == 0) {
                                    // a + 1 makes the substring end include the closing brace.
                                    arrayListJSON.add(strcmd.substring(startSubStringPoint, a + 1));
                                    startSubStringPoint = -1;
                                }
                            }
                        }
                        // An object still open at the end goes back in front of newer text.
                        if (bracketsFlag > 0 && startSubStringPoint != -1) {
                            // The kept text goes to the front because the reader thread may have
                            // appended newer text since this run drained the buffer.
                            synchronized (sendPending) {
                                sendPending.insert(0, strcmd.substring(startSubStringPoint));
                            }
                        }
                        JSONObject jsonObject;
                        String e = "";
                        boolean needToResend = false;
                        // Replies are handled in order and each one consumes one pending name,
                        // which keeps the pairing between replies and commands.
                        for (int i = 0; i < arrayListJSON.size(); i++) {
                            jsonObject = new JSONObject(arrayListJSON.get(i));
                            // A reply without "err" throws here; the catch below then drops the
                            // rest of this batch.
                            int err = jsonObject.getInt("err");
                            ShowMessenge.DbgLogInfo(getClass().getSimpleName(), gatewayName + " returnMessage jsonCommands: " + jsonCommands);
                            // A reply that arrives when no name is pending ends the batch, and any
                            // objects after it are dropped.
                            if (jsonCommands.size() == 0)
                                break;
                            lock();
                            // each reply answers the oldest pending command
                            String jsonCommand = jsonCommands.get(0);
                            // err 0 means success, and getReturnJsonData parses the reply
                            // according to the command name. Every other value reports an error to
                            // the callback; values outside 0 to 5 are only logged.
                            switch (err) {
                                case 0:
                                    getReturnJsonData(jsonObject, jsonCommand);
                                    break;
                                // The contains test runs on the whole batch text, not only on this
                                // object. On CMD_NOT_FOUND the connection check is cancelled and a
                                // fresh list or nodeGet 255 is queued once this reply's name has
                                // been removed.
                                case 1:
                                    if (strcmd.contains("CMD_NOT_FOUND")) {
                                        if(checkSocketRunnable != null) {
                                            ShowMessenge.DbgLogInfo(getClass().getSimpleName(), gatewayName + " remove check");
                                            mHandler.removeCallbacks(checkSocketRunnable);
                                        }
                                        needToResend = true;
                                    }else{
                                        if (_SocketConnectInterface != null)
                                            _SocketConnectInterface.notifyError();
                                    }
                                    ShowMessenge.DbgLog(getClass().getSimpleName(), gatewayName + " Send return error");
                                    break;
                                // The text in e depends on the command. pairAdd reports
                                // ADD_FAILED, and any command not named below reports
                                // notifyPairMode(true). pairStop, pairRescan and sceAdd are only
                                // logged; for example, err 2 for sceAdd logs NO_DEST and nothing
                                // else.
                                case 2:
                                    switch (jsonCommand) {
                                        case "pairStop":
                                            e = "NOT_IN_PAIR_MODE";
                                            break;
                                        case "pairAdd":
                                            e = "NOT_IN_PAIR_MODE";
                                            break;
                                        case "pairRescan":
                                            e = "NOT_IN_PAIR_MODE";
                                            break;
                                        case "sceAdd":
                                            e = "NO_DEST";
                                            break;
                                        default:
                                            e = "In Pair Mode";
                                            break;
                                    }
                                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(), gatewayName + " " + e);
                                    if (jsonCommand.equals("pairAdd")) {
                                        if (_SocketConnectInterface != null)
                                            _SocketConnectInterface.onDisconnected(ADD_FAILED);
                                    } else if (e.equals("In Pair Mode")) {
                                        if (_SocketConnectInterface != null)
                                            _SocketConnectInterface.notifyPairMode(true);
                                    }
                                    break;
                                // err 3 is reported as FULL for sceAdd, GROUP_FULL for gListAdd
                                // and NOT_FOUND for any other command.
                                case 3:
                                    if (jsonCommand.equals("sceAdd")) {
                                        if (_SocketConnectInterface != null)
                                            _SocketConnectInterface.onDisconnected(FULL);
                                    } else if (jsonCommand.equals("gListAdd")) {
                                        if (_SocketConnectInterface != null)
                                            _SocketConnectInterface.onDisconnected(GROUP_FULL);
                                    } else
                                        if (_SocketConnectInterface != null)
                                            _SocketConnectInterface.onDisconnected(NOT_FOUND);
                                    break;
                                // err 4 is reported as OFFLINE whatever the command was.
                                case 4:
                                    if (_SocketConnectInterface != null)
                                        _SocketConnectInterface.onDisconnected(OFFLINE);
                                    break;
                                // err 5 on otaCancel reports that OTA mode is off; on any other
                                // command it reports that OTA mode is on.
                                case 5:
                                    if(jsonCommand.equals("otaCancel")) {
                                        ShowMessenge.DbgLogInfo(getClass().getSimpleName(), gatewayName + " NOT_IN_OTA_MODE");
                                        if (_SocketConnectInterface != null)
                                            _SocketConnectInterface.notifyOTAMode(false);
                                    }else {
                                        ShowMessenge.DbgLogInfo(getClass().getSimpleName(), gatewayName + " IN_OTA_MODE");
                                        if (_SocketConnectInterface != null)
                                            _SocketConnectInterface.notifyOTAMode(true);
                                    }
                                    break;
                                default:
                                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(), gatewayName + " Default");
                                    break;
                            }
                            lock();
                            // Removes the first pending entry equal to the handled name. This is
                            // the entry read at index 0 unless jsonCommands changed while the
                            // reply was being handled.
                            for (int j = 0; j < jsonCommands.size(); j++) {
                                if (jsonCommands.get(j).equals(jsonCommand)) {
                                    jsonCommands.remove(j);
                                    break;
                                }
                            }
                            unlock();
                            // The resend is queued only after the name has been removed, so its
                            // reply is not paired with the failed command. Type-0 gateways ask for
                            // the list; others ask for nodeGet 255.
                            if (needToResend) {
                                if (gatewayItem.mType != 0) sendNodeGet(255);
                                else sendList();
                                needToResend = false;
                            }
                        }
                        // The clear timer restarts from now while names are still pending. When
                        // none remain it stays cancelled, so an idle session never runs it.
                        mHandler.removeCallbacks(jsonCommandDelRunnable);
                        lock();
                        if (jsonCommands.size() > 0)
                            mHandler.postDelayed(jsonCommandDelRunnable, SOCKET_RETURN_TIMEOUT);
                        unlock();
                    }
                } catch (JSONException e) {
                    // A parse error drops the objects not yet handled in this batch. An object
                    // still open at the end was already put back before the loop.
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Reader loop for the listener socket. It starts with receivePending empty, appends each chunk
     * to it and posts receiveMessage. End of stream ends the loop and calls closeConnected; an
     * IOException ends it silently.
     */
    private Runnable listenerJsonCommand = new Runnable() {
        @Override
        public void run() {
            try {
                receiveItmp = 0;
                synchronized (receivePending) {
                    receivePending.setLength(0);
                }
                // Each chunk is copied and posted; receiveMessage does the parsing on mHandler so
                // the parsers never run on this thread.
                while (ListenerClient.isConnected()) {
                    if (!timeoutListener)
                        timeoutListener = false;
                    // Blocks until the gateway pushes text; a chunk may hold several events or
                    // only part of one.
                    receiveItmp = listenBr.read(receiveTmp, 0, 4096);
                    if (receiveItmp == -1) break;
                    if (receiveTmp != null && receiveItmp != -1) {
                        synchronized (receivePending) {
                            receivePending.append(receiveTmp, 0, receiveItmp);
                        }
                        mHandler.post(receiveMessage);
                    }
                }
                // End of stream on the listener socket closes both connections; an IOException
                // leaves the loop without closing anything.
                if(receiveItmp == -1 || !ListenerClient.isConnected()){
                    closeConnected();
                }
            } catch (IOException e) {
            }
        }
    };
    /**
     * Runs on mHandler for each listener chunk. It takes all text read since the last run, splits
     * it into objects the same way as returnMessage and dispatches on the "e" field. Unknown event
     * names are ignored, and an object left open at the end is kept for the next run.
     */
    private Runnable receiveMessage = new Runnable() {
        @Override
        public void run() {
            String strcmd;
            synchronized (receivePending) {
                strcmd = receivePending.toString();
                receivePending.setLength(0);
            }
            try {
                if (strcmd.length() > 0) {
                    // Any listener text cancels listenerCommandTimeout.
                    mHandler.removeCallbacks(listenerCommandTimeout);
                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(), gatewayName + " Receive str: " + strcmd+"\n" +
                            "receiveItmp="+receiveItmp);
                    JSONObject jsonObject;
                    // split the received text into top-level JSON objects
                    char[] tmpstrarry = strcmd.toCharArray();
                    ArrayList<String> arrayListJSON = new ArrayList<>();
                    int bracketsFlag = 0;
                    int startSubStringPoint = -1;
                    // The same depth count as in returnMessage. Here an open object at the end is
                    // only put back, and COMMAND_NOT_COMPLETE is not reported.
                    for (int a = 0; a < tmpstrarry.length; a++) {
                        if (tmpstrarry[a] == 0x7b) {
                            bracketsFlag += 1;
                            if (startSubStringPoint == -1) {
                                startSubStringPoint = a;
                            }

                        } else if (tmpstrarry[a] == 0x7d) {
                            bracketsFlag -= 1;
                            if (bracketsFlag == 0) {
                                arrayListJSON.add(strcmd.substring(startSubStringPoint, a + 1));
                                startSubStringPoint = -1;
                            }

                        }
                    }
                    // The unfinished event goes in front of any text the reader has appended
                    // since, so it is completed on the next run.
                    if (bracketsFlag > 0 && startSubStringPoint != -1) {
                        synchronized (receivePending) {
                            receivePending.insert(0, strcmd.substring(startSubStringPoint));
                        }
                    }
                    for (int i = 0; i < arrayListJSON.size(); i++) {
                        jsonObject = new JSONObject(arrayListJSON.get(i));
                        // An event without "e" throws, and the catch drops the remaining events of
                        // this batch.
                        switch (jsonObject.getString("e")) {
                            case "listChg":
                                getListChg(jsonObject);
                                break;
                            case "pairNode":
                                getPairNode(jsonObject);
                                break;
                            case "valChg":
                                getValChg(jsonObject);
                                break;
                            case "nodeChg":
                                getNodeChg(jsonObject);
                                break;
                            case "gListChg":
                                getGListChg(jsonObject);
                                break;
                            case "event":
                                getEvent(jsonObject);
                                break;
                            case "sys":
                                getSys(jsonObject);
                                break;
                            // pairStart and pairStop events report the mode change directly and do
                            // not touch pairMode, which only the command replies set.
                            case "pairStart":
                                if (_SocketConnectInterface != null)
                                    _SocketConnectInterface.notifyPairMode(true);
                                break;
                            case "pairStop":
                                if (_SocketConnectInterface != null)
                                    _SocketConnectInterface.notifyPairMode(false);
                                break;
                            case "ota":
                                getOTA(jsonObject);
                                break;
                            case "pairBroadcastStart":
                                if (_SocketConnectInterface != null) _SocketConnectInterface.notifyBroadcast(true);
                                break;
                            case "pairBroadcastStop":
                                if (_SocketConnectInterface != null) _SocketConnectInterface.notifyBroadcast(false);
                                break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Candidates from the last pairNode event. pairStart, pairRescan and the pairStop reply each
     * replace it with an empty list.
     */
    private ArrayList<NodeItem> pairNodes = new ArrayList<>();
    /**
     * ALARM_START or ALARM_END, depending on which half of a timer the last alarmSet or gAlarmSet
     * wrote. The reply handlers use it to decide whether the end half must follow.
     */
    private int alarmSet;
    /**
     * Node timer whose alarms are being written; setGTimer is the same for groups. The alarmSet,
     * alarmDel and gAlarm replies read them.
     */
    private BltcNodeTimer setTimer;
    /**
     * "c" names of commands already written but not yet answered, oldest first. The probe is
     * recorded as "{}". Every reply removes one name; the 30 s clear empties the list if answers
     * stop.
     */
    private ArrayList<String> jsonCommands = new ArrayList<>();
    /**
     * Full texts of commands queued but not yet written. The pump writes and removes them from the
     * front.
     */
    private ArrayList<String> sendCommands = new ArrayList<>();
    /**
     * Created on the first write and reused after that. It empties jsonCommands so that later
     * replies are not paired with commands that were never answered.
     */
    private Runnable jsonCommandDelRunnable = null;
    private String socketCommand = "";

    private Runnable listenerCommandTimeout;
    private BltcNodeTimer setGTimer;
    /**
     * Connection check armed by sendCheckCommand and rearmed by sendList or sendNodeGet. While it
     * is non-null, the first list or nodeGet reply cancels it, sets it to null and calls
     * onConnected; if it fires first, TIMEOUT_CHECK is reported.
     */
    private Runnable checkSocketRunnable;
    private Runnable sendCommandRunnable;
    /**
     * Shared runnable for the list refresh requested by listChg. Removing it before each post
     * means a burst of unknown ids leads to one list request.
     */
    private Runnable sendListRunnable;
    /**
     * Parsed form of the last command written. getNodeGet reads "dest" from it because the nodeGet
     * reply carries no id.
     */
    private JSONObject sendCommandobj;
    private String comString;
    /**
     * Built on the first flush and posted 30 s after each write; it reports TIMEOUT unless text
     * arrives on the send socket first.
     */
    private Runnable sendCommandTimeout;

    /**
     * The connect runs on its own thread, so the constructor returns before the sockets are open.
     * Events that come before a callback is set are dropped.
     */
    public SocketConnect(GatewayItem gatewayItem) {
        fwUpdateCheck = new BltcFWUpdateCheck(gatewayItem, 1);

        sendPort = gatewayItem.mSendPort;
        listenerPort = gatewayItem.mListenerPort;
        gatewayName = gatewayItem.mName;
        this.gatewayItem = gatewayItem;
        try {
            // A literal address is parsed without a lookup, so this call does not block.
            serverIp = InetAddress.getByName("127.0.0.1");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        reConnected = false;
        timeoutConnection = false;
        timeoutListener = false;
        firstInitial = true;
        // t is the only thread reference closeConnected can interrupt.
        t = new Thread(connectServer);
        t.start();
    }

    /**
     * Replaces the single callback that receives every notification from this connection.
     */
    public void set_SocketConnectInst(OnSocketConnectCallback _SocketConnectInst){
        this._SocketConnectInterface = _SocketConnectInst;
    }

    /**
     * Clears the close latch so the next closeConnected can run, stores the new address and ports,
     * and connects on a new thread. getByName on a host name may perform a lookup on the calling
     * thread; if it fails, serverIp keeps its old value. The thread is started only after the
     * fields are written, and Thread.start makes those writes visible to it.
     */
    public void reConnect(String ip, int sendPort, int listenerPort) {
        closeconnected = false;
        Thread thread = new Thread(connectServer);
        this.ip = ip;
        try {
            serverIp = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        this.sendPort = sendPort;
        this.listenerPort = listenerPort;
        thread.start();
    }

    /**
     * Opens only the send socket, on its own thread; the pump calls it while isSendClient is
     * false.
     */
    public void reConnectSend(){
        new Thread(connectSendServer).start();
    }

    /**
     * Escapes a user-supplied text so it can sit inside a quoted value in a command. Backslashes,
     * both kinds of quote and control characters get backslash escapes; for example, It's becomes
     * It\'s. A null argument becomes the text "null", because String.valueOf(Object) returns that
     * for null.
     */
    private static String escapeText(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Appends an entry with default fields and meshId 255; later list or nodeGet replies fill in
     * its data.
     */
    private void addSelfLight(){
        NodeItem nodeItem = new NodeItem();
        nodeItem.meshId = 255;
        NODES.add(nodeItem);
    }

    /**
     * Closing runs on its own thread so the caller does not block on socket I/O. Only the first
     * call after a reConnect starts a close. The method always returns false.
     */
    public boolean closeConnected() {
        // The close work runs on its own thread; the latch check below decides whether this thread
        // is started at all.
        Runnable task = () -> {
            try {
                // Closing acts only on an established session. A call before the connect has
                // finished sets the latch and closes nothing, and further calls do nothing until
                // reConnect.
                if(connected) {
                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(), gatewayName + " closeConnected");
                    sendBr.close();
                    sendBw.close();
                    SendClient.close();
                    listenBr.close();
                    listenBw.close();
                    ListenerClient.close();
                    // firstInitial goes back to true so the next connect rebuilds the node list
                    // and sends the probe again.
                    firstInitial = true;
                    connected = false;
                    timeoutConnection = false;
                    timeoutListener = false;
                    if (checkSocketRunnable != null) {
                        mHandler.removeCallbacks(checkSocketRunnable);
                        checkSocketRunnable = null;
                    }
                    // Interrupting t does not unblock a thread waiting on socket I/O; closing the
                    // sockets above does that.
                    if(t != null){
                        t.interrupt();
                        t = null;
                    }
                    if (sendCommandTimeout != null)
                        mHandler.removeCallbacks(sendCommandTimeout);
                    // CLOSE_CONNECT is reported on the closing thread, not on mHandler, so a
                    // receiver that updates UI must switch threads itself.
                    if (_SocketConnectInterface != null)
                        _SocketConnectInterface.onDisconnected(CLOSE_CONNECT);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        };
        Thread thread = new Thread(task);
        if(!closeconnected){
            closeconnected = true;
            thread.start();
        }

        return false;
    }

    /**
     * Queues one command text and starts the pump if none is running. Commands leave in the order
     * queued, one every 500 ms. sendCommandRunnable is null exactly when no pump is scheduled.
     * The connect runnables queue from their own threads, so the queue and the pump field are
     * touched only under this object's lock; otherwise two callers could each start a pump.
     */
    private synchronized void setSendCommand(String command) {
        // The command always joins the end of the queue; the pump, not the caller, writes it.
        sendCommands.add(command);
        ShowMessenge.DbgLogInfo(getClass().getSimpleName(),
                gatewayName + " setSendCommand: \n" +
                        "sendCommands.size: " + sendCommands.size() + ", sendCommands: " + sendCommands + "\n" +
                        "sendCommandRunnable: " + sendCommandRunnable);

        if(sendCommands.size()>0) {
            if(sendCommandRunnable == null) {
                // queued commands are written one at a time, 500 ms apart
                sendCommandRunnable = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (SocketConnect.this) {
                            setSendCommand();
                            // The next tick is scheduled only while commands remain, so the gap
                            // between two writes is at least 500 ms.
                            if (sendCommands.size() > 0)
                                mHandler.postDelayed(sendCommandRunnable, 500);
                            else
                                sendCommandRunnable = null;
                        }
                    }
                };
                // The first write happens on the next mHandler turn, not inside the caller.
                mHandler.post(sendCommandRunnable);
            }
        }
    }

    /**
     * Writes the command at the head of the queue, one per pump tick. Its name is recorded and the
     * 30 s clear restarted before the text is written. The flush, the send timeout and the reader
     * start then run on a separate thread so the handler does not wait on the network.
     */
    private void setSendCommand() {
        if (isSendClient) {
            try {
                try {
                    sendCommandobj = new JSONObject(sendCommands.get(0));
                    // The probe "{}" has no "c" key, so it is recorded by its full text.
                    if (sendCommands.get(0).equals("{}")) {
                        jsonCommands.add("{}");
                    } else {
                        // A command without "c", or text that does not parse, throws here. Nothing
                        // is recorded and the clear is not restarted, but the text is still
                        // written below.
                        jsonCommands.add(sendCommandobj.getString("c"));
                    }
                    // Built once and reused, so removeCallbacks below finds the copy posted on an
                    // earlier write.
                    if(jsonCommandDelRunnable == null)
                        jsonCommandDelRunnable  = () -> {
                            if (jsonCommands.size() > 0)
                                jsonCommands.clear();
                        };
                    // Each write pushes the clear 30 s past the latest write.
                    mHandler.removeCallbacks(jsonCommandDelRunnable);
                    mHandler.postDelayed(jsonCommandDelRunnable, SOCKET_RETURN_TIMEOUT);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The last written text is also kept in comString.
                comString = sendCommands.get(0);
                // Each command ends with \r\n. The command is removed only after a write that does
                // not throw; on IOException it stays at the head and the next tick writes it
                // again.
                sendBw.write(sendCommands.get(0) + "\r\n");
                sendCommands.remove(0);
                // The flush runs on a new thread, one per write, off the handler thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendBw.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The timeout runnables are built on the first flush and reused, so later
                        // removeCallbacks calls match the posted object.
                        if (sendCommandTimeout == null)
                            sendCommandTimeout = new Runnable() {
                                @Override
                                public void run() {
                                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(),
                                            gatewayName + " send command timeout");
                                    if (_SocketConnectInterface != null)
                                        _SocketConnectInterface.onDisconnected(TIMEOUT);
                                }
                            };

                        if (listenerCommandTimeout == null)
                            listenerCommandTimeout = new Runnable() {
                                @Override
                                public void run() {
                                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(),
                                            gatewayName + " listener command timeout");
                                    if (_SocketConnectInterface != null)
                                        _SocketConnectInterface.onDisconnected(TIMEOUT);
                                }
                            };
                        // Every write posts one more copy. The removeCallbacks in returnMessage
                        // cancels all copies at once, so any answer clears them together.
                        mHandler.postDelayed(sendCommandTimeout, 30000);
                        // The send reader starts on the first write and starts again if the
                        // previous one has ended, for example after end of stream.
                        if (readSend == null || !readSend.isAlive()) {
                            readSend = new Thread(sendJsonCommand);
                            readSend.start();
                        }
                    }
                }).start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The command is not removed, so while the socket stays closed each 500 ms tick starts
            // another reConnectSend.
            reConnectSend();
        }
    }

    /**
     * Dispatches a successful reply on the name of the command it answers. Any exception thrown by
     * a handler, such as a null timer or a lookup at index -1, is caught here, so the rest of the
     * batch is still handled.
     */
    private void getReturnJsonData(JSONObject jsonObject,String jsonCommand){
        try{
            switch (jsonCommand) {
                case "list":
                    getList(jsonObject);
                    break;
                // The pairStart reply only records the mode; the listener's pairStart event is
                // what notifies the callback.
                case "pairStart":
                    pairMode = true;
                    break;
                // Stopping pair mode also drops the candidates collected from pairNode events.
                case "pairStop":
                    pairMode = false;
                    pairNodes = new ArrayList<>();
                    if (_SocketConnectInterface != null)
                        _SocketConnectInterface.notifyTrigger();
                    break;
                case "pairAdd":
                    getPairAdd(jsonObject);
                    break;
                case "kickout":
                    getKickOut(jsonObject);
                    break;
                case "nodeGet":
                    getNodeGet(jsonObject);
                    break;
                case "gList":
                    getGList(jsonObject);
                    break;
                case "gListAdd":
                    getGListAdd(jsonObject);
                    break;
                case "gListEdit":
                    getGListEdit(jsonObject);
                    break;
                case "gListDel":
                    if (_SocketConnectInterface != null)
                        _SocketConnectInterface.notifyGroupDel();
                    break;
                case "sceList":
                    getSceList(jsonObject);
                    break;
                case "sceAdd":
                    // The sceAdd reply carries the new scene id, and getSceAdd sends its settings
                    // through sceEdit.
                    getSceAdd(jsonObject);
                    break;
                // After a scene is edited or deleted, the scene list of the stored meshId is
                // requested again, so the callback hears about it through the sceList reply.
                case "sceEdit":
                    sendSceneList(meshId);
                    break;
                case "sceDel":
                    sendSceneList(meshId);
                    break;
                case "timerGet":
                    getTimerGet(jsonObject);
                    break;
                case "timerSet":
                    getTimerSet(jsonObject);
                    break;
                case "alarmGet":
                    getAlarmGet(jsonObject);
                    break;
                case "alarmSet":
                    getAlarmSet(jsonObject);
                    break;
                // After an alarm is deleted, the callback is notified if the last alarm written
                // was an end alarm or the timer has no end operation (-1). Otherwise the timer's
                // end alarm is written next with sendAlarmSetEnd.
                case "alarmDel":
                    if (alarmSet == ALARM_END) {
                        if (_SocketConnectInterface != null)
                            _SocketConnectInterface.notifyTriggerTimer(NODES);
                    } else if (setTimer.mEndOp == -1) {
                        if (_SocketConnectInterface != null)
                            _SocketConnectInterface.notifyTriggerTimer(NODES);
                    }
                    else {
                        sendAlarmSetEnd(setTimer);
                    }
                    break;
                case "gAlarmGet":
                    getGAlarmGet(jsonObject);
                    break;
                case "gAlarmSet":
                    getGAlarmSet(jsonObject);
                    break;
                // The group form of the alarmDel rule, using setGTimer and the GROUPS list.
                case "gAlarmDel":
                    if (alarmSet == ALARM_END) {
                        if (_SocketConnectInterface != null)
                            _SocketConnectInterface.notifyTriggerTimer(GROUPS);
                    } else if (setGTimer.mEndOp == -1) {
                        if (_SocketConnectInterface != null)
                            _SocketConnectInterface.notifyTriggerTimer(GROUPS);
                    }
                    else {
                        sendGAlarmSetEnd(setGTimer);
                    }
                    break;
                case "nodeSetRemoteKeyGroup":
                    if (_SocketConnectInterface != null)
                        _SocketConnectInterface.notifyTrigger(true);
                    break;
                case "nodeGetRemoteKeyGroup":
                    getNodeGetRemoteKeyGroup(jsonObject);
                    break;
                case "nodeSet":break;
                case "nodeSetPOW":break;
                case "nodeSetRGB":break;
                case "nodeSetCT":break;
                case "nodeSetPattern":break;
                case "nodeSetLUX":break;
                case "nodeSetWMode":
                    if (_SocketConnectInterface != null)
                        _SocketConnectInterface.notifyTrigger(true);
                    break;
                case "otaList":
                    getOTAList(jsonObject);
                    break;
                case "otaStart":
                case "otaCancel":
                    if (_SocketConnectInterface != null)
                        _SocketConnectInterface.notifyTrigger(true);
                    break;
                // Reports the stored node for meshId, or the placeholder from getNodeItem if it is
                // not in NODES.
                case "nodeSetMotionSensor":
                    if (_SocketConnectInterface != null)
                    _SocketConnectInterface.notifyNodeGetMotion(getNodeItem(meshId));
                    break;
                case "nodeGetMotionSensor":
                    getNodeGetMotionSensor(jsonObject);
                    break;
                case "pairRescan":break;
                default:
                    break;
            }
        }catch (Exception e){
            // Exceptions are only printed, and no notification is sent for the failed reply.
            e.printStackTrace();
        }
    }

    /**
     * Arms a 3 s check that reports TIMEOUT_CHECK and queues the "{}" probe. On a type-0 gateway
     * an err 1 CMD_NOT_FOUND reply removes the check and queues a list with a new 5 s check; the
     * list reply then clears it and calls onConnected. A probe answered with err 0 matches no case
     * in getReturnJsonData, so the 3 s check still fires.
     */
    private void sendCheckCommand() {
        ShowMessenge.DbgLogInfo(getClass().getSimpleName(), gatewayName + " checkSocketRunnable");
        checkSocketRunnable = () -> {
            ShowMessenge.DbgLogInfo(getClass().getSimpleName(), gatewayName + " send command check socket");
            if (_SocketConnectInterface != null)
                _SocketConnectInterface.onDisconnected(TIMEOUT_CHECK);
        };
        mHandler.removeCallbacks(checkSocketRunnable);
        mHandler.postDelayed(checkSocketRunnable, SOCKET_CHECK_TIMEOUT);
        // The probe goes through the normal queue, so its "{}" name is paired with its reply like
        // any other command.
        setSendCommand("{}");
    }

    /**
     * Asks for the whole node list (mtype 0, mid 0), and listCommand 0 tells getList to rebuild
     * NODES. For type-0 gateways, and only while a check is armed, the check is replaced with a 5
     * s one that also clears pending names before reporting TIMEOUT_CHECK.
     */
    public void sendList() {
        listCommand = 0;
        // The check is rearmed only when one already exists, so a list asked for after the
        // connection was confirmed arms nothing.
        if(gatewayItem.mType == 0) {
            if (checkSocketRunnable != null) {
                ShowMessenge.DbgLogInfo(getClass().getSimpleName(), gatewayName + " checkSocketRunnable");
                checkSocketRunnable = () -> {
                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(), gatewayName + " send gateway command");
                    lock();
                    if (jsonCommands.size() > 0)
                        mHandler.post(jsonCommandDelRunnable);
                    unlock();
                    if (_SocketConnectInterface != null)
                        _SocketConnectInterface.onDisconnected(TIMEOUT_CHECK);
                };
                mHandler.removeCallbacks(checkSocketRunnable);
                mHandler.postDelayed(checkSocketRunnable, 5000);
            }
        }
        setSendCommand("{'c':'list','mtype':0,'mid':0}");
    }

    /**
     * Asks for a filtered list; getList reads mType from listCommand. A groupId above 1016 queues
     * nothing, though listCommand has already changed.
     */
    public void sendList(int mType, int groupId) {
        listCommand = mType;
        if(groupId <= 1016)
            setSendCommand("{'c':'list','mtype':" + mType + ",'mid':" + groupId + "}");
    }

    /**
     * pairNodes is emptied at once so candidates from an earlier scan are not shown. The pair
     * window is requested as 300 and selectType goes in "v".
     */
    public void enterPairMode(int selectType) {
        pairNodes = new ArrayList<>();
        setSendCommand("{'c':'pairStart','timeout':300,'v':" + selectType + "}");
    }

    public void sendPairRescan() {
        pairNodes = new ArrayList<>();
        setSendCommand("{'c':'pairRescan'}");
    }

    public void sendPairRescanNew() {
        pairNodes = new ArrayList<>();
        setSendCommand("{'c':'pairRescan', 'focus':1}");
    }

    /**
     * Returns pairMode as it stood when the stop was queued; the pairStop reply clears it later.
     */
    public boolean exitPairMode() {
        setSendCommand("{'c':'pairStop'}");
        return pairMode;
    }

    /**
     * macs is placed between the brackets unchanged, so it must already be a comma-separated list
     * of quoted values. Both counters are reset here for getPairAdd.
     */
    public void addUnpairNodes(String macs) {
        String command;
        command = "{'c':'pairAdd','d':[" + macs + "]}";
        addLights = 0;
        addFailedLights = 0;
        setSendCommand(command);
    }

    /**
     * force 1 is sent with every kickout, and the reply removes the node from NODES if its result
     * is 0.
     */
    public void removeNode(int meshId) {
        setSendCommand("{'c':'kickout','force':1,'d':[" + meshId + "]}");
    }

    /**
     * Sends a kickout with the single id 0 in its list.
     */
    public void removeAllNode() {
        String command;
        command = "{'c':'kickout','force':1,'d':[" + "0" + "]}";
        setSendCommand(command);
    }

    /**
     * Takes the group ids now and deletes them one after another through removeGroup. It returns
     * true at once, before any delete is sent; with no groups, nothing is sent.
     */
    public boolean removeAllGroup() {
        ArrayList<Integer> groupIdList = new ArrayList<>();
        for (int i = 0; i < GROUPS.size(); i ++){
            groupIdList.add(GROUPS.get(i).groupId);
        }
        removeGroup(groupIdList, 0);
        return true;
    }

    /**
     * Posts the delete for the id at removingGroup and schedules the next index 500 ms later. For
     * ids [1001, 1002, 1003], 1001 is queued at once, 1002 after 500 ms and 1003 after 1000 ms,
     * and each then waits its turn in the pump.
     */
    private void removeGroup(ArrayList<Integer> groupIdList, int removingGroup) {
        Runnable runnable = () -> {
            if(groupIdList.size()>0) {
                sendGListDel(groupIdList.get(removingGroup));
                // The recursion stops after the last index; the list passed in must not change
                // while the chain runs.
                if(removingGroup+1 < groupIdList.size())
                    mHandler.postDelayed(() -> removeGroup(groupIdList, removingGroup + 1), 500 );
            }
        };
        mHandler.post(runnable);
    }

    /**
     * Stores meshId and asks for that node's full state; the reply handler reads the id back from
     * sendCommandobj.
     */
    public void sendNodeGet(int meshId) {
        this.meshId = meshId;
        // For the gateway's own entry (255) an armed check is replaced with a 5 s one, as in
        // sendList.
        if(meshId == 255) {
            if (checkSocketRunnable != null) {
                ShowMessenge.DbgLogInfo(getClass().getSimpleName(), gatewayName + " checkSocketRunnable");
                checkSocketRunnable = () -> {
                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(), gatewayName + " send command get 255 timeout");
                    lock();
                    if (jsonCommands.size() > 0)
                        mHandler.post(jsonCommandDelRunnable);
                    unlock();
                    if (_SocketConnectInterface != null)
                        _SocketConnectInterface.onDisconnected(TIMEOUT_CHECK);
                };
                mHandler.removeCallbacks(checkSocketRunnable);
                mHandler.postDelayed(checkSocketRunnable, 5000);
            }
        }
        setSendCommand("{'c':'nodeGet','dest':" + meshId + "}");
    }

    /**
     * The name is escaped before it goes inside the single quotes.
     */
    public void setNodeSet(int meshId, String nodeName) {
        setSendCommand("{'c':'nodeSet','dest':" + meshId + ",'n':'" + escapeText(nodeName) + "'}");
    }

    public void setNodePOW(int meshId, boolean isOn) {
        int onOff = 0;
        if (isOn) onOff = 1;
        setSendCommand("{'c':'nodeSetPOW','dest':" + meshId + ",'d':" + onOff + "}");
    }

    /**
     * An empty mac sends only dest, and any other value is escaped and added as "mac". A null mac
     * throws on equals.
     */
    public void setNodeShow(int meshId, String mac) {
        if(mac.equals(""))
        setSendCommand("{'c':'nodeSetShow','dest':" + meshId + "}");
        else
            setSendCommand("{'c':'nodeSetShow','dest':" + meshId + ", 'mac':'" + escapeText(mac) + "'}");
    }

    public void setNodeRGB(int meshId, int red, int green, int blue) {
        setSendCommand("{'c':'nodeSetRGB','dest':" + meshId + ",'d':[" + red + "," + green + "," + blue + "]}");
    }

    public void setNodeCT(int meshId, int ct) {
        setSendCommand("{'c':'nodeSetCT','dest':" + meshId + ",'d':" + ct + "}");
    }

    /**
     * Brightness 0 or below sends nothing; turning a light off goes through setNodePOW.
     */
    public void setNodeLUX(int meshId, int brightness) {
        if (brightness > 0)
            setSendCommand("{'c':'nodeSetLUX','dest':" + meshId + ",'d':" + brightness + "}");
    }

    /**
     * A delay of 0 is replaced by the app resource RGB_CYCLE_DEFAULT_SECOND before it is sent.
     */
    public void setNodeSetPattern(int meshId, int pattern, int delayMs) {
        if(delayMs==0)
            delayMs = eBEEApplication.getAppContext().getResources().getInteger(R.integer.RGB_CYCLE_DEFAULT_SECOND);
        setSendCommand("{'c':'nodeSetPattern','dest':" + meshId + ",'d':[" + pattern +","+ delayMs + "]}");
    }

    /**
     * Leaves gCommand as it is, so the reply walks group members unless sendGListNoMember set -1
     * and no gList reply has used it yet.
     */
    public void sendGList() {
                setSendCommand("{'c':'gList'}");
    }

    /**
     * -1 tells getGList to skip the member walk for one reply; getGList sets it back to 0.
     */
    private int gCommand;
    public void sendGListNoMember() {
        gCommand = -1;
        setSendCommand("{'c':'gList'}");
    }

    /**
     * The text is kept in gListAddCommand, which getGListAdd parses when the reply arrives.
     */
    public void sendGListAdd(String groupName) {
        gListAddCommand = "{'c':'gListAdd','n':'" + escapeText(groupName) + "'}";
        setSendCommand(gListAddCommand);
    }

    private String gListAddCommand;
    /**
     * The mesh ids of the last gListEdit, which getGListEdit adds to the group.
     */
    private ArrayList<Integer> deviceIds;

    /**
     * Each mesh id becomes an [id, flag] pair; for example, meshIds [3, 7] with addOrDelete 1 give
     * 'd':[[3,1],[7,1]]. deviceIds keeps the caller's list itself, not a copy.
     */
    public void sendGListEdit(int groupId, String groupName, ArrayList<Integer> meshIds,
                              int addOrDelete) {
        String deviceString = "";

        for (int i = 0; i < meshIds.size(); i++) {
            deviceString = deviceString + "[" + meshIds.get(i) + "," + addOrDelete + "]";
            if (i < meshIds.size() - 1)
                deviceString = deviceString + ",";
        }
        deviceIds = new ArrayList<>();
        deviceIds = meshIds;
        setSendCommand("{'c':'gListEdit','gid':" + groupId + ",'n':'" + escapeText(groupName) + "',"
                + "'d':[" + deviceString + "]}");
    }


    public void sendGListEditName(int groupId, String groupName) {
        setSendCommand("{'c':'gListEdit','gid':" + groupId + ",'n':'" + escapeText(groupName) + "'}");
    }

    public void sendGListDel(int groupId) {
        setSendCommand("{'c':'gListDel','gid':" + groupId + "}");
    }

    /**
     * meshId is stored because the sceList reply names no node.
     */
    public void sendSceneList(int meshId) {
        this.meshId = meshId;
        setSendCommand("{'c':'sceList','dest':" + meshId + "}");
    }

    /**
     * Creates the scene by name only. meshId, sceName and scene are kept so getSceAdd can send the
     * settings with sceEdit once the new id comes back.
     */
    public void sendSceneAdd(int meshId, String sceName, BltcScene scene) {
        String command;
        command = "{'c':'sceAdd','dest':" + meshId + ",'n':'" + escapeText(sceName) + "'}";
        this.meshId = meshId;
        this.sceName = sceName;
        this.scenes = scene;
        setSendCommand(command);
    }

    /**
     * The list is copied into scenesList, which getSceAdd uses before the single scene and then
     * sets back to null.
     */
    public void sendSceneAdd(int meshId, String sceName, ArrayList<BltcScene> scenes) {
        String command;
        command = "{'c':'sceAdd','dest':" + meshId + ","
                + "'n':'" + escapeText(sceName) + "'}";
        this.meshId = meshId;
        this.sceName = sceName;
        this.scenesList = new ArrayList<>();
        scenesList.addAll(scenes);

        setSendCommand(command);
    }

    /**
     * Sends one entry [0, brightness, mode, r, g, b, ct, cycle]. A brightness of 0 is raised to 1
     * on the caller's object. For example, a scene with brightness 0 and colour red 16, green 32,
     * blue 48 gives "[0,1,mode,16,32,48,ct,cycle],".
     */
    public void sendSceneEdit(int meshId, int sceneId, String oldName, BltcScene scene) {
        String command;
        if(scene.brightness == 0)
            scene.brightness = 1;
        String stringScene = "";
        stringScene = stringScene + "[" + 0 + "," + scene.brightness + "," + (int) scene.mode
                + "," + Color.red(scene.color) + "," + Color.green(scene.color)
                + "," + Color.blue(scene.color) + "," + scene.colorTemperature
                + "," + scene.cycleTime + "],";
        command = "{'c':'sceEdit','dest':"+meshId+",'sce_id':"+sceneId+",'n':'"+escapeText(oldName)+"','d':[" + stringScene + "]}";
        setSendCommand(command);
    }

    /**
     * Entries are joined with commas and the first carries index 0; brightness 0 is raised to 1 on
     * each caller object.
     */
    public void sendSceneEdit(int meshId, int sceneId, String oldName, ArrayList<BltcScene> scenes) {
        String command;
        String stringScene = "";
        for (int i = 0; i < scenes.size(); i++) {
            if(scenes.get(i).brightness == 0)
                scenes.get(i).brightness = 1;
            // the first entry carries index 0, the rest carry their owner id
            if(i==0){
                stringScene = stringScene + "[" + i + "," + scenes.get(i).brightness + "," + (int) scenes.get(i).mode
                        + "," + Color.red(scenes.get(i).color) + "," + Color.green(scenes.get(i).color)
                        + "," + Color.blue(scenes.get(i).color) + "," + scenes.get(i).colorTemperature
                        + "," + scenes.get(i).cycleTime + "]";
            }else {
                stringScene = stringScene + "[" + scenes.get(i).ownerId + "," + scenes.get(i).brightness + "," + (int) scenes.get(i).mode
                        + "," + Color.red(scenes.get(i).color) + "," + Color.green(scenes.get(i).color)
                        + "," + Color.blue(scenes.get(i).color) + "," + scenes.get(i).colorTemperature
                        + "," + scenes.get(i).cycleTime + "]";
            }
            if (i < scenes.size() - 1) {
                stringScene = stringScene + ",";
            }
        }
        command = "{'c':'sceEdit','dest':"+meshId+",'sce_id':"+sceneId+",'n':'"+escapeText(oldName)+"','d':[" + stringScene + "]}";
        setSendCommand(command);
    }

    /**
     * Loads the scene sceneId on node meshId.
     */
    public void setSceLoad(int meshId, int sceneId) {
        String command;
        command = "{'c':'sceLoad','dest':" + meshId + ",'sce_id':" + sceneId + "}";
        setSendCommand(command);
    }

    public void setSceDel(int meshId, int sceneId) {
        String command;
        command = "{'c':'sceDel','dest':" + meshId + ",'sce_id':" + sceneId + "}";
        setSendCommand(command);
    }

    public void sendTimerGet(int timerId) {
        String command = "{'c':'timerGet','tid':" + timerId + "}";
        setSendCommand(command);
    }

    /**
     * meshId is stored for getTimerSet, which uses it to pick NODES (below 1000) or GROUPS. The
     * booleans go out as 0 or 1, and the byte week fields as their signed int value.
     */
    public void sendTimerSet(BltcNodeTimer bltcNodeTimer) {
        meshId = bltcNodeTimer.mMeshId;
        int is_g = 0;
        if (bltcNodeTimer.mIsGroup) is_g = 1;
        int is_en = 0;
        if (bltcNodeTimer.mEnable) is_en = 1;
        String command = "{'c':'timerSet','tid':" + bltcNodeTimer.mTimerId + ", "
                + "'n':'" + escapeText(bltcNodeTimer.mTimerName) + "',"
                + "'is_en':" + is_en + ",'is_g':" + is_g + ",'mid':" + bltcNodeTimer.mMeshId + ","
                + "'s_week':"+ (int) bltcNodeTimer.mStartW + ",'s_dt':" + bltcNodeTimer.mStartUnixtime +","
                + "'e_week':"+ (int) bltcNodeTimer.mEndW + ",'e_dt':" + bltcNodeTimer.mEndUnixtime +"}";
        setSendCommand(command);
    }

    /**
     * meshId is stored, but timerDel has no case in getReturnJsonData, so its reply only removes
     * its pending name.
     */
    public void sendTimerDel(BltcNodeTimer bltcNodeTimer) {
        meshId = bltcNodeTimer.mMeshId;
        String command = "{'c':'timerDel','tid':" + bltcNodeTimer.mTimerId + "}";
        setSendCommand(command);
    }

    /**
     * meshId is stored so getAlarmGet can tell a node (below 1000) from a group and find it.
     */
    public void sendAlarmGet(int meshId, int alarmId) {
        this.meshId = meshId;
        String command = "{'c':'alarmGet','aid':" + alarmId + ",'nid':" + meshId + "}";
        setSendCommand(command);
    }

    /**
     * Starts the two-step alarm write. With mStartOp 1 and mEndOp 0, the start alarm goes out
     * under ALARM_START; its reply stores the id and queues the end alarm under ALARM_END, and
     * that reply notifies the callback. If mEndOp is -1, the callback is notified after the start
     * reply.
     */
    public void sendAlarmSetStart(BltcNodeTimer bltcNodeTimer) {
        meshId = bltcNodeTimer.mMeshId;
        setTimer = bltcNodeTimer;
        alarmSet = ALARM_START;
        int is_en = 0;
        if (bltcNodeTimer.mEnable) is_en = 1;
        String command;
        // A timer whose mStartOp is -1 has no start half, so the end alarm is written straight
        // away.
        if (bltcNodeTimer.mStartOp == -1) {
            sendAlarmSetEnd(bltcNodeTimer);
        } else {
            command = "{'c':'alarmSet','aid':" + bltcNodeTimer.mStartAlarmId + ","
                    + " 'n':'" + escapeText(bltcNodeTimer.mTimerName) + "',"
                    + "'is_en':" + is_en + ","
                    + "'op':" + bltcNodeTimer.mStartOp + ",";
            command += "'nid':" + bltcNodeTimer.mMeshId + ",";
            command += "'week':" + (int) bltcNodeTimer.mStartW + "," + "'dt':" + bltcNodeTimer.mStartUnixtime;
            command += "," + "'sce_id':" + bltcNodeTimer.mSceId;
            command += "}";
            setSendCommand(command);
        }
    }

    /**
     * Writes the end half and sets alarmSet to ALARM_END, so its reply ends the sequence.
     */
    private void sendAlarmSetEnd(BltcNodeTimer bltcNodeTimer) {
        meshId = bltcNodeTimer.mMeshId;
        setTimer = bltcNodeTimer;
        alarmSet = ALARM_END;
        int is_en = 0;
        if (bltcNodeTimer.mEnable) is_en = 1;
        String command;
        command = "{'c':'alarmSet','aid':" + bltcNodeTimer.mEndAlarmId + ","
                + " 'n':'" + escapeText(bltcNodeTimer.mTimerName) + "',"
                + "'is_en':" + is_en + ","
                + "'op':" + (bltcNodeTimer.mEndOp) + ",";
        command += "'nid':" + bltcNodeTimer.mMeshId  + ",";
        command += "'week':" + (int) bltcNodeTimer.mEndW + "," + "'dt':" + bltcNodeTimer.mEndUnixtime;
        command += "," + "'sce_id':" + bltcNodeTimer.mSceId;
        command += "}";
        setSendCommand(command);
    }

    /**
     * Only meshId is stored. The reply handling reads setTimer and alarmSet from the last alarm
     * write, so setTimer must already have been set.
     */
    public void sendAlarmDel(int meshId, int alarmId) {
        this.meshId = meshId;
        String command = "{'c':'alarmDel','aid':" + alarmId + ",'nid':" + meshId + "}";
        setSendCommand(command);
    }

    /**
     * For groups meshId holds the group id and goes out as gid; getGAlarmGet handles it only when
     * it is above 1000.
     */
    public void sendGAlarmGet(int meshId, int alarmId) {
        this.meshId = meshId;
        String command = "{'c':'gAlarmGet','gaid':" + alarmId + ",'gid':" + meshId + "}";
        setSendCommand(command);
    }

    /**
     * The group form of sendAlarmSetStart, keeping the timer in setGTimer for getGAlarmSet.
     */
    public void sendGAlarmSetStart(BltcNodeTimer bltcNodeTimer) {

        meshId = bltcNodeTimer.mMeshId;
        setGTimer = bltcNodeTimer;
        int is_en = 0;
        if (bltcNodeTimer.mEnable) is_en = 1;
        alarmSet = ALARM_START;
        String command;
        if(bltcNodeTimer.mStartOp == -1) {
            sendGAlarmSetEnd(bltcNodeTimer);
        } else {
            command = "{'c':'gAlarmSet','gaid':" + bltcNodeTimer.mStartAlarmId + ","
                    + " 'n':'" + escapeText(bltcNodeTimer.mTimerName) + "',"
                    + "'is_en':" + is_en + ","
                    + "'op':" + bltcNodeTimer.mStartOp + ",";
            command += "'gid':" + bltcNodeTimer.mMeshId + ",";
            command += "'week':" + (int) bltcNodeTimer.mStartW + "," + "'dt':" + bltcNodeTimer.mStartUnixtime;
            command += "," + "'sce_id':" + bltcNodeTimer.mSceId;
            command += "}";
            setSendCommand(command);
        }

    }

    /**
     * The group form of sendAlarmSetEnd.
     */
    private void sendGAlarmSetEnd(BltcNodeTimer bltcNodeTimer) {
        meshId = bltcNodeTimer.mMeshId;
        setGTimer = bltcNodeTimer;
        int is_en = 0;
        if (bltcNodeTimer.mEnable) is_en = 1;
        String command;
        alarmSet = ALARM_END;
        command = "{'c':'gAlarmSet','gaid':" + bltcNodeTimer.mEndAlarmId + ","
                + " 'n':'" + escapeText(bltcNodeTimer.mTimerName) + "',"
                + "'is_en':" + is_en + ","
                + "'op':" + (bltcNodeTimer.mEndOp) + ",";
        command += "'gid':" + bltcNodeTimer.mMeshId  + ",";
        command += "'week':" + (int) bltcNodeTimer.mEndW + "," + "'dt':" + bltcNodeTimer.mEndUnixtime;
        command += "," + "'sce_id':" + bltcNodeTimer.mSceId;
        command += "}";
        setSendCommand(command);
    }

    /**
     * meshId is stored as the group id.
     */
    public void sendGAlarmDel(int meshId, int alarmId) {
        this.meshId = meshId;
        String command = "{'c':'gAlarmDel','gaid':" + alarmId + ",'gid':" + meshId + "}";
        setSendCommand(command);
    }

    /**
     * Only the first four elements are sent, and a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public void sendNodeSetRemoteKeyGroup(int meshId, Integer[] remoteSetting) {
        this.meshId = meshId;
        String command = "{'c':'nodeSetRemoteKeyGroup','dest':" + meshId + ","
                + "'d':[" + remoteSetting[0] + ","
                + remoteSetting[1] + ","
                + remoteSetting[2] + ","
                + remoteSetting[3] + "]}";
        setSendCommand(command);
    }

    public void sendNodeGetRemoteKeyGroup(int meshId) {
        this.meshId = meshId;
        String command = "{'c':'nodeGetRemoteKeyGroup','dest':" + meshId + "}";
        setSendCommand(command);
    }

    /**
     * meshId is stored and the four working-mode values are sent in the order wMode, minLux,
     * onDelay, offDelay.
     */
    public void sendNodeSetWMode(NodeItem nodeItem) {
        meshId = nodeItem.meshId;
        int wMode = nodeItem.wMode;
        int minLux = nodeItem.minLux;
        int onDelay = nodeItem.onDelay;
        int offDelay = nodeItem.offDelay;
        String command = "{'c':'nodeSetWMode','dest':" + nodeItem.meshId + ","
                + "'d':[" + wMode + ","
                + minLux + ","
                + onDelay + ","
                + offDelay + "]}";
        setSendCommand(command);
    }

    public void sendOTAList() {
        String command = "{'c':'otaList'}";
        setSendCommand(command);
    }

    /**
     * The code goes out unchanged. The reply and the later "ota" progress events report on this
     * start.
     */
    public void sendOTAStart(int otaCode) {
        String command;
        command = "{'c':'otaStart', 'code':" + otaCode + "}";
        setSendCommand(command);
    }

    public void sendOTACancel() {
        String command;
        command = "{'c':'otaCancel'}";
        setSendCommand(command);
    }

    /**
     * meshId is stored, but otaRenewInfo has no case in getReturnJsonData.
     */
    public void sendOTARenewInfo(int meshId) {
        this.meshId = meshId;
        String command;
        command = "{'c':'otaRenewInfo', 'dest':" + meshId + "}";
        setSendCommand(command);
    }

    public void sendNodeSetMotionSensor(NodeItem nodeItem) {
        meshId = nodeItem.meshId;
        // dest is nodeItem.meshId, also kept in the meshId field for the reply. The last value is
        // always 0. The light sensor off level goes before the on level.
        String command = "{'c':'nodeSetMotionSensor','dest':" + meshId + ","
                + "'d':[" + nodeItem.settingIds[0] + ","
                + nodeItem.pir_enable + ","
                + nodeItem.pir_threshold + ","
                + nodeItem.pir_time + ","
                + nodeItem.light_sensor_enable + ","
                + nodeItem.light_sensor_off + ","
                + nodeItem.light_sensor_on + ","
                + nodeItem.light_sensor_time_enable + ","
                + nodeItem.light_sensor_time_on_hour + ","
                + nodeItem.light_sensor_time_on_minute + ","
                + nodeItem.light_sensor_time_on_sec + ","
                + nodeItem.light_sensor_time_off_hour + ","
                + nodeItem.light_sensor_time_off_minute + "," + 0 + "]}";
        setSendCommand(command);
    }

    /**
     * meshId is stored because getNodeGetMotionSensor finds the node by it.
     */
    public void sendNodeGetMotionSensor(int meshId) {
        this.meshId = meshId;
        String command = "{'c':'nodeGetMotionSensor','dest':" + meshId + "}";
        setSendCommand(command);
    }

    /**
     * Parses a list reply, whose rows are [meshId, name, marked, state, alert, typeId, brightness,
     * wMode], into NODES or GROUPMEMBERS as listCommand selects. It then sorts NODES and notifies
     * the callback or continues a group member walk. For type-0 gateways an armed connection check
     * is cleared and onConnected is called.
     */
    private void getList(JSONObject jsonObject) {
        ArrayList<NodeItem> newnodeList = new ArrayList<>();
        // The confirmation comes before parsing, so a reply that fails to parse still counts as
        // connected.
        if(gatewayItem.mType == 0) {
            if (checkSocketRunnable != null) {
                ShowMessenge.DbgLogInfo(getClass().getSimpleName(), gatewayName + " remove check");
                mHandler.removeCallbacks(checkSocketRunnable);
                checkSocketRunnable = null;
                if (_SocketConnectInterface != null) {
                    _SocketConnectInterface.onConnected();
                }
            }
        }
        GROUPMEMBERS = new ArrayList<>();
        // The first members reply of a walk starts every node's group table afresh.
        if (listCommand == 1 && gList && groupPoint == 0)
            for (NodeItem node : NODES) node.groupTable.clear();
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("d");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray jsonArrayTemp = jsonArray.getJSONArray(i);
                    NodeItem nodeItem = new NodeItem();
                    nodeItem.meshId = jsonArrayTemp.getInt(0);
                    nodeItem.nodeName = jsonArrayTemp.getString(1);
                    // A leading "*" is removed from names.
                    if(nodeItem.nodeName.startsWith("*")) nodeItem.nodeName = nodeItem.nodeName.substring(1);
                    nodeItem.marked = jsonArrayTemp.getInt(2);
                    // State 0 is offline and off, 1 is online and off, 2 is online and on; any
                    // other value leaves the NodeItem defaults.
                    if (jsonArrayTemp.getInt(3) == 0) {
                        nodeItem.isOnline = false;
                        nodeItem.isPowerOn = false;
                    } else if (jsonArrayTemp.getInt(3) == 1) {
                        nodeItem.isOnline = true;
                        nodeItem.isPowerOn = false;
                    } else if (jsonArrayTemp.getInt(3) == 2) {
                        nodeItem.isOnline = true;
                        nodeItem.isPowerOn = true;
                    }
                    nodeItem.alert = jsonArrayTemp.getInt(4) == 1;
                    nodeItem.typeId = jsonArrayTemp.getInt(5);
                    nodeItem.brightness = jsonArrayTemp.getInt(6);
                    nodeItem.wMode = jsonArrayTemp.getInt(7);
                    // The stored entry with the same id is replaced, or the row is appended, and
                    // the row is also added to newnodeList.
                    if(listCommand == 0) {
                            boolean hasNode = false;
                            for (int j = NODES.size() - 1; j >= 0; j--) {
                                if (NODES.get(j).meshId == nodeItem.meshId) {
                                    NODES.set(j, nodeItem);
                                    newnodeList.add(NODES.get(j));
                                    hasNode = true;
                                    break;
                                }
                            }
                            if (!hasNode) {
                                NODES.add(nodeItem);
                                newnodeList.add(nodeItem);
                            }

                        // NODES is rebuilt inside the row loop, so it ends with exactly the nodes
                        // in this reply, in reply order. For example, NODES [255, 3, 5] and rows 3
                        // and 7 give [3, 7]. An empty reply leaves NODES unchanged.
                        NODES.clear();
                        NODES.addAll(newnodeList);
                    } else if (listCommand == 1) {
                        // With listCommand 1, each row is a member of the group at groupPoint.
                        // That group's id is added to the stored node's table, or to the row's
                        // node if it is not in NODES, and GROUPS must have an entry at groupPoint.
                        for (int j = NODES.size() - 1; j >= 0; j--) {
                            if (NODES.get(j).meshId == nodeItem.meshId) {
                                nodeItem = NODES.get(j);
                                break;
                            }
                        }
                        if (!nodeItem.groupTable.contains(GROUPS.get(groupPoint).groupId))
                            nodeItem.groupTable.add(GROUPS.get(groupPoint).groupId);
                        GROUPMEMBERS.add(nodeItem);
                    } else if (listCommand == 11) {
                        boolean hasNode = false;
                        for (int j = GROUPMEMBERS.size() - 1; j >= 0; j--) {
                            if (GROUPMEMBERS.get(j).meshId == nodeItem.meshId) {
                                GROUPMEMBERS.set(j, nodeItem);
                                hasNode = true;
                            }
                        }
                        if (!hasNode) {
                            GROUPMEMBERS.add(nodeItem);
                        }
                    }
                }
                // The order comes from NodeItem.sortNodeItems, called on a throwaway instance.
                NodeItem arrayPointer = new NodeItem();
                ArrayList<NodeItem> nodeItems = new ArrayList<>();
                nodeItems.addAll(arrayPointer.sortNodeItems(NODES));
                // the gateway's own light goes to the end of the list
                if(gatewayItem.mType == 0) {
                    for (int i = nodeItems.size() - 1; i >= 0; i--) {
                        if (nodeItems.get(i).meshId == 255) {
                            nodeItems.add(nodeItems.remove(i));
                            break;
                        }
                    }
                }
                // NODES keeps the same list object and only its contents are replaced, so holders
                // of the NODES reference see the new order.
                NODES.clear();
                NODES.addAll(nodeItems);

                // listCommand 11 sends no notification here.
                if (listCommand == 0) {
                    if (_SocketConnectInterface != null)
                        _SocketConnectInterface.notifyTriggerNode(NODES);
                } else if (listCommand == 1) {
                    // During a walk, the members go into the group at groupPoint and the next
                    // group is asked for, until the last one is done. With three groups, members
                    // of indexes 0, 1 and 2 are asked for in turn; after the third reply
                    // groupPoint goes back to 0, gList to false, and notifyTriggerGroup runs.
                    if (gList) {
                        GROUPS.get(groupPoint).groupNodeItems.clear();
                        GROUPS.get(groupPoint).groupNodeItems.addAll(GROUPMEMBERS);
                        if (groupPoint + 1 < GROUPS.size()) {
                            groupPoint += 1;
                            getGroupMember(GROUPS, groupPoint);
                        } else {
                            groupPoint = 0;
                            gList = false;
                            if (_SocketConnectInterface != null)
                                _SocketConnectInterface.notifyTriggerGroup(GROUPS);
                        }
                    } else {
                        if (_SocketConnectInterface != null)
                            _SocketConnectInterface.notifyTriggerGroupMembers(GROUPMEMBERS);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows are [mac, status]. Status 0 counts as added, 1 to 3 as failed, and other values are not
     * counted. The callback gets the failure total since addUnpairNodes reset it, not just this
     * reply's.
     */
    private void getPairAdd(JSONObject jsonObject) {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("d");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray jsonTmp = jsonArray.getJSONArray(i);
                    NodeItem nodeItem = new NodeItem();
                    nodeItem.mac = jsonTmp.getString(0);
                    // 0 means the light was added, 1 to 3 are failures
                    switch (jsonTmp.getInt(1)) {
                        case 0:
                            add = true;
                            addLights++;
                            break;
                        case 1:
                            addFailedLights++;
                            break;
                        case 2:
                            addFailedLights++;
                            break;
                        case 3:
                            addFailedLights++;
                            break;
                    }
                }
                // Notified once per reply, after all rows are counted.
                if (_SocketConnectInterface != null) _SocketConnectInterface.notifyTriggerAddLight(addFailedLights);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows are [meshId, result]. Result 0 removes every NODES entry with that id; other results
     * keep it. The callback is notified whatever the results were.
     */
    private void getKickOut(JSONObject jsonObject) {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("d");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONArray jsonArrayTemp = jsonArray.getJSONArray(i);
                int mashId = jsonArrayTemp.getInt(0);
                // Walking backwards keeps the indexes still to be visited valid after a removal.
                if (jsonArrayTemp.getInt(1) == 0) {
                    for (int j = NODES.size() - 1; j >= 0; j--) {
                        if(mashId == NODES.get(j).meshId)
                            NODES.remove(j);
                    }
                }
            }
            if (_SocketConnectInterface != null)
                _SocketConnectInterface.notifyTrigger();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a nodeGet reply, which holds one node's state as a flat array, and clears an armed
     * connection check with onConnected. The id comes from the last written command. A node not in
     * NODES is parsed into a new item that is reported but not stored. Indexes 7 and 10 are
     * skipped.
     */
    private void getNodeGet(JSONObject jsonObject) {
        ShowMessenge.DbgLogInfo(getClass().getSimpleName(), gatewayName + " getNodeGet");
            // Any type of gateway confirms the connection here, unlike getList, which checks for
            // type 0.
            if(checkSocketRunnable != null) {
                ShowMessenge.DbgLogInfo(getClass().getSimpleName(), gatewayName + " remove check");
                mHandler.removeCallbacks(checkSocketRunnable);
                checkSocketRunnable = null;
                if (_SocketConnectInterface != null) {
                    _SocketConnectInterface.onConnected();
                }
            }
        try {
            // the reply carries no id, so take it from the last sent command
            int meshId = sendCommandobj.getInt("dest");
            JSONArray jsonArray = jsonObject.getJSONArray("d");
            if (jsonArray != null) {
                NodeItem nodeItem = new NodeItem();

                // When the node is found, the stored object itself is changed below, so the set
                // calls further down only matter for a new item.
                for(int i = 0; i < NODES.size(); i++) {
                    if (NODES.get(i).meshId == meshId) {
                        nodeItem = NODES.get(i);
                    }
                }

                nodeItem.nodeName = jsonArray.getString(0);
                if(nodeItem.nodeName.startsWith("*")) nodeItem.nodeName = nodeItem.nodeName.substring(1);
                nodeItem.meshId = meshId;
                nodeItem.brightness = jsonArray.getInt(1);
                // Power is taken from brightness: 0 means off, anything above means on.
                nodeItem.isPowerOn = nodeItem.brightness > 0;
                nodeItem.mode = ((byte) jsonArray.getInt(2));
                nodeItem.r = jsonArray.getInt(3);
                nodeItem.g = jsonArray.getInt(4);
                nodeItem.b = jsonArray.getInt(5);
                nodeItem.ct = jsonArray.getInt(6);
                nodeItem.pMode = jsonArray.getInt(8) == 1;
                nodeItem.cycleTime = jsonArray.getInt(9);
                // The extended fields at indexes 11 to 15 are read only when fwUpdateCheck reports
                // the newer format; a shorter array would throw here.
                if (fwUpdateCheck.getNewVer()) {
                    nodeItem.firmwareRevision = jsonArray.getString(11);
                    nodeItem.OTACode = jsonArray.getString(12);
                    nodeItem.ChipsType = jsonArray.getString(13);
                    nodeItem.SType = jsonArray.getString(14);
                    nodeItem.MAC = jsonArray.getString(15);
                }
                // On the first reply only the 255 entry is replaced, and firstInitial is cleared
                // whatever id was asked for. After that, every entry with the id is replaced.
                if (firstInitial) {
                    if(meshId ==  255) {
                        for (int i = 0; i < NODES.size(); i++) {
                            if (NODES.get(i).meshId == meshId) {
                                NODES.set(i, nodeItem);
                                break;
                            }
                        }
                    }
                    firstInitial = false;
                } else {
                    for (int j = 0; j < NODES.size(); j++) {
                        if(NODES.get(j).meshId == meshId) {
                            NODES.set(j, nodeItem);
                        }
                    }
                }
                if (_SocketConnectInterface != null)
                    _SocketConnectInterface.notifyTriggerNode(NODES);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows are [index, name, count, online, power, alert]. Groups already known are updated in
     * place so they keep their members and timers. GROUPS is then rebuilt in reply order, and the
     * member walk starts unless sendGListNoMember asked to skip it or no groups remain.
     */
    private void getGList(JSONObject jsonObject){
        ArrayList<GroupItem> groupList = new ArrayList<>();
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("d");
            if (jsonArray != null) {
                if(jsonArray.length() == 0)
                    GROUPS.clear();
                else {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        GroupItem groupItem = new GroupItem();
                        boolean hasId = false;
                        int a = 0;
                        JSONArray jsonArrayTemp = jsonArray.getJSONArray(i);
                        // group ids are offset by 1000 from the gateway's index
                        for (a = 0; a < GROUPS.size(); a++) {
                            if (GROUPS.get(a).groupId == jsonArrayTemp.getInt(0) + 1000) {
                                groupItem = GROUPS.get(a);
                                hasId = true;
                                break;
                            }
                        }
                        groupItem.groupId = jsonArrayTemp.getInt(0) + 1000;
                        groupItem.groupName = jsonArrayTemp.getString(1);
                        groupItem.gCount = jsonArrayTemp.getInt(2);
                        groupItem.isOnline = jsonArrayTemp.getInt(3) != 0;
                        groupItem.isPowerOn = jsonArrayTemp.getInt(4) != 0;
                        groupItem.alert = jsonArrayTemp.getInt(5) == 1;
                        if (hasId) {
                                GROUPS.set(a, groupItem);
                        } else {
                            GROUPS.add(groupItem);
                        }
                        groupList.add(groupItem);
                    }
                }
                // Rebuilding from groupList drops stored groups that are not in the reply; an
                // empty reply leaves GROUPS empty.
                GROUPS.clear();
                GROUPS.addAll(groupList);

                // A new walk always starts at index 0, even if an earlier walk was cut short.
                groupPoint = 0;
                gList = true;

                // In no-member mode the groups are reported without asking for members, and
                // gCommand goes back to 0 so the next gList walks again.
                if(gCommand == -1) {
                    gList = false;
                    gCommand = 0;
                    if (_SocketConnectInterface != null)
                        _SocketConnectInterface.notifyTriggerGroup(GROUPS);
                } else if(GROUPS.size() > 0)
                    getGroupMember(GROUPS, groupPoint);
                else{
                    gList = false;
                    if (_SocketConnectInterface != null)
                        _SocketConnectInterface.notifyTriggerGroup(GROUPS);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the members of the group at index i with listCommand 1; getList continues the walk
     * when the reply comes.
     */
    private void getGroupMember(ArrayList<GroupItem> groupItems, int i){
        ShowMessenge.DbgLogInfo(getClass().getSimpleName(), gatewayName + " index: " + groupItems.get(i).groupId);
        sendList(1, groupItems.get(i).groupId);
    }

    /**
     * Reports the gid from the reply. The name parsed from gListAddCommand is not passed on, and a
     * null gListAddCommand throws into getReturnJsonData's catch.
     */
    private void getGListAdd(JSONObject jsonObject) {
        try {
            int groupId = jsonObject.getInt("gid");
            JSONObject jsonObjectTemp = new JSONObject(gListAddCommand);
            String groupName = jsonObjectTemp.getString("n");
            if (_SocketConnectInterface != null)
                _SocketConnectInterface.notifyGroupAdd(groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each reply row whose first value equals a stored groupId, the nodes for every id in
     * deviceIds are appended to that group's members. getNodeItem returns a placeholder with
     * meshId 256 for ids not in NODES. The callback is notified once per reply.
     */
    private void getGListEdit(JSONObject jsonObject) {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("d");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray jsonArrayTemp = jsonArray.getJSONArray(i);
                    int groupId = jsonArrayTemp.getInt(0);
                    // deviceIds is null until sendGListEdit has run, and then no members are
                    // added.
                    if (deviceIds != null) {
                        for (int j = 0; j < GROUPS.size(); j++) {
                            if (GROUPS.get(j).groupId == groupId) {
                                for (int k = 0; k < deviceIds.size(); k++) {
                                    GROUPS.get(j).groupNodeItems.add(getNodeItem(deviceIds.get(k)));
                                }
                            }
                        }
                    }
                    int addOrDelete = jsonArrayTemp.getInt(1);
                }
                if (_SocketConnectInterface != null)
                    _SocketConnectInterface.notifyGroupEdit(GROUPS);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows are [id, name, brightness, mode, cycle, r, g, b, ct]. A named row starts a scene whose
     * id is remembered; each unnamed row after it is a member with ownerId set to its id. For
     * example, rows [2,"Relax",...], [7,"",...], [9,"",...] give scene 2 with members owned by 7
     * and 9. Member rows before any named row get sceneId -1.
     */
    private void getSceList(JSONObject jsonObject) {
        sceneItems = new ArrayList<>();
        try {
            int scened = meshId;
            int scenesIds = jsonObject.getInt("sce_id");
            JSONArray jsonArray = jsonObject.getJSONArray("d");
            if (jsonArray != null) {
                int scenesIndex = -1;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray jsonArrayTemp = jsonArray.getJSONArray(i);
                    // a named row starts a scene, unnamed rows are its member settings
                    if(!jsonArrayTemp.getString(1).equals("")) {
                        BltcScene scene = new BltcScene();
                        scene.sceneId = jsonArrayTemp.getInt(0);
                        scenesIndex = jsonArrayTemp.getInt(0);
                        scene.name = jsonArrayTemp.getString(1);
                        scene.brightness = jsonArrayTemp.getInt(2);
                        scene.mode = (byte)(jsonArrayTemp.getInt(3));
                        scene.cycleTime = jsonArrayTemp.getInt(4);
                        scene.color = Color.rgb(jsonArrayTemp.getInt(5), jsonArrayTemp.getInt(6),
                                jsonArrayTemp.getInt(7));
                        scene.colorTemperature = jsonArrayTemp.getInt(8);
                        boolean hasScene = false;
                        // A head row replaces every stored entry with the same sceneId, or is
                        // appended when there is none.
                        for (int j = sceneItems.size() - 1; j >= 0; j--) {
                            if (sceneItems.get(j).sceneId == scene.sceneId) {
                                sceneItems.set(j, scene);
                                hasScene = true;
                            }
                        }
                        if (!hasScene) {
                            sceneItems.add(scene);
                        }
                    }else {
                        // Members are matched by sceneId and ownerId together, so one owner
                        // appears once in each scene.
                        BltcScene scene = new BltcScene();
                        scene.sceneId = scenesIndex;
                        scene.name = "";
                        scene.ownerId = jsonArrayTemp.getInt(0);
                        scene.brightness = jsonArrayTemp.getInt(2);
                        scene.mode = (byte)(jsonArrayTemp.getInt(3));
                        scene.cycleTime = jsonArrayTemp.getInt(4);
                        scene.color = Color.rgb(jsonArrayTemp.getInt(5), jsonArrayTemp.getInt(6),
                                jsonArrayTemp.getInt(7));
                        scene.colorTemperature = jsonArrayTemp.getInt(8);
                        boolean hasScene = false;
                        for (int j = sceneItems.size() - 1; j >= 0; j--) {
                            if (sceneItems.get(j).sceneId == scene.sceneId && sceneItems.get(j).ownerId == scene.ownerId) {
                                sceneItems.set(j, scene);
                                hasScene = true;
                            }
                        }
                        if (!hasScene) {
                            sceneItems.add(scene);
                        }
                    }
                }
                if (_SocketConnectInterface != null)
                    _SocketConnectInterface.notifyTrigger();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the stored settings with the new sce_id through sceEdit, so the flow runs sceAdd
     * reply, then sceEdit, then that reply's sceList. scenesList is used first and set back to
     * null afterwards.
     */
    private void getSceAdd(JSONObject jsonObject) {
        try {
            int scened = meshId;
            int sceneId = jsonObject.getInt("sce_id");
            if(scenesList!=null){
                sendSceneEdit(scened, sceneId, sceName, scenesList);
                scenesList.clear();
                scenesList = null;
            }else
                sendSceneEdit(scened, sceneId, sceName, scenes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows are [tid, name, is_g, enable, mid, startW, startWeek, startDt, startTime, endW,
     * endWeek, endDt, endTime]. Each timer goes to the node or group named by mid and replaces the
     * stored timer with the same id, or is added while fewer than five are stored. With five
     * stored, a new id is logged as full and dropped. Rows for unknown ids are skipped.
     */
    private void getTimerGet(JSONObject jsonObject) {
        boolean isGroup = false;
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("d");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONArray jsonArrayTemp = jsonArray.getJSONArray(i);
                // is_g 0 means a node timer, and any other value a group timer.
                if (jsonArrayTemp.getInt(2) == 0) {
                    int position = getNodePosition(jsonArrayTemp.getInt(4));
                    if(position!=-1) {
                        NodeItem nodeItem = NODES.get(position);
                        BltcNodeTimer bltcNodeTimer = new BltcNodeTimer();
                        bltcNodeTimer.mTimerId = jsonArrayTemp.getInt(0);
                        bltcNodeTimer.mTimerName = jsonArrayTemp.getString(1);
                        bltcNodeTimer.mIsGroup = false;
                        bltcNodeTimer.mEnable = jsonArrayTemp.getInt(3) != 0;
                        bltcNodeTimer.mMeshId = jsonArrayTemp.getInt(4);
                        bltcNodeTimer.mStartW = ((byte)jsonArrayTemp.getInt(5));
                        bltcNodeTimer.mStartWeek = jsonArrayTemp.getString(6);
                        bltcNodeTimer.mStartUnixtime = jsonArrayTemp.getLong(7);
                        bltcNodeTimer.mStartTime = jsonArrayTemp.getString(8);
                        bltcNodeTimer.mEndW = ((byte)jsonArrayTemp.getInt(9));
                        bltcNodeTimer.mEndWeek = jsonArrayTemp.getString(10);
                        bltcNodeTimer.mEndUnixtime = jsonArrayTemp.getLong(11);
                        bltcNodeTimer.mEndTime = jsonArrayTemp.getString(12);
                        if(nodeItem.nodeTimer.size() > 0){
                            int positionCheck = nodeItem.checkTimerIdExist(bltcNodeTimer.mTimerId);
                            if (positionCheck != -1) {
                                nodeItem.nodeTimer.set(positionCheck, bltcNodeTimer);
                            } else {
                                // The add is allowed while at most four are stored, so this path
                                // keeps at most five timers.
                                if (nodeItem.nodeTimer.size() <= 4) {
                                    nodeItem.nodeTimer.add(bltcNodeTimer);
                                } else {
                                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(),
                                    gatewayName + " timer is full");
                                }
                            }
                        }else{
                            nodeItem.nodeTimer.add(bltcNodeTimer);
                        }
                        NODES.set(position, nodeItem);
                    }
                } else {
                    isGroup = true;
                    int position = getGroupPosition(jsonArrayTemp.getInt(4));
                    if (position != -1) {
                        GroupItem groupItem = GROUPS.get(position);
                        BltcNodeTimer bltcNodeTimer = new BltcNodeTimer();
                        bltcNodeTimer.mTimerId = jsonArrayTemp.getInt(0);
                        bltcNodeTimer.mTimerName = jsonArrayTemp.getString(1);
                        bltcNodeTimer.mIsGroup = true;
                        bltcNodeTimer.mEnable = jsonArrayTemp.getInt(3) != 0;
                        bltcNodeTimer.mMeshId = jsonArrayTemp.getInt(4);
                        bltcNodeTimer.mStartW = ((byte)jsonArrayTemp.getInt(5));
                        bltcNodeTimer.mStartWeek = jsonArrayTemp.getString(6);
                        bltcNodeTimer.mStartUnixtime = jsonArrayTemp.getLong(7);
                        bltcNodeTimer.mStartTime = jsonArrayTemp.getString(8);
                        bltcNodeTimer.mEndW = ((byte)jsonArrayTemp.getInt(9));
                        bltcNodeTimer.mEndWeek = jsonArrayTemp.getString(10);
                        bltcNodeTimer.mEndUnixtime = jsonArrayTemp.getLong(11);
                        bltcNodeTimer.mEndTime = jsonArrayTemp.getString(12);
                        if(groupItem.nodeTimer.size() > 0) {
                            int positionCheck = groupItem.checkTimerIdExist(bltcNodeTimer.mTimerId);
                            if (positionCheck != -1) {
                                groupItem.nodeTimer.set(positionCheck, bltcNodeTimer);
                            } else {
                                if (groupItem.nodeTimer.size() <= 4) {
                                    groupItem.nodeTimer.add(bltcNodeTimer);
                                } else
                                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(),
                                    gatewayName + " timer is full");
                            }
                        }else
                            groupItem.nodeTimer.add(bltcNodeTimer);
                        GROUPS.set(position, groupItem);
                    }
                }
            }
            // If any row was for a group, the group list is reported instead of the node list.
            if(isGroup){
                if (_SocketConnectInterface != null)
                    _SocketConnectInterface.notifyTriggerTimer(GROUPS);
            }else{
                if (_SocketConnectInterface != null)
                    _SocketConnectInterface.notifyTriggerTimer(NODES);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only notifies the callback; the stored lists are not changed. meshId from sendTimerSet picks
     * NODES (below 1000) or GROUPS. An id not in the list makes get(-1) throw, and
     * getReturnJsonData catches it, so no notification is sent.
     */
    private void getTimerSet(JSONObject jsonObject) {
        try {
            int alarmId = jsonObject.getInt("tid");
            if(meshId < 1000) {
                int position = getNodePosition(meshId);
                NodeItem nodeItem = NODES.get(position);
                NODES.set(position, nodeItem);
                if (_SocketConnectInterface != null)
                    _SocketConnectInterface.notifyTriggerTimer(NODES);
            } else {
                int position = getGroupPosition(meshId);
                GroupItem groupItem = GROUPS.get(position);
                GROUPS.set(position, groupItem);
                if (_SocketConnectInterface != null)
                    _SocketConnectInterface.notifyTriggerTimer(GROUPS);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows are [aid, name, enable, op, sce_id, week, weekStr, dt, time] for the node or group in
     * meshId, below 1000 for nodes. A row updates the stored timer that checkAlarmExist finds, or
     * becomes a new timer; each row fills either the start or the end half.
     */
    private void getAlarmGet(JSONObject jsonObject) {
        boolean isGroup = false;
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("d");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONArray jsonArrayTemp = jsonArray.getJSONArray(i);
                if(meshId < 1000) {
                    int position = getNodePosition(meshId);
                    if(position!=-1) {
                        NodeItem nodeItem = NODES.get(position);
                        BltcNodeTimer bltcNodeTimer = new BltcNodeTimer();
                        int timerId = jsonArrayTemp.getInt(0);
                        bltcNodeTimer.mTimerName = jsonArrayTemp.getString(1);
                        // A match reuses the stored timer object, so fields not set by this row
                        // keep their values.
                        int positionCheck = nodeItem.checkAlarmExist(timerId, bltcNodeTimer.mTimerName);
                        if (positionCheck != -1) {
                            bltcNodeTimer = nodeItem.nodeTimer.get(positionCheck);
                        } else {
                            // The new timer holds -1 as its id until it is added, when
                            // checkTimerIdEmpty gives it a free id.
                            bltcNodeTimer.mTimerId = positionCheck;
                        }
                            bltcNodeTimer.mIsGroup = false;
                            if (jsonArrayTemp.getInt(2) == 0) {
                                bltcNodeTimer.mEnable = false;
                            } else {
                                bltcNodeTimer.mEnable = true;
                            }
                            bltcNodeTimer.mMeshId = meshId;
                            // a non-zero op is the start alarm, zero the end alarm
                            if(jsonArrayTemp.getInt(3)!=0){
                                bltcNodeTimer.mStartAlarmId = timerId;
                                bltcNodeTimer.mStartOp = (jsonArrayTemp.getInt(3));
                                bltcNodeTimer.mStartW = ((byte)jsonArrayTemp.getInt(5));
                                bltcNodeTimer.mStartWeek = jsonArrayTemp.getString(6);
                                bltcNodeTimer.mStartUnixtime = jsonArrayTemp.getLong(7);
                                bltcNodeTimer.mStartTime = jsonArrayTemp.getString(8);
                            }else {
                                bltcNodeTimer.mEndAlarmId = timerId;
                                bltcNodeTimer.mEndOp = (jsonArrayTemp.getInt(3));
                                bltcNodeTimer.mEndW = ((byte)jsonArrayTemp.getInt(5));
                                bltcNodeTimer.mEndWeek = jsonArrayTemp.getString(6);
                                bltcNodeTimer.mEndUnixtime = jsonArrayTemp.getLong(7);
                                bltcNodeTimer.mEndTime = jsonArrayTemp.getString(8);
                            }
                            bltcNodeTimer.mSceId = jsonArrayTemp.getInt(4);
                        // As in getTimerGet, a new timer is added only while at most four are
                        // stored.
                        if(nodeItem.nodeTimer.size() > 0){
                            if (positionCheck != -1) {
                                nodeItem.nodeTimer.set(positionCheck, bltcNodeTimer);
                            } else {
                                if (nodeItem.nodeTimer.size() <= 4) {
                                    bltcNodeTimer.mTimerId = nodeItem.checkTimerIdEmpty();
                                    nodeItem.nodeTimer.add(bltcNodeTimer);
                                } else {
                                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(),
                                    gatewayName + " timer is full");
                                }
                            }
                        }else{
                            bltcNodeTimer.mTimerId = nodeItem.checkTimerIdEmpty();
                            nodeItem.nodeTimer.add(bltcNodeTimer);
                        }
                        NODES.set(position, nodeItem);
                    }
                } else {
                    isGroup = true;
                    int position = getGroupPosition(meshId);
                    if (position != -1) {
                        GroupItem groupItem = GROUPS.get(position);
                        BltcNodeTimer bltcNodeTimer = new BltcNodeTimer();
                        int timerId = jsonArrayTemp.getInt(0);
                        bltcNodeTimer.mTimerName = jsonArrayTemp.getString(1);
                        int positionCheck = groupItem.checkAlarmExist(timerId, bltcNodeTimer.mTimerName);
                        if (positionCheck != -1)
                            bltcNodeTimer = groupItem.nodeTimer.get(positionCheck);
                        else bltcNodeTimer.mTimerId = positionCheck;
                        bltcNodeTimer.mIsGroup = true;
                        if(jsonArrayTemp.getInt(2)==0) {
                            bltcNodeTimer.mEnable = false;
                        }else {
                            bltcNodeTimer.mEnable = true;
                        }
                        bltcNodeTimer.mMeshId = meshId;
                        if(jsonArrayTemp.getInt(3)!=0){
                            bltcNodeTimer.mStartAlarmId = timerId;
                            bltcNodeTimer.mStartOp = (jsonArrayTemp.getInt(3));
                            bltcNodeTimer.mStartW = ((byte)jsonArrayTemp.getInt(5));
                            bltcNodeTimer.mStartWeek = jsonArrayTemp.getString(6);
                            bltcNodeTimer.mStartUnixtime = jsonArrayTemp.getLong(7);
                            bltcNodeTimer.mStartTime = jsonArrayTemp.getString(8);
                        }else {
                            bltcNodeTimer.mEndAlarmId = timerId;
                            bltcNodeTimer.mEndOp = (jsonArrayTemp.getInt(3));
                            bltcNodeTimer.mEndW = ((byte)jsonArrayTemp.getInt(5));
                            bltcNodeTimer.mEndWeek = jsonArrayTemp.getString(6);
                            bltcNodeTimer.mEndUnixtime = jsonArrayTemp.getLong(7);
                            bltcNodeTimer.mEndTime = jsonArrayTemp.getString(8);
                        }
                        bltcNodeTimer.mSceId = jsonArrayTemp.getInt(4);
                        if(groupItem.nodeTimer.size() > 0){
                            if (positionCheck != -1) {
                                groupItem.nodeTimer.set(positionCheck, bltcNodeTimer);
                            } else {
                                if (groupItem.nodeTimer.size() <= 4) {
                                    bltcNodeTimer.mTimerId = groupItem.checkTimerIdEmpty();
                                    groupItem.nodeTimer.add(bltcNodeTimer);
                                } else {
                                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(),
                                    gatewayName + " timer is full");
                                }
                            }
                        }else{
                            bltcNodeTimer.mTimerId = groupItem.checkTimerIdEmpty();
                            groupItem.nodeTimer.add(bltcNodeTimer);
                        }
                        GROUPS.set(position, groupItem);
                    }
                }
            }
            if(isGroup){
                if (_SocketConnectInterface != null)
                _SocketConnectInterface.notifyTriggerTimer(GROUPS);
            }else{
                if (_SocketConnectInterface != null)
                _SocketConnectInterface.notifyTriggerTimer(NODES);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only node targets (meshId below 1000) are handled; group alarms come back through gAlarmSet.
     * updateAlarmId records the gateway's aid in the timer for the half named by alarmSet.
     */
    private void getAlarmSet(JSONObject jsonObject) {
        try {
            int alarmId = jsonObject.getInt("aid");
            if(meshId < 1000) {
                int position = getNodePosition(meshId);
                NodeItem nodeItem = NODES.get(position);
                // setTimer must be the timer that sendAlarmSetStart or sendAlarmSetEnd stored.
                nodeItem.updateAlarmId(setTimer.mTimerId, alarmId, alarmSet);
                NODES.set(position, nodeItem);
                // after the start alarm is stored, the end alarm follows
                if(alarmSet == ALARM_END) {
                    if (_SocketConnectInterface != null) _SocketConnectInterface.notifyTriggerTimer(NODES);
                }else if (setTimer.mEndOp == -1) {
                    if (_SocketConnectInterface != null) _SocketConnectInterface.notifyTriggerTimer(NODES);
                }
                else {
                    sendAlarmSetEnd(setTimer);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The group form of getAlarmGet. Rows are used only when meshId is above 1000, and GROUPS is
     * reported even when every row was skipped.
     */
    private void getGAlarmGet(JSONObject jsonObject){
        try{
            JSONArray jsonArray = jsonObject.getJSONArray("d");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONArray jsonArrayTemp = jsonArray.getJSONArray(i);
                // A meshId of 1000 or less skips every row of the reply.
                if(meshId > 1000) {
                    int position = getGroupPosition(meshId);
                    if(position != -1) {
                        GroupItem groupItem = GROUPS.get(position);
                        BltcNodeTimer bltcNodeTimer = new BltcNodeTimer();
                        int timerId = jsonArrayTemp.getInt(0);
                        bltcNodeTimer.mTimerName = jsonArrayTemp.getString(1);
                        int positionCheck = groupItem.checkAlarmExist(timerId, bltcNodeTimer.mTimerName);
                        if (positionCheck != -1) {
                            bltcNodeTimer = groupItem.nodeTimer.get(positionCheck);
                        } else {
                            bltcNodeTimer.mTimerId = positionCheck;
                        }
                        bltcNodeTimer.mIsGroup = true;
                        if (jsonArrayTemp.getInt(2) == 0) {
                            bltcNodeTimer.mEnable = false;
                        } else {
                            bltcNodeTimer.mEnable = true;
                        }
                        bltcNodeTimer.mMeshId = meshId;
                        if(jsonArrayTemp.getInt(3)!=0){
                            bltcNodeTimer.mStartAlarmId = timerId;
                            bltcNodeTimer.mStartOp = (jsonArrayTemp.getInt(3));
                            bltcNodeTimer.mStartW = ((byte)jsonArrayTemp.getInt(5));
                            bltcNodeTimer.mStartWeek = jsonArrayTemp.getString(6);
                            bltcNodeTimer.mStartUnixtime = jsonArrayTemp.getLong(7);
                            bltcNodeTimer.mStartTime = jsonArrayTemp.getString(8);
                        }else {
                            bltcNodeTimer.mEndAlarmId = timerId;
                            bltcNodeTimer.mEndOp = (jsonArrayTemp.getInt(3));
                            bltcNodeTimer.mEndW = ((byte)jsonArrayTemp.getInt(5));
                            bltcNodeTimer.mEndWeek = jsonArrayTemp.getString(6);
                            bltcNodeTimer.mEndUnixtime = jsonArrayTemp.getLong(7);
                            bltcNodeTimer.mEndTime = jsonArrayTemp.getString(8);
                        }
                        bltcNodeTimer.mSceId = jsonArrayTemp.getInt(4);
                        if(groupItem.nodeTimer.size() > 0){
                            if (positionCheck != -1) {
                                groupItem.nodeTimer.set(positionCheck, bltcNodeTimer);
                            } else {
                                if (groupItem.nodeTimer.size() <= 4) {
                                    bltcNodeTimer.mTimerId = groupItem.checkTimerIdEmpty();
                                    groupItem.nodeTimer.add(bltcNodeTimer);
                                } else {
                                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(),
                                    gatewayName + " timer is full");
                                }
                            }
                        }else{
                            bltcNodeTimer.mTimerId = groupItem.checkTimerIdEmpty();
                            groupItem.nodeTimer.add(bltcNodeTimer);
                        }
                        GROUPS.set(position, groupItem);
                    }
                }
            }
                if (_SocketConnectInterface != null)
                _SocketConnectInterface.notifyTriggerTimer(GROUPS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The group form of getAlarmSet, which records gaid through setGTimer. A meshId of 1000 or
     * less does nothing and sends no notification.
     */
    private void getGAlarmSet(JSONObject jsonObject) {
        try {
            int alarmId = jsonObject.getInt("gaid");
            if(meshId > 1000) {
                int position = getGroupPosition(meshId);
                GroupItem groupItem = GROUPS.get(position);
                groupItem.updateAlarmId(setGTimer.mTimerId, alarmId, alarmSet);
                GROUPS.set(position, groupItem);
                if(alarmSet == ALARM_END) {
                    if (_SocketConnectInterface != null) _SocketConnectInterface.notifyTriggerTimer(GROUPS);
                }else if (setGTimer.mEndOp == -1) {
                    if (_SocketConnectInterface != null) _SocketConnectInterface.notifyTriggerTimer(GROUPS);
                }
                else {
                    sendGAlarmSetEnd(setGTimer);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first four values of "d" are passed on; a shorter array throws and nothing is reported.
     */
    private void getNodeGetRemoteKeyGroup(JSONObject jsonObject) {
        try {
            Integer[] g = new Integer[4];
            JSONArray jsonArray = jsonObject.getJSONArray("d");
            for (int i = 0; i < g.length; i++) {
                g[i] = jsonArray.getInt(i);
            }
                if (_SocketConnectInterface != null)
                _SocketConnectInterface.notifyRemoteKeyGroup(g);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * "codes" rows [code, version] become the available firmware list, and "d" rows [id, name,
     * type, compare, firmware] update matching nodes. Rows for nodes not in NODES are skipped, and
     * both lists are reported together.
     */
    private void getOTAList(JSONObject jsonObject){
        ArrayList<OTAInfo> otaInfos = new ArrayList<>();
        ArrayList<NodeItem> nodeItems = new ArrayList<>();
        try {
            ShowMessenge.DbgLogInfo(getClass().getSimpleName(), gatewayName + " getOTAList");
            JSONArray jsonCodes = jsonObject.getJSONArray("codes");
            for(int i = 0; i < jsonCodes.length(); i++) {
                JSONArray jsonCodesTemp = jsonCodes.getJSONArray(i);
                // Code 32 is left out of the list.
                if(jsonCodesTemp.getInt(0) == 32) continue;
                OTAInfo otaInfo = new OTAInfo();
                otaInfo.otaCode = jsonCodesTemp.getInt(0);
                otaInfo.firmwareVersion = jsonCodesTemp.getString(1);
                otaInfos.add(otaInfo);
            }
            JSONArray jsonNodes = jsonObject.getJSONArray("d");
            for(int i = 0; i < jsonNodes.length(); i++) {
                JSONArray jsonNodesTemp = jsonNodes.getJSONArray(i);
                int position = getNodePosition(jsonNodesTemp.getInt(0));
                if(position != -1) {
                    NodeItem nodeItem = NODES.get(position);
                    nodeItem.meshId = jsonNodesTemp.getInt(0);
                    nodeItem.nodeName = jsonNodesTemp.getString(1);
                    nodeItem.typeId = jsonNodesTemp.getInt(2);
                    nodeItem.ota_code_compare = jsonNodesTemp.getInt(3);
                    if(jsonNodesTemp.getString(4).equals("")) nodeItem.firmwareRevision = "";
                    else
                    nodeItem.firmwareRevision = jsonNodesTemp.getString(4);
                    NODES.set(position, nodeItem);
                }
            }
            if (_SocketConnectInterface != null)
                _SocketConnectInterface.notifyOTAList(otaInfos, NODES);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the motion settings for the node in meshId in the same order as
     * sendNodeSetMotionSensor, with the light sensor off level at index 5 and the on level at 6.
     * For an id not in NODES the placeholder is filled and reported, and not stored.
     */
    private void getNodeGetMotionSensor(JSONObject jsonObject){
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("d");
            // getNodeItem returns the stored object when there is one, so the fields below are
            // changed in place.
            NodeItem nodeItem = getNodeItem(meshId);
            nodeItem.settingIds[0] = jsonArray.getInt(0);
            nodeItem.pir_enable = jsonArray.getInt(1);
            nodeItem.pir_threshold = jsonArray.getInt(2);
            nodeItem.pir_time = jsonArray.getInt(3);
            nodeItem.light_sensor_enable = jsonArray.getInt(4);
            nodeItem.light_sensor_on = jsonArray.getInt(6);
            nodeItem.light_sensor_off = jsonArray.getInt(5);
            nodeItem.light_sensor_time_enable = jsonArray.getInt(7);
            nodeItem.light_sensor_time_on_hour = jsonArray.getInt(8);
            nodeItem.light_sensor_time_on_minute = jsonArray.getInt(9);
            nodeItem.light_sensor_time_on_sec = jsonArray.getInt(10);
            nodeItem.light_sensor_time_off_hour = jsonArray.getInt(11);
            nodeItem.light_sensor_time_off_minute = jsonArray.getInt(12);
            ShowMessenge.DbgLogInfo(getClass().getSimpleName(),
                    gatewayName + " " + nodeItem.motionToString());
            for (int i = 0; i < NODES.size(); i++) {
                if(NODES.get(i).meshId == meshId) {
                    NODES.set(i, nodeItem);
                }
            }

            if (_SocketConnectInterface != null)
                _SocketConnectInterface.notifyNodeGetMotion(nodeItem);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows are [meshId, state, alert, brightness]. State -1 removes the node, and 0, 1 and 2 set
     * online and power as in getList. An id not in NODES schedules a full list 100 ms later.
     * notifyTriggerListen runs once for each row.
     */
    private void getListChg(JSONObject jsonObject){
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("d");
            if (jsonArray != null) {
                boolean hasMaster = false;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray jsonTmp = jsonArray.getJSONArray(i);
                    int meshId = jsonTmp.getInt(0);
                    boolean hasNode = false;
                    if(NODES.size()!=0) {
                        for (int j = NODES.size() - 1; j >= 0; j--) {
                            if (NODES.get(j).meshId == jsonTmp.getInt(0)) {
                                if(jsonTmp.getInt(0) == 255)
                                    hasMaster = true;
                                // All entries with the id are removed or updated, not just the
                                // first.
                                if(jsonTmp.getInt(1)==-1) {
                                    NODES.remove(j);
                                }else{
                                    NODES.get(j).meshId = jsonTmp.getInt(0);
                                    if (jsonTmp.getInt(1) == 0) {
                                        NODES.get(j).isOnline = false;
                                        NODES.get(j).isPowerOn = false;
                                    } else if (jsonTmp.getInt(1) == 1) {
                                        NODES.get(j).isOnline = true;
                                        NODES.get(j).isPowerOn = false;
                                    } else if (jsonTmp.getInt(1) == 2) {
                                        NODES.get(j).isOnline = true;
                                        NODES.get(j).isPowerOn = true;
                                    }
                                    NODES.get(j).alert = jsonTmp.getInt(2) == 1;
                                    NODES.get(j).brightness = jsonTmp.getInt(3);
                                }
                                hasNode = true;
                            }
                        }
                    }
                    // an unknown node triggers a full list refresh shortly after
                    if (!hasNode) {
                        // Removing before posting means several unknown ids in one burst lead to a
                        // single list request.
                        if (sendListRunnable == null)
                            sendListRunnable = () -> sendList();
                        mHandler.removeCallbacks(sendListRunnable);
                        mHandler.postDelayed(sendListRunnable, 100);
                    }
                    // hasMaster is set outside the row loop, so once the 255 entry is seen,
                    // MASTER_CHANGE is reported for that row and again for each row after it.
                    if (hasMaster) {
                        if (_SocketConnectInterface != null)
                            _SocketConnectInterface.onDisconnected("MASTER_CHANGE");
                    }
                    if (_SocketConnectInterface != null)
                        _SocketConnectInterface.notifyTriggerListen(meshId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each event replaces the candidate list. Rows are [meshId, typeId, mac, name]; a repeated mac
     * replaces the earlier row, and names containing "UNKNOW" are left out.
     */
    private void getPairNode(JSONObject jsonObject){
        pairNodes = new ArrayList<>();
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("d");
            if (jsonArray != null) {
                boolean hasPairNode = false;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray jsonTmp = jsonArray.getJSONArray(i);
                    NodeItem nodeItem = new NodeItem();
                    nodeItem.meshId = jsonTmp.getInt(0);
                    nodeItem.typeId = jsonTmp.getInt(1);
                    nodeItem.mac = jsonTmp.getString(2);
                    nodeItem.nodeName = jsonTmp.getString(3);
                    // Matching is by mac, so the same device seen twice in one event appears once.
                    for (int j = pairNodes.size() - 1; j >= 0; j--) {
                        if (pairNodes.get(j).mac.equals(nodeItem.mac)) {
                            pairNodes.set(j, nodeItem);
                            hasPairNode = true;
                        }
                    }
                    if (!hasPairNode) {
                        if (!nodeItem.nodeName.contains("UNKNOW"))
                            pairNodes.add(nodeItem);
                        hasPairNode = false;
                    }
                    hasPairNode = false;
                }
                if (_SocketConnectInterface != null)
                    _SocketConnectInterface.notifyTriggerPairNode(pairNodes);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows are [id, mode, r, g, b, ct, cycle, alert], and -1 leaves a value unchanged. Ids below
     * 256 update nodes, ids above 1000 update groups, and other ids only reach
     * notifyTriggerListen. For example, [3,-1,255,-1,-1,-1,-1,-1] sets node 3's r to 255 and
     * rebuilds its colour from the new r and the old g and b.
     */
    private void getValChg(JSONObject jsonObject){
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("d");
            if (jsonArray != null) {
                boolean hasMaster = false;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray jsonTmp = jsonArray.getJSONArray(i);
                    int meshId = jsonTmp.getInt(0);
                    // -1 marks a value that did not change
                    if(NODES.size()!=0 && jsonTmp.getInt(0) < 256) {
                        boolean hasNode = false;
                        for (int j = NODES.size() - 1; j >= 0; j--) {
                            if (NODES.get(j).meshId == jsonTmp.getInt(0)) {
                                if(jsonTmp.getInt(0) == 255)
                                    hasMaster = true;
                                if(jsonTmp.getInt(1)!=-1)
                                NODES.get(j).mode = ((byte)jsonTmp.getInt(1));
                                if(jsonTmp.getInt(2)!=-1)
                                NODES.get(j).r = jsonTmp.getInt(2);
                                if(jsonTmp.getInt(3)!=-1)
                                NODES.get(j).g = jsonTmp.getInt(3);
                                if(jsonTmp.getInt(4)!=-1)
                                NODES.get(j).b = jsonTmp.getInt(4);
                                if(jsonTmp.getInt(5)!=-1)
                                NODES.get(j).ct = jsonTmp.getInt(5);
                                if(jsonTmp.getInt(6)!=-1)
                                NODES.get(j).cycleTime = jsonTmp.getInt(6);
                                if(jsonTmp.getInt(7)!=-1){
                                if(jsonTmp.getInt(7)==1)
                                    NODES.get(j).alert = true;
                                else if(jsonTmp.getInt(7)==0)
                                    NODES.get(j).alert = false;
                                }
                                // The colour is recomputed from r, g and b every time, whether or
                                // not they changed.
                                NODES.get(j).color = Color.rgb(NODES.get(j).r,
                                        NODES.get(j).g, NODES.get(j).b);
                                hasNode = true;
                            }
                        }
                        // An unknown node id queues a full list at once, without the 100 ms
                        // debounce that getListChg uses.
                        if(!hasNode)
                            sendList();
                    }else if(GROUPS.size()!=0 && jsonTmp.getInt(0) > 1000) {
                        // Groups are matched on groupId, which already includes the 1000 offset.
                        for (int j = GROUPS.size() - 1; j >= 0; j--) {
                            if (GROUPS.get(j).groupId == jsonTmp.getInt(0)) {
                                if(jsonTmp.getInt(0) == 255)
                                    hasMaster = true;
                                if(jsonTmp.getInt(1)!=-1)
                                    GROUPS.get(j).mode = ((byte)jsonTmp.getInt(1));
                                if(jsonTmp.getInt(2)!=-1)
                                    GROUPS.get(j).r = jsonTmp.getInt(2);
                                if(jsonTmp.getInt(3)!=-1)
                                    GROUPS.get(j).g = jsonTmp.getInt(3);
                                if(jsonTmp.getInt(4)!=-1)
                                    GROUPS.get(j).b = jsonTmp.getInt(4);
                                if(jsonTmp.getInt(5)!=-1)
                                    GROUPS.get(j).ct = jsonTmp.getInt(5);
                                if(jsonTmp.getInt(6)!=-1)
                                    GROUPS.get(j).cycleTime = jsonTmp.getInt(6);
                                if(jsonTmp.getInt(7)!=-1){
                                    if(jsonTmp.getInt(7)==1)
                                        GROUPS.get(j).alert = true;
                                    else if(jsonTmp.getInt(7)==0)
                                        GROUPS.get(j).alert = false;
                                }
                                GROUPS.get(j).color = Color.rgb(GROUPS.get(j).r,
                                        GROUPS.get(j).g, GROUPS.get(j).b);
                            }
                        }
                    }
                    // As in getListChg, hasMaster stays true for the rows after the one that set
                    // it.
                    if(hasMaster) {
                        if (_SocketConnectInterface != null)
                            _SocketConnectInterface.onDisconnected("MASTER_CHANGE");
                    }
                    if (_SocketConnectInterface != null)
                        _SocketConnectInterface.notifyTriggerListen(meshId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads "d" as the flat array [meshId, name]. A non-empty name replaces the stored one, and
     * the callback's name notification runs whether or not a node matched.
     */
    private void getNodeChg(JSONObject jsonObject){
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("d");
            boolean hasMaster = false;
            for(int i = 0; i < jsonArray.length(); i++){
                int meshId = jsonArray.getInt(0);
                for (int j = 0; j < NODES.size(); j++) {
                    if (NODES.get(j).meshId == meshId) {
                        NodeItem nodeItem = NODES.get(j);
                        // Nodes with typeId 24 or 26 cause a full list request after the loop.
                        if (nodeItem.typeId == 24 || nodeItem.typeId == 26)
                            hasMaster = true;
                        if(!jsonArray.getString(1).equals(""))
                            nodeItem.nodeName = jsonArray.getString(1);
                        NODES.set(j, nodeItem);
                        break;
                    }
                }
            }
            if (hasMaster)
                sendList();
            if (_SocketConnectInterface != null)
            _SocketConnectInterface.notifyTriggerName();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the current GROUPS unchanged; no new group list is requested here.
     */
    private void getGListChg(JSONObject jsonObject){
        if (_SocketConnectInterface != null)
        _SocketConnectInterface.notifyTriggerGroupListChange(GROUPS);
    }

    /**
     * The event's "m" text is passed to onDisconnected as the reason. A missing "m" throws and
     * nothing is reported.
     */
    private void getEvent(JSONObject jsonObject){
        try {
            String str = jsonObject.getString("m");
            if (_SocketConnectInterface != null)
            _SocketConnectInterface.onDisconnected(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * System messages are forwarded the same way as event messages, through onDisconnected with
     * the "m" text.
     */
    private void getSys(JSONObject jsonObject){
        try {
            String str = jsonObject.getString("m");
            if (_SocketConnectInterface != null)
            _SocketConnectInterface.onDisconnected(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the firmware code and progress to notifyOTA; a missing field throws and nothing is
     * reported.
     */
    private void getOTA(JSONObject jsonObject){
        try {
            int otaCode = jsonObject.getInt("code");
            int progress = jsonObject.getInt("progress");
            ShowMessenge.DbgLogInfo(getClass().getSimpleName(),
                    gatewayName + " getOTA otaCode: " + otaCode + ", progress: " + progress);
            if (_SocketConnectInterface != null)
                _SocketConnectInterface.notifyOTA(otaCode, progress);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null. A node not in NODES yields a new placeholder with meshId 256 and typeId
     * 5, which is not added to the list.
     */
    public NodeItem getNodeItem(int meshId) {
        for (NodeItem nodeItem : NODES)
            if (nodeItem.meshId == meshId)
                return nodeItem;
        NodeItem nodeItem = new NodeItem();
        nodeItem.meshId = 256;
        nodeItem.typeId = 5;
        return nodeItem;
    }

    /**
     * Returns the first index with that id, or -1 when there is none.
     */
    private int getNodePosition(int meshId) {
        for (int i = 0; i < NODES.size(); i++)
            if (NODES.get(i).meshId == meshId)
                return i;
        return -1;
    }

    /**
     * First exact, case-sensitive match, or null. A stored node with a null name throws on equals.
     */
    public NodeItem getNodeByName(String nodeName) {
        for (NodeItem nodeItem : NODES)
            if (nodeItem.nodeName.equals(nodeName))
                return nodeItem;
        return null;
    }

    /**
     * Returns the first group with that id, or null; callers must check for null.
     */
    public GroupItem getGroupItem(int groupId) {
        for(GroupItem groupItem : GROUPS)
            if(groupItem.groupId == groupId)
                return groupItem;
        return null;
    }

    /**
     * First exact, case-sensitive name match, or null.
     */
    public GroupItem getGroupByName(String groupName) {
        for (GroupItem groupItem : GROUPS) {
            if (groupItem.groupName.equals(groupName)) {
                return groupItem;
            }
        }
        return null;
    }

    private int getGroupPosition(int groupId) {
        for (int i = 0; i < GROUPS.size(); i++) {
            if (GROUPS.get(i).groupId == groupId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact, case-sensitive comparison, so names that differ only in case count as different.
     */
    public boolean isGroupNameExist(String groupName) {
        boolean isExist = false;
        for (int i = 0; i < GROUPS.size(); i++) {
            if (GROUPS.get(i).groupName.equals(groupName)) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    /**
     * Replaces the first group with the same id; a group not in GROUPS is not added.
     */
    public void setGroupItem(GroupItem groupItem){
        for(int i = 0; i < GROUPS.size(); i++)
            if(GROUPS.get(i).groupId == groupItem.groupId) {
                GROUPS.set(i, groupItem);
                break;
            }
    }

    /**
     * Returns true if any counted light is powered on, and false for an empty list or when all are
     * off.
     */
    public boolean getAllPower(){
        boolean isPower = false;
        for(int i = 0; i < NODES.size(); i++){
            // Remotes, motion sensors, switches, CO/TH sensors and repeaters are not lights, as in
            // the light grid's "all" icon.
            int type = NODES.get(i).typeId;
            if(type == BltcNodesIconListAdapter.TYPE_REMOTE || type == BltcNodesIconListAdapter.TYPE_MOTION || type == BltcNodesIconListAdapter.TYPE_SWITCH
                    || type == BltcNodesIconListAdapter.TYPE_CO_TH || type == BltcNodesIconListAdapter.TYPE_REPEATER)
                continue;
            // For type 0 the 255 entry is ignored; other types never count here (only type 0
            // gateways call this).
            if((gatewayItem.mType==0 && NODES.get(i).meshId != 0xff) && NODES.get(i).isPowerOn)
               isPower = true;
        }
        return isPower;
    }
}
