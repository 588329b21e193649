/*
 * Tunnels local TCP connections to ports on a remote device over a PPCS peer-to-peer session. The
 * constructor initialises the PPCS library once and runs a network check in the background.
 * connect opens a session and starts a reader thread that polls four channels and parses their
 * framed packets through _p2p_reciver_task. openPort binds a local ServerSocket, and for each
 * accepted socket it reserves a slot, asks the device over channel 0 to open the remote port,
 * waits for the reader thread to mark the slot open, then forwards socket bytes as data frames.
 * The slot tables are static, so every instance and thread shares them, and all progress is
 * reported as Handler messages.
 */
package tw.com.ralmefen.ebeenetservicelib;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_NetInfo;
import com.p2p.pppp_api.st_PPCS_Session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ebeeNetService {
    private final String TAG = "ebeeNetService";
    /**
     * Passed to PPCS_Initialize as bytes, and the trailing NUL is kept so the native side receives
     * a terminated string.
     */
    private final String P2P_INITSTR = "EBGJFNBBKKJFGJJBEEHOFEEOGGNFHFMDHMFNBEDLAEJHKHKIDLBDDMPKHOKLIMKABENJLFCOPNNAAI:YOUR_P2P_KEY\0";
    /**
     * Receives every status and log message built by _handler_send_msg; when it is null, messages
     * are dropped.
     */
    private Handler _HANDLER;

    /**
     * Message.what codes sent to the handler; obj always carries a String, such as the text of a
     * log line or the session id for MSG_NET_DISCONNECTED.
     */
    public final static int MSG_ERROR = -1;
    public final static int MSG_LOG = 0;
    public final static int MSG_NET_CONNECTING = 1;
    public final static int MSG_NET_CONNECTED = 2;
    public final static int MSG_NET_DISCONNECTED = 3;
    public final static int MSG_AUTH_OK = 4;
    public final static int MSG_AUTH_FAILD = 5;

    /**
     * Largest number of bytes requested from one PPCS_Read on channels 1 to 3, and the size of
     * each temporary read buffer.
     */
    public final static int P2P_RW_DATA_SIZE = 65535;
    /**
     * Twice the read size, so one full read can still be appended after a partial packet left over
     * from the previous read.
     */
    public final static int P2P_RW_DATA_BUF_SIZE = P2P_RW_DATA_SIZE * 2;
    /**
     * Channel 0 carries only short control frames, so reads on it ask for at most 32 bytes.
     */
    public final static int P2P_RW_DATA_CMD_SIZE = 32;
    /**
     * Largest chunk read from a local socket per iteration of the forwarding loop.
     */
    public final static int TCP_RW_DATA_SIZE = 4096;

    /**
     * Passed as the second argument of PPCS_Connect in connDevice and connect.
     */
    public final static Byte P2P_NET_SEARCH_MODE = 1;
    /**
     * Channel numbers 0 to 3 used with PPCS_Read, PPCS_Write and PPCS_Check_Buffer; openPort's ch
     * values 1 to 3 equal P2P_CH_2 to P2P_CH_4.
     */
    public final static Byte P2P_CH_1 = 0;
    public final static Byte P2P_CH_2 = 1;
    public final static Byte P2P_CH_3 = 2;
    public final static Byte P2P_CH_4 = 3;

    /**
     * Set by the first constructor call only; later instances keep their own handler but skip
     * library initialisation.
     */
    private static ebeeNetService _INSTANCE = null;

    public ebeeNetService getInstance()
    {
        return _INSTANCE;
    }

    /**
     * The handler is stored before the singleton check, so even a second instance sends its
     * messages to the handler it was given.
     */
    public ebeeNetService(Handler handler)
    {
        _HANDLER = handler;
        if(_INSTANCE != null)
            return;

        // Registered before initialisation, so a failed init still blocks any later instance from
        // retrying.
        _INSTANCE = this;
        if(_p2p_init() < 0)
        {
            _handler_send_msg(MSG_LOG, "P2P INIT ERROR");
            _handler_send_msg(MSG_ERROR, "P2P INIT ERROR");
            return;
        }
        // The detect report runs on its own thread so the constructor returns without waiting for
        // PPCS_NetworkDetect.
        new Thread(new Runnable() {
            @Override
            public void run() {
                _p2p_network_detect();
            }
        }).start();
    }

    /**
     * Wraps what and info in a new Message and posts it to the handler.
     */
    private void _handler_send_msg(int what, String info)
    {
        if(_HANDLER == null)
        {
            return;
        }

        Message localMessage = new Message();
        localMessage.what = what;
        localMessage.obj = info;
        _HANDLER.sendMessage(localMessage);
    }

    /**
     * Runs PPCS_NetworkDetect and posts one MSG_LOG line for each field of the result, framed by
     * start and end marker lines.
     */
    private void _p2p_network_detect() {
        String r_str = "";
        st_PPCS_NetInfo NetInfo = new st_PPCS_NetInfo();
        PPCS_APIs.PPCS_NetworkDetect(NetInfo, 0);
        _handler_send_msg(MSG_LOG, "----------Start-NetInfo---------");
        // Each flag counts as true only when its byte equals 1; any other value is reported as NO.
        r_str = String.format(
                "Internet Reachable        : %s",
                (NetInfo.getbFlagInternet() == (byte) (1) ? "YES" : "NO"));
        _handler_send_msg(MSG_LOG, r_str);
        r_str = String.format(
                "P2P Server IP resolved : %s",
                (NetInfo.getbFlagHostResolved() == (byte) (1) ? "YES" : "NO"));
        _handler_send_msg(MSG_LOG, r_str);
        r_str = String.format(
                "P2P Server Hello Ack    : %s",
                (NetInfo.getbFlagServerHello() == (byte) (1) ? "YES" : "NO"));
        _handler_send_msg(MSG_LOG, r_str);
        // NAT types 0 to 3 are mapped to readable names before sending.
        switch (NetInfo.getNAT_Type()) {
            case 0:
                r_str = "Local NAT Type              : Unknow";
                break;
            case 1:
                r_str = "Local NAT Type              : IP-Restricted Cone";
                break;
            case 2:
                r_str = "Local NAT Type              : Port-Restricted Cone";
                break;
            case 3:
                r_str = "Local NAT Type              : Symmetric";
                break;
        }
        _handler_send_msg(MSG_LOG, r_str);
        r_str = "My Wan IP             : " + NetInfo.getMyWanIP();
        _handler_send_msg(MSG_LOG, r_str);
        r_str = "My Lan IP             : " + NetInfo.getMyLanIP();
        _handler_send_msg(MSG_LOG, r_str);
        _handler_send_msg(MSG_LOG, "------------------------------");
    }

    /**
     * Returns the PPCS_Initialize result: negative on failure, which the constructor turns into
     * MSG_ERROR.
     */
    private int _p2p_init()
    {
        int version = PPCS_APIs.PPCS_GetAPIVersion();

        // The version int packs four byte-sized parts with the most significant first; for
        // example, 0x04020100 logs as 4.2.1.0.
        Log.d(TAG, "_p2p_init: P2P API VER: " + String.format("%d.%d.%d.%d",
                (version>>24)&0xFF, (version>>16)&0xFF, (version>>8)&0xFF, (version)&0xFF));

        // Deinitialises before initialising so the library starts from a fresh state.
        PPCS_APIs.PPCS_DeInitialize();
        int r = PPCS_APIs.PPCS_Initialize(P2P_INITSTR.getBytes());
        if (r < 0) {
            Log.e(TAG, "_p2p_init: P2P INIT ERR: " + _p2p_get_error_msg(r));
        }
        return r;
    }

    /**
     * Closes the PPCS session; the reader thread started by connect then ends when a read fails
     * with a code other than -3 and cleans up that session's sockets.
     */
    public static boolean disconnect(int p2pID)
    {
        PPCS_APIs.PPCS_Close(p2pID);
        return true;
    }

    /**
     * Next local port openPort tries to bind; it only grows, and a failed bind still uses up the
     * port number.
     */
    private static int _serverSocketCurrentEmptyPort = 60000;
    /**
     * Every ServerSocket opened by openPort, so that deInit can close them all.
     */
    private static ArrayList _serverSockets = new ArrayList();
    /**
     * Maps each listening socket to its session id so the reader thread can close the listeners
     * that belong to a lost session.
     */
    private static Map<ServerSocket,Integer> _serverSocketsP2PID = new ConcurrentHashMap<ServerSocket,Integer>();
    /**
     * Slot id handed out most recently by findEmptySocket; each search starts just after it.
     */
    private static int P2P_TCP_ID = 1;
    /**
     * Accepted local sockets keyed by the decimal string of their slot id, 1 to 63, which is the
     * low six bits of the frame's socket byte.
     */
    private static Map<String,Socket> _clientSockets = new ConcurrentHashMap<String,Socket>();
    /**
     * Slot states: 0 free, 1 reserved while an open request waits for the device's reply, 2
     * confirmed open by the device.
     */
    private static short[] _clientSocketsIsUsed = new short[64];
    /**
     * Device-side port reported in the open reply for each slot; cleared to 0 when the slot is
     * closed, cancelled, full or in error.
     */
    private static int[] _clientRemoteSocketsPort = new int[64];
    /**
     * Local listening port each slot was accepted on, used to build the local address string for
     * HTTP rewriting.
     */
    private static int[] _clientSocketsPort = new int[64];
    /**
     * Protocol byte each slot was opened with; forwarded data is checked for HTTP rewriting only
     * when it is neither 1 nor 2.
     */
    private static int[] _clientSocketsProto = new int[64];
    /**
     * Session id that owns each slot, so the reader thread closes only its own sockets on
     * disconnect.
     */
    private static int[] _clientSocketsP2PID = new int[64];

    /**
     * Guards findEmptySocket, which several accept threads may call at once.
     */
    private static Lock P2PS_LOCK = new ReentrantLock();

    /**
     * Moves through conns_is_used starting just after conn_current_id, wrapping from 64 back to 1
     * once, marks the slot it settles on with 1 and returns it; 0 means it gave up.
     */
    private int _p2p_find_empty_conn_id(p2p_client t_p2p_client) {

        boolean is_ritated = false;

        do {
            t_p2p_client.conn_current_id = t_p2p_client.conn_current_id + 1;
            // Index 64 is past the 64-entry tables, so the counter wraps to 1 instead; slot 0 is
            // never handed out.
            if((t_p2p_client.conn_current_id.intValue() == 64)
                    && (is_ritated == false))
            {
                t_p2p_client.conn_current_id = 1;
                is_ritated = true;
            }
            else
            {
                if(is_ritated == true)
                    return 0;
            }
        }while(t_p2p_client.conns_is_used[t_p2p_client.conn_current_id] != 0);
        // Marked busy before returning, so a second search cannot pick the same slot.
        t_p2p_client.conns_is_used[t_p2p_client.conn_current_id] = 1;

        return t_p2p_client.conn_current_id;
    }

    /**
     * Reads once from one channel, appends the bytes to that channel's reassembly buffer, handles
     * every complete frame, and keeps any incomplete tail. Returns 0 when the session failed, 1 on
     * a read timeout so the caller can move to the next channel, and 2 after processing.
     * recvBufDataSize is a one-element array so the count survives between calls.
     */
    private short _p2p_reciver_task(int p2pid, byte channel, byte[] tmpRecvData, byte[] recvBufData, int[] recvBufDataSize)
    {
        int[] nreads = {0};
        byte pkt_head_0 = (byte)0xCC;
        // Channel 0 reads at most 32 bytes; the others read up to 65535.
        nreads[0] = (channel == P2P_CH_1 ? P2P_RW_DATA_CMD_SIZE : P2P_RW_DATA_SIZE);
        // Only channel 3 waits for data (50 ms); the other channels return at once, which makes
        // the caller's polling loop spin between reads.
        int nResult = PPCS_APIs.PPCS_Read(p2pid, channel, tmpRecvData, nreads,
                (channel == P2P_CH_4 ? (1000/20) : 0));
        // An error is acted on only when no bytes arrived; -3 is ERROR_PPCS_TIME_OUT, meaning no
        // data yet, while any other negative code ends the session.
        if((nreads[0] < 1) && (nResult < 0))
        {
            if(nResult == -3)
            {
                return 1;
            }
            else
            {
                _handler_send_msg(MSG_LOG, "DISCONNECTED P2PID=" + p2pid);
                return 0;
            }
        }

        // When the new bytes would not fit after the buffered tail, the tail is dropped and the
        // buffer restarts with just this read.
        if((nreads[0] + recvBufDataSize[0]) > P2P_RW_DATA_BUF_SIZE)
            recvBufDataSize[0] = 0;

        Log.w("[EL]", "ch=" + channel + " recvBufDataSize=" + recvBufDataSize[0] + " nreads=" + nreads[0]);

        // Appends the new bytes after what remains from earlier reads, so a frame split across two
        // reads is parsed whole.
        System.arraycopy(tmpRecvData, 0, recvBufData, (recvBufDataSize[0]), (nreads[0]));

        recvBufDataSize[0] += (nreads[0]);

        int i = 0;
        int i_for = i, pkt_cmd = -1, pkt_sockid = -1, pkt_len = 0, cur_i = 0;

        // Frame layout: 0xCC, command, socket byte (top two bits channel, low six bits slot),
        // 16-bit big-endian payload length, payload, and a 0x55 trailer where the command uses
        // one.
        while (i < recvBufDataSize[0]) {
            i_for = i;
            // Any byte other than 0xCC is skipped one at a time until a frame head is found.
            if(recvBufData[i++] == pkt_head_0) {
                // Stops when the five header bytes are not all buffered yet; the partial frame is
                // then kept for the next read.
                if((i_for + 5) > recvBufDataSize[0])
                    break;
                pkt_cmd = recvBufData[i++];
                pkt_sockid = recvBufData[i++];
                pkt_len = 0;
                // The & 0xFFFF masks out sign extension of the high byte; for example, bytes 0x01
                // 0x2C give 256 + 44 = 300.
                pkt_len = (pkt_len | ((recvBufData[i++] << 8) & 0xFFFF));
                pkt_len = (pkt_len | (recvBufData[i++] & 0xFF));

                Log.w("[EL/FOR]", "ch=" + channel + " i=" + i + " nread=" + (pkt_len));

                // Needs at least one byte beyond the payload (the trailer); for example, a header
                // at 0 with length 3 has its payload at 5 to 7 and needs a buffered size of 9 or
                // more.
                if((i + pkt_len) >= recvBufDataSize[0])
                    break;

                // Minimum payload bytes the command will read: an open reply (sub-command 0x01) or
                // a 0x21 frame carries a command byte and a two-byte port, while the others carry
                // just the command byte.
                int pkt_reads = 1;
                if((pkt_cmd == 0x01) || (pkt_cmd == 0x11))
                    pkt_reads = (recvBufData[i] == 0x01) ? 3 : 1;
                else if(pkt_cmd == 0x21)
                    pkt_reads = 3;
                // Stops when fewer payload bytes are buffered than the command needs.
                if((i + pkt_reads) > recvBufDataSize[0])
                    break;

                switch (pkt_cmd) {
                    case 0x13: { // data packet
                        // A data frame with a payload goes to the local socket for its slot; an
                        // empty one means the remote side closed that connection.
                        if(pkt_len > 0)
                        {
                            // On a missing 0x55 trailer, the frame is skipped by moving one byte
                            // past the header and scanning for the next 0xCC.
                            if(((i + pkt_len + 1) > recvBufDataSize[0])
                                || (recvBufData[i + pkt_len] != (byte) 0x55))
                            {
                                i++;
                                continue;
                            }

                            // Only the low six bits select the local socket; the channel bits are
                            // ignored here.
                            final int CHANNEL_ID = pkt_sockid & 0x3F;
                            if (_clientSockets.containsKey("" + CHANNEL_ID)) {
                                try {
                                    Socket mSocket = _clientSockets.get("" + CHANNEL_ID);
                                    if (mSocket.isConnected())
                                    {
                                        int range_end = i + pkt_len;
                                        byte[] GET_BUF_DATA = Arrays.copyOfRange(recvBufData, i, range_end);
                                        // The address strings are built from the per-slot ports:
                                        // the device port recorded by the open reply and the local
                                        // listening port recorded by openPort.
                                        byte[] get_hdr_remote = ("127.0.0.1:" + _clientRemoteSocketsPort[CHANNEL_ID]).getBytes("UTF-8");
                                        byte[] get_hdr_client = ("127.0.0.1:" + _clientSocketsPort[CHANNEL_ID]).getBytes("UTF-8");
                                        // rewrite the device address to the local one in HTTP responses
                                        if((GET_BUF_DATA.length >= 4) && (GET_BUF_DATA[0] == (byte)'H') && (GET_BUF_DATA[1] == (byte)'T') && (GET_BUF_DATA[2] == (byte)'T') && (GET_BUF_DATA[3] == (byte)'P')) {
                                            ByteArrayInputStream ovss_proxy = new ByteArrayInputStream(GET_BUF_DATA, 0, GET_BUF_DATA.length);
                                            InputStream vss_proxy_stream = new ReplacingInputStream(ovss_proxy, get_hdr_remote, get_hdr_client);
                                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                            int ct = -1;
                                            while ( -1 != (ct = vss_proxy_stream.read()) ) {
                                                bytes.write(ct);
                                            }
                                            GET_BUF_DATA = bytes.toByteArray();
                                        }
                                        // Wraps the socket's output stream each time and flushes
                                        // at once, so each frame is delivered before the next is
                                        // parsed; write errors are only logged.
                                        BufferedOutputStream mBufOutStr = new BufferedOutputStream(mSocket.getOutputStream());
                                        mBufOutStr.write(GET_BUF_DATA, 0, GET_BUF_DATA.length);
                                        mBufOutStr.flush();
                                    }
                                } catch (Exception ex) {
                                    Log.e("[EL/WRITE]", "err:" + ex.toString());
                                }
                            }
                            // Skips the payload and its 0x55 trailer.
                            i += (pkt_len + 1);
                        }
                        else
                        {
                            // An empty data frame closes the local socket; the forwarding thread
                            // then frees the slot when its read fails.
                            final int CHANNEL_ID = pkt_sockid & 0x3F;
                            if (_clientSockets.containsKey("" + CHANNEL_ID)) {
                                try {
                                    _clientSockets.get("" + CHANNEL_ID).close();
                                }catch (Exception e){}
                            }
                            // Skips the trailer byte of the empty frame.
                            i++;
                        }
                        break;
                    } // case
                    case 0x01:
                    case 0x11: { // control packet
                        // The first payload byte is the sub-command; 0x01 carries the device port
                        // in the next two bytes, big-endian.
                        switch (recvBufData[i++]) {
                            // State 2 releases the accept thread in openPort, which is polling
                            // this slot's state.
                            case 0x01: {
                                int DEVICE_REMOTE_SOCKET_PORT = 0;
                                DEVICE_REMOTE_SOCKET_PORT = (((recvBufData[i++] & 0xFF)) << 8);
                                DEVICE_REMOTE_SOCKET_PORT = (DEVICE_REMOTE_SOCKET_PORT | (recvBufData[i++] & 0xFF));
                                int CHNNALID = pkt_sockid & 0x3F;
                                // The slot is taken from the frame's socket byte, so it matches
                                // the id that openPort sent in its open request.
                                _clientSocketsIsUsed[CHNNALID] = 2;
                                _clientRemoteSocketsPort[CHNNALID] = DEVICE_REMOTE_SOCKET_PORT;
                                _handler_send_msg(MSG_LOG, "CLIENT REQ CH=" + (pkt_sockid >> 6) + " ID=" + (pkt_sockid & 0x3F) + " OPENED RPORT=" + DEVICE_REMOTE_SOCKET_PORT);
                                break;
                            }
                            // Closed, cancel, full and port-error replies all close the local
                            // socket (if one is registered) and return the slot to free with its
                            // port cleared; only the log text differs.
                            case 0x00: {
                                int CHANNEL_ID = pkt_sockid & 0x3F;
                                _handler_send_msg(MSG_LOG, "CLIENT REQ CH=" + (pkt_sockid >> 6) + " ID=" + (pkt_sockid & 0x3F) + " CLOSED");
                                if (_clientSockets.containsKey("" + CHANNEL_ID)) {
                                    try {
                                        _clientSockets.get("" + CHANNEL_ID).close();
                                    }catch (Exception e){}
                                }
                                _clientSocketsIsUsed[pkt_sockid & 0x3F] = 0;
                                _clientRemoteSocketsPort[pkt_sockid & 0x3F] = 0;
                                break;
                            }
                            case 0x04: {
                                int CHANNEL_ID = pkt_sockid & 0x3F;
                                _handler_send_msg(MSG_LOG, "CLIENT REQ CH=" + (pkt_sockid >> 6) + " ID=" + (pkt_sockid & 0x3F) + " CANCEL");
                                if (_clientSockets.containsKey("" + CHANNEL_ID)) {
                                    try {
                                        _clientSockets.get("" + CHANNEL_ID).close();
                                    }catch (Exception e){}
                                }
                                _clientSocketsIsUsed[pkt_sockid & 0x3F] = 0;
                                _clientRemoteSocketsPort[pkt_sockid & 0x3F] = 0;
                                break;
                            }
                            case 0x02: {
                                int CHANNEL_ID = pkt_sockid & 0x3F;
                                _handler_send_msg(MSG_LOG, "CLIENT REQ CH=" + (pkt_sockid >> 6) + " ID=" + (pkt_sockid & 0x3F) + " FULL");
                                if (_clientSockets.containsKey("" + CHANNEL_ID)) {
                                    try {
                                        _clientSockets.get("" + CHANNEL_ID).close();
                                    }catch (Exception e){}
                                }
                                _clientSocketsIsUsed[pkt_sockid & 0x3F] = 0;
                                _clientRemoteSocketsPort[pkt_sockid & 0x3F] = 0;
                                break;
                            }
                            case 0x03: {
                                int CHANNEL_ID = pkt_sockid & 0x3F;
                                _handler_send_msg(MSG_LOG, "CLIENT REQ CH=" + (pkt_sockid >> 6) + " ID=" + (pkt_sockid & 0x3F) + " PORT ERROR");
                                if (_clientSockets.containsKey("" + CHANNEL_ID)) {
                                    try {
                                        _clientSockets.get("" + CHANNEL_ID).close();
                                    }catch (Exception e){}
                                }
                                _clientSocketsIsUsed[pkt_sockid & 0x3F] = 0;
                                _clientRemoteSocketsPort[pkt_sockid & 0x3F] = 0;
                                break;
                            }

                        }
                        // Skips the trailer byte after the sub-command payload.
                        i++;
                        break;
                    } // case
                    // Same sub-commands as 0x01/0x11, but the payload always holds the command
                    // byte followed by a two-byte port, even when the port is not used.
                    case 0x21: { // control packet, port field always present
                        // All three payload bytes are consumed before the switch, so i lands on
                        // the trailer whichever branch runs.
                        byte ctrl_cmd = recvBufData[i++];
                        int DEVICE_REMOTE_SOCKET_PORT = ((recvBufData[i++] & 0xFF) << 8);
                        DEVICE_REMOTE_SOCKET_PORT = (DEVICE_REMOTE_SOCKET_PORT | (recvBufData[i++] & 0xFF));
                        // Open stores the port and sets state 2; the other codes close and free
                        // the slot just as they do for the 0x01/0x11 frames.
                        switch (ctrl_cmd) {
                            case 0x01: {
                                int CHNNALID = pkt_sockid & 0x3F;
                                _handler_send_msg(MSG_LOG, "CLIENT REQ CH=" + (pkt_sockid >> 6) + " ID=" + (pkt_sockid & 0x3F) + " OPENED");
                                _clientSocketsIsUsed[CHNNALID] = 2;
                                _clientRemoteSocketsPort[CHNNALID] = DEVICE_REMOTE_SOCKET_PORT;
                                break;
                            }
                            case 0x00: {
                                int CHANNEL_ID = pkt_sockid & 0x3F;
                                _handler_send_msg(MSG_LOG, "CLIENT REQ CH=" + (pkt_sockid >> 6) + " ID=" + (pkt_sockid & 0x3F) + " CLOSED");
                                if (_clientSockets.containsKey("" + CHANNEL_ID)) {
                                    try {
                                        _clientSockets.get("" + CHANNEL_ID).close();
                                    }catch (Exception e){}
                                }
                                _clientSocketsIsUsed[pkt_sockid & 0x3F] = 0;
                                _clientRemoteSocketsPort[pkt_sockid & 0x3F] = 0;
                                break;
                            }
                            case 0x04: {
                                int CHANNEL_ID = pkt_sockid & 0x3F;
                                _handler_send_msg(MSG_LOG, "CLIENT REQ CH=" + (pkt_sockid >> 6) + " ID=" + (pkt_sockid & 0x3F) + " CANCEL");
                                if (_clientSockets.containsKey("" + CHANNEL_ID)) {
                                    try {
                                        _clientSockets.get("" + CHANNEL_ID).close();
                                    }catch (Exception e){}
                                }
                                _clientSocketsIsUsed[pkt_sockid & 0x3F] = 0;
                                _clientRemoteSocketsPort[pkt_sockid & 0x3F] = 0;
                                break;
                            }
                            case 0x02: {
                                int CHANNEL_ID = pkt_sockid & 0x3F;
                                _handler_send_msg(MSG_LOG, "CLIENT REQ CH=" + (pkt_sockid >> 6) + " ID=" + (pkt_sockid & 0x3F) + " FULL");
                                if (_clientSockets.containsKey("" + CHANNEL_ID)) {
                                    try {
                                        _clientSockets.get("" + CHANNEL_ID).close();
                                    }catch (Exception e){}
                                }
                                _clientSocketsIsUsed[pkt_sockid & 0x3F] = 0;
                                _clientRemoteSocketsPort[pkt_sockid & 0x3F] = 0;
                                break;
                            }
                            case 0x03: {
                                int CHANNEL_ID = pkt_sockid & 0x3F;
                                _handler_send_msg(MSG_LOG, "CLIENT REQ CH=" + (pkt_sockid >> 6) + " ID=" + (pkt_sockid & 0x3F) + " PORT ERROR");
                                if (_clientSockets.containsKey("" + CHANNEL_ID)) {
                                    try {
                                        _clientSockets.get("" + CHANNEL_ID).close();
                                    }catch (Exception e){}
                                }
                                _clientSocketsIsUsed[pkt_sockid & 0x3F] = 0;
                                _clientRemoteSocketsPort[pkt_sockid & 0x3F] = 0;
                                break;
                            }
                        }
                        // Skips the trailer byte.
                        i++;
                        break;
                    } // case

                    // The slot to close comes from the first payload byte, not from the header's
                    // socket byte; the slot's state is left as it is for the forwarding thread to
                    // clear.
                    case 0x15: { // close request
                        // Reading one payload byte needs no extra length check, because the
                        // earlier check already ensured at least one byte beyond the header.
                        byte sock_id = recvBufData[i++];
                        final int CHANNEL_ID = (sock_id & 0x3F);
                        if (_clientSockets.containsKey("" + CHANNEL_ID)) {
                            try {
                                _clientSockets.get("" + CHANNEL_ID).close();
                            }catch (Exception e){}
                        }
                        // Skips the trailer byte.
                        i++;
                        break;
                    } // case

                    // An unknown command leaves i just past its header and resumes scanning; cur_i
                    // is not advanced.
                    default:
                        continue;
                } // switch
            } //
            else
            {
                // Restarts the search one byte after the non-head byte.
                i = i_for + 1;
                continue;
            }
            // cur_i marks the end of the last fully handled frame; bytes before it are consumed,
            // and the branches that break or continue leave it unchanged.
            cur_i = i;
        } // while


        // keep the unprocessed rest at the start of the buffer
        if ((cur_i < recvBufDataSize[0])) {
            Log.w("[EL/COPY]", "Y BUF cur_i=" + cur_i + " recvBufDataSize=" + recvBufDataSize[0]);
            // Copies the tail out first, because the source and destination ranges in the same
            // array may overlap.
            byte[] GET_BUF_DATA = Arrays.copyOfRange(recvBufData, cur_i, recvBufDataSize[0]);
            recvBufDataSize[0] = (recvBufDataSize[0] - cur_i);
            System.arraycopy(GET_BUF_DATA, 0, recvBufData, 0, recvBufDataSize[0]);
        } else {
            Log.w("[EL/COPY]", "N BUF cur_i=" + cur_i + " recvBufDataSize=" + recvBufDataSize[0]);
            recvBufDataSize[0] = 0;
        }

        // 2 tells the caller to poll channel 0 again, whether or not any frame was complete.
        return 2;
    }

    /**
     * Opens and checks a session without starting a reader thread; returns the session id, or 0
     * when either PPCS_Connect or PPCS_Check fails.
     */
    public int connDevice(String deviceID, String username, String password)
    {
        // A negative result is a PPCS error code, which _p2p_get_error_msg turns into text.
        int nConnServerID = PPCS_APIs.PPCS_Connect(deviceID, P2P_NET_SEARCH_MODE, 0);
        if(nConnServerID < 0) {
            _handler_send_msg(MSG_LOG, "CONNECT ERROR. " + _p2p_get_error_msg(nConnServerID));
            _handler_send_msg(MSG_ERROR, "CONNECT DID=" + deviceID + " ERROR. " +_p2p_get_error_msg(nConnServerID));
            PPCS_APIs.PPCS_Close(nConnServerID);
            return 0;
        }

        st_PPCS_Session Sinfo = new st_PPCS_Session();

        // PPCS_Check fills Sinfo with the remote address and mode; mode 0 is reported as direct
        // P2P and any other value as relay.
        if (PPCS_APIs.PPCS_Check(nConnServerID, Sinfo) == 0)
        {
            _handler_send_msg(MSG_LOG, String.format("Remote Address=%s:%d", Sinfo.getRemoteIP(), Sinfo.getRemotePort()));
            _handler_send_msg(MSG_LOG, String.format("Mode= %s", (Sinfo.getMode() == 0 ? "P2P" : "RLY")));
        }
        else
        {
            // The handle is closed, and 0 is returned so callers do not keep an unchecked session.
            PPCS_APIs.PPCS_Close(nConnServerID);
            nConnServerID = 0;
        }
        return nConnServerID;
    }

    /**
     * Like connDevice, but on success it also starts the reader thread that drives all port
     * tunnels on this session. Returns the session id, or 0 on failure.
     */
    public int connect(String deviceID, String username, String password)
    {
        int nConnServerID = PPCS_APIs.PPCS_Connect(deviceID, P2P_NET_SEARCH_MODE, 0);

        // fail
        if(nConnServerID < 0) {
            _handler_send_msg(MSG_LOG, "CONNECT ERROR. " + _p2p_get_error_msg(nConnServerID));
            _handler_send_msg(MSG_ERROR, "CONNECT DID=" + deviceID + " ERROR. " +_p2p_get_error_msg(nConnServerID));
            PPCS_APIs.PPCS_Close(nConnServerID);
            return 0;
        }

        // connect success
        st_PPCS_Session Sinfo = new st_PPCS_Session();

        // A failed check closes the session and returns before any thread is started.
        if (PPCS_APIs.PPCS_Check(nConnServerID, Sinfo) == 0)
        {
            _handler_send_msg(MSG_LOG, String.format("Remote Address=%s:%d", Sinfo.getRemoteIP(), Sinfo.getRemotePort()));
            _handler_send_msg(MSG_LOG, String.format("Mode= %s", (Sinfo.getMode() == 0 ? "P2P" : "RLY")));
        }
        else
        {
            PPCS_APIs.PPCS_Close(nConnServerID);
            return 0;
        }

        // start read
        final int p2pID = nConnServerID;
        // One reader thread per session; it owns the four channel buffers, and openPort forwarding
        // threads rely on it to set slot states.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // These locals shadow the class constants with the same values.
                final int P2P_RW_DATA_SIZE = 65535;
                final int P2P_RW_DATA_BUF_SIZE = P2P_RW_DATA_SIZE * 2;

                // CH1
                byte[] tmpRecvDataCH1 = new byte[P2P_RW_DATA_SIZE];
                byte[] recvBufDataCH1 = new byte[P2P_RW_DATA_BUF_SIZE];
                int[] recvBufDataSizeCH1 = {0};

                // CH2
                byte[] tmpRecvDataCH2 = new byte[P2P_RW_DATA_SIZE];
                byte[] recvBufDataCH2 = new byte[P2P_RW_DATA_BUF_SIZE];
                int[] recvBufDataSizeCH2 = {0};

                // CH3
                byte[] tmpRecvDataCH3 = new byte[P2P_RW_DATA_SIZE];
                byte[] recvBufDataCH3 = new byte[P2P_RW_DATA_BUF_SIZE];
                int[] recvBufDataSizeCH3 = {0};

                // CH4
                byte[] tmpRecvDataCH4 = new byte[P2P_RW_DATA_SIZE];
                byte[] recvBufDataCH4 = new byte[P2P_RW_DATA_BUF_SIZE];
                int[] recvBufDataSizeCH4 = {0};

                _handler_send_msg(MSG_LOG, "P2P READ THREAD START P2PID=" + p2pID);

                // a channel is polled only while the ones before it time out; stop when one disconnects
                short result;
                // Channel 0 is polled first on every pass; channels 1 to 3 are reached only while
                // the channels before them keep timing out, and a result of 2 restarts the pass
                // from channel 0.
                while(true)
                {
                    result = _p2p_reciver_task(p2pID, P2P_CH_1, tmpRecvDataCH1, recvBufDataCH1, recvBufDataSizeCH1);
                    if(result == 1)
                        result = _p2p_reciver_task(p2pID, P2P_CH_2, tmpRecvDataCH2, recvBufDataCH2, recvBufDataSizeCH2);
                    if(result == 1)
                        result = _p2p_reciver_task(p2pID, P2P_CH_3, tmpRecvDataCH3, recvBufDataCH3, recvBufDataSizeCH3);
                    if(result == 1)
                        result = _p2p_reciver_task(p2pID, P2P_CH_4, tmpRecvDataCH4, recvBufDataCH4, recvBufDataSizeCH4);
                    // Only 0 leaves the loop; it comes from a read error other than a timeout on
                    // whichever channel was polled last.
                    if(result == 0)
                        break;
                }

                // p2p connection stop
                final int p2p_max_size = 64;
                // Closes every open slot owned by this session; free or pending slots and other
                // sessions' slots are skipped.
                for(int z = 1; z < p2p_max_size; z ++)
                {
                    if((_clientSocketsIsUsed[z] == 2) && (_clientSocketsP2PID[z] == p2pID))
                    {
                        try {
                            _clientSockets.get("" + z).close();
                        }catch (Exception e){}
                    }
                }
                // Closes this session's listeners, which ends their accept threads at the next
                // isClosed check.
                for (Map.Entry<ServerSocket,Integer> s : _serverSocketsP2PID.entrySet())
                {
                    if(s.getValue() == p2pID)
                    {
                        try {
                            s.getKey().close();
                        }catch (Exception e){}
                        // Removing during iteration is allowed because the map is a
                        // ConcurrentHashMap; the closed socket stays in _serverSockets until
                        // deInit.
                        _serverSocketsP2PID.remove(s.getKey());
                    }
                }

                // obj is the session id as a decimal string.
                _handler_send_msg(MSG_NET_DISCONNECTED, p2pID + ""); // connection stopped
                _handler_send_msg(MSG_LOG, "P2P READ THREAD STOP P2PID=" + p2pID);
            } // end run
        }).start();
        _handler_send_msg(MSG_LOG, "P2P Connected Session ID " + nConnServerID);
        return nConnServerID;
    }

    /**
     * Same wrap-once search as _p2p_find_empty_conn_id, but over the shared _clientSocketsIsUsed
     * table and under P2PS_LOCK. Returns a slot from 1 to 63 marked 1 (reserved), or 0 when every
     * slot is taken.
     */
    private int findEmptySocket()
    {
        int P2PS_CONN_MAX_SIZE = 64;
        boolean is_ritated = false;
        // The lock covers both the search and the marking, so two accept threads cannot reserve
        // the same slot.
        P2PS_LOCK.lock();
        try {
        do {
            P2P_TCP_ID = P2P_TCP_ID + 1;
            // Reaching 64 for the first time wraps to 1, so a search starting at 63 checks 64→1,
            // 2, 3 and so on.
            if((P2P_TCP_ID == P2PS_CONN_MAX_SIZE)
                    && (is_ritated == false))
            {
                P2P_TCP_ID = 1;
                is_ritated = true;
            }
            else
            {
                // Reaching 64 again after the wrap means every slot from 1 to 63 was busy.
                if((is_ritated == true) && (P2P_TCP_ID >= P2PS_CONN_MAX_SIZE))
                    return 0;
            }
        }while(_clientSocketsIsUsed[P2P_TCP_ID] != 0);
        // Reserved state; openPort sends the open request and waits for the reader thread to
        // change it.
        _clientSocketsIsUsed[P2P_TCP_ID] = 1;
        return P2P_TCP_ID;
        } finally {
            P2PS_LOCK.unlock();
        }
    }

    /**
     * Binds a local ServerSocket and returns its port, or 0 after ten failed binds. A background
     * thread accepts connections, and each one is tunnelled to remote_port on the device through
     * channel ch. The protocol byte is sent to the device and also controls HTTP rewriting.
     */
    public int openPort(final int p2pID, final int remote_port, int ch, final int protocol)
    {
        int tryCount = 10;
        // Out-of-range channels fall back to 3; channel 0 is kept for control frames.
        final int channel = (1 <= ch && ch <= 3) ? ch : 3;
        // The channel goes in the top two bits of the socket byte; for example, ch 2 gives 0x80,
        // and slot 5 on it gives 0x85.
        final int ch_mask = (channel << 6);

        while(tryCount > 0)
        {
            try{
                // Each attempt takes the next port from 60000 upward; a bind failure is caught
                // below and the next port is tried.
                final int serverPort = _serverSocketCurrentEmptyPort;
                _serverSocketCurrentEmptyPort++;
                // Backlog of 8 pending local connections.
                final ServerSocket serverSocket =
                        new ServerSocket(serverPort, 8);
                // Recorded before the accept thread starts, so deInit and a session disconnect can
                // close it.
                _serverSockets.add(serverSocket);
                _serverSocketsP2PID.put(serverSocket, p2pID);
                Runnable mAccept = new Runnable() {
                    @Override
                    public void run() {
                        int LOCAL_SOCKET_PORT = serverPort;
                        int REMOTE_SOCK_PORT = remote_port;
                        int PROTOCOL = protocol;
                        final int UDPID = p2pID;
                        // Runs until the listener is closed; accept then throws, the empty catch
                        // swallows it, and the loop condition ends the thread.
                        while (!serverSocket.isClosed()) {
                            try {
                                Socket mServiceSocket = serverSocket.accept();
                                // When no slot is free, the new connection is closed at once.
                                final int ch_id = findEmptySocket();
                                if (ch_id == 0) {
                                    mServiceSocket.close();
                                    continue;
                                }
                                // Open request: 0xCC, command 0x10, socket byte, length 3, port
                                // high byte, port low byte, protocol, trailer 0x55; for example,
                                // port 8080 gives 0x1F 0x90.
                                byte[] REQ_DEV_OPEN_PORT_DATA = {(byte)0xCC, (byte)0x10,
                                        (byte)(ch_mask | ch_id), (byte)0x00, (byte)0x03,
                                        (byte)(REMOTE_SOCK_PORT >> 8), (byte)REMOTE_SOCK_PORT,
                                        (byte)PROTOCOL, (byte) 0x55};
                                // 5 header bytes plus 3 payload bytes plus 1 trailer byte.
                                int DATA_LEN = (9);
                                _handler_send_msg(MSG_LOG, "Open Port " + REMOTE_SOCK_PORT + " CH_ID=" + channel + "_" + ch_id);
                                // Open requests always go on channel 0, which is the channel the
                                // reader thread polls first.
                                PPCS_APIs.PPCS_Write(UDPID, P2P_CH_1, REQ_DEV_OPEN_PORT_DATA, DATA_LEN);
                                final int TIMEOUT_COUNTER = 10000;
                                int TIMEOUT_COUNTER_I = TIMEOUT_COUNTER;
                                // Waits while the slot is still 1; the reader thread sets 2 on an
                                // open reply, or 0 on close, cancel, full or error. This is at
                                // most 10000 sleeps of 1 ms, so about ten seconds or more.
                                while((_clientSocketsIsUsed[ch_id] == 1) && (TIMEOUT_COUNTER_I > 0))
                                {
                                    TIMEOUT_COUNTER_I--;
                                    try {
                                        Thread.sleep(1);
                                    } catch (Exception ex) {
                                    }
                                }
                                // Still reserved after the wait means no reply came; the slot is
                                // freed and the local connection dropped.
                                if(_clientSocketsIsUsed[ch_id] == 1) // timeout
                                {
                                    _clientSocketsIsUsed[ch_id] = 0;
                                    _handler_send_msg(MSG_LOG, "REQ DEVICE OPEN TIMEOUT CH_ID=" + ch_id);
                                    mServiceSocket.close();
                                    continue;
                                }
                                else
                                if(_clientSocketsIsUsed[ch_id] == 2) // opened by the device
                                {
                                    // Registered before the forwarding thread starts, so data
                                    // frames from the device can already reach this socket.
                                    _clientSockets.put("" + ch_id, mServiceSocket);
                                    _clientSocketsProto[(ch_id & 0x3F)] = PROTOCOL;
                                    _clientSocketsPort[(ch_id & 0x3F)] = LOCAL_SOCKET_PORT;
                                    _clientSocketsP2PID[(ch_id & 0x3F)] = UDPID;

                                    final int p2p_id = UDPID;
                                    final Socket mSocket = mServiceSocket;
                                    final int CHANNEL_ID = (ch_mask | ch_id);
                                    final int protocol = PROTOCOL;
                                    // Captures the device port recorded by the reader thread when
                                    // it handled the open reply.
                                    final int remoteSocketPort = _clientRemoteSocketsPort[CHANNEL_ID & 0x3F];
                                    final int localServerPort = serverPort;
                                    // Forwards bytes from the local socket to the device as 0x12
                                    // data frames until EOF, an error or a session failure, then
                                    // unregisters the slot.
                                    Runnable ReadMulti = new Runnable() {
                                        @Override
                                        public void run() {
                                            int bufferSizeForSocket = 0;
                                            int[] recvBufSize = new int[1];
                                            int[] sndBufSize = new int[1];

                                            // Frame header takes bytes 0 to 4, so socket data is
                                            // read straight in at offset 5 and the buffer is sent
                                            // without copying.
                                            int TCP_RECEIVED_START_BYTE = 5;
                                            // Room for the header, one 4096-byte read and the 0x55
                                            // trailer.
                                            byte[] DEBUG_TRANS_RECEIVE_DATA = new byte[TCP_RECEIVED_START_BYTE + TCP_RW_DATA_SIZE + 1];
                                            DEBUG_TRANS_RECEIVE_DATA[0] = (byte)0xCC;
                                            DEBUG_TRANS_RECEIVE_DATA[1] = (byte)0x12;
                                            DEBUG_TRANS_RECEIVE_DATA[2] = (byte)CHANNEL_ID;
                                            // Top two bits of the socket byte, so data goes out on
                                            // the same channel the device uses for this slot.
                                            final byte P2P_CHANNEL = (byte)(CHANNEL_ID >> 6);
                                            try {
                                                // Same two address strings as in the receive path of
                                                // _p2p_reciver_task, passed in the opposite order,
                                                // so the two directions mirror each other.
                                                byte[] get_hdr_remote = ("127.0.0.1:" + localServerPort).getBytes("UTF-8");
                                                byte[] get_hdr_client = ("127.0.0.1:" + remoteSocketPort).getBytes("UTF-8");
                                                BufferedInputStream bufInStream = new BufferedInputStream(mSocket.getInputStream());

                                                _handler_send_msg(MSG_LOG, "TCP START READ P2PID=" + p2p_id + " CH_ID=" + (CHANNEL_ID >> 6) + "_" + (CHANNEL_ID & 0x3F));

                                                // isConnected stays true after close, so the loop
                                                // actually ends through its break statements or
                                                // through a read on a closed socket throwing.
                                                while (mSocket.isConnected()) {
                                                    try {
                                                        // A negative result means the session is unusable,
                                                        // so the local connection is dropped.
                                                        if (PPCS_APIs.PPCS_Check_Buffer(p2p_id, P2P_CHANNEL, recvBufSize, sndBufSize) < 0) {
                                                            mSocket.close();
                                                            break;
                                                        }
                                                        bufferSizeForSocket = TCP_RW_DATA_SIZE;
                                                        // When the first size reported exceeds 1 MB, the
                                                        // thread sleeps 100 ms instead of reading, which
                                                        // throttles the local sender.
                                                        if(recvBufSize[0] > (1024 * 1024)) // 1MB
                                                        {
                                                            Thread.sleep(100);
                                                            continue;
                                                        }

                                                        // Blocks until the local client sends data; -1 means
                                                        // the client closed its side.
                                                        int nRead = bufInStream.read(DEBUG_TRANS_RECEIVE_DATA, TCP_RECEIVED_START_BYTE, bufferSizeForSocket);
                                                        Log.w("[EL/READ]", "READ=" + nRead);
                                                        if (nRead > 0) {
                                                            // start replace site
                                                            if(protocol != 1 && protocol != 2)
                                                            {
                                                                // Looks at the first seven payload bytes for an HTTP
                                                                // method name; only data starting with one is
                                                                // rewritten.
                                                                String REQ = new String(DEBUG_TRANS_RECEIVE_DATA, TCP_RECEIVED_START_BYTE, 7);
                                                                if(REQ.startsWith("OPTIONS")
                                                                        || REQ.startsWith("GET")
                                                                        || REQ.startsWith("POST")
                                                                        || REQ.startsWith("HEAD")
                                                                        || REQ.startsWith("PUT")
                                                                        || REQ.startsWith("DELETE")
                                                                        || REQ.startsWith("TRACE")
                                                                        || REQ.startsWith("CONNECT"))
                                                                {

                                                                    // The stream starts at offset 0 so the header bytes
                                                                    // pass through too, which is why 5 is subtracted
                                                                    // from the result's length below.
                                                                    ByteArrayInputStream ovss_proxy = new ByteArrayInputStream(DEBUG_TRANS_RECEIVE_DATA, 0, nRead + TCP_RECEIVED_START_BYTE);
                                                                    InputStream vss_proxy_stream = new ReplacingInputStream(ovss_proxy, get_hdr_remote, get_hdr_client);
                                                                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                                                    int ct = -1;
                                                                    while ( -1 != (ct = vss_proxy_stream.read()) ) {
                                                                        bytes.write(ct);
                                                                    }
                                                                    byte[] replaced = bytes.toByteArray();
                                                                    // The rewritten frame is used only if it still
                                                                    // leaves room for the trailer; otherwise the
                                                                    // original bytes are sent unchanged.
                                                                    if (replaced.length < DEBUG_TRANS_RECEIVE_DATA.length) {
                                                                        System.arraycopy(replaced, 0, DEBUG_TRANS_RECEIVE_DATA, 0, replaced.length);
                                                                        nRead = replaced.length - TCP_RECEIVED_START_BYTE;
                                                                    }
                                                                }
                                                            }
                                                            // end replace site
                                                            DEBUG_TRANS_RECEIVE_DATA[TCP_RECEIVED_START_BYTE - 2] = (byte)((nRead & 0xFF00) >> 8);
                                                            // Length goes in big-endian bytes 3 and 4; for
                                                            // example, nRead 300 gives 0x01 0x2C, and the frame
                                                            // sent is 306 bytes.
                                                            DEBUG_TRANS_RECEIVE_DATA[TCP_RECEIVED_START_BYTE - 1] = (byte)((nRead & 0xFF));
                                                            DEBUG_TRANS_RECEIVE_DATA[TCP_RECEIVED_START_BYTE + nRead] = ((byte)(0x55));
                                                            // A failed write closes the socket; the next read
                                                            // then throws, and the catch block sends the 0x14
                                                            // frame.
                                                            if(PPCS_APIs.PPCS_Write(p2p_id, P2P_CHANNEL, DEBUG_TRANS_RECEIVE_DATA, (TCP_RECEIVED_START_BYTE + 1 + nRead)) < 0)
                                                            {
                                                                mSocket.close();
                                                            }
                                                        } else {
                                                            // On EOF an empty data frame (CC 12 id 00 00 55)
                                                            // tells the device this connection ended, the same
                                                            // form the receive path treats as a close.
                                                            DEBUG_TRANS_RECEIVE_DATA[TCP_RECEIVED_START_BYTE - 2] = 0;
                                                            DEBUG_TRANS_RECEIVE_DATA[TCP_RECEIVED_START_BYTE - 1] = 0;
                                                            DEBUG_TRANS_RECEIVE_DATA[TCP_RECEIVED_START_BYTE] = 0x55;
                                                            PPCS_APIs.PPCS_Write(p2p_id, P2P_CHANNEL, DEBUG_TRANS_RECEIVE_DATA, (TCP_RECEIVED_START_BYTE + 1));
                                                            mSocket.close();
                                                            break;
                                                        }
                                                    } catch (Exception ex) {
                                                        Log.e("[EL]","bufInStream error=" + ex.getMessage());
                                                        // Read or write errors turn the header into command
                                                        // 0x14 with an empty payload and send it on the
                                                        // slot's channel.
                                                        DEBUG_TRANS_RECEIVE_DATA[1] = 0x14;
                                                        DEBUG_TRANS_RECEIVE_DATA[2] = (byte)CHANNEL_ID;
                                                        DEBUG_TRANS_RECEIVE_DATA[3] = 0;
                                                        DEBUG_TRANS_RECEIVE_DATA[4] = 0;
                                                        DEBUG_TRANS_RECEIVE_DATA[TCP_RECEIVED_START_BYTE] = (byte)0x55;
                                                        PPCS_APIs.PPCS_Write(p2p_id, P2P_CHANNEL, DEBUG_TRANS_RECEIVE_DATA, (TCP_RECEIVED_START_BYTE + 1));
                                                        mSocket.close();
                                                        break;
                                                    }
                                                } // end while
                                            } catch (Exception ex) {
                                                Log.e("[EL]","close error=" + ex.getMessage());
                                                DEBUG_TRANS_RECEIVE_DATA[1] = 0x14;
                                                DEBUG_TRANS_RECEIVE_DATA[2] = (byte)CHANNEL_ID;
                                                DEBUG_TRANS_RECEIVE_DATA[3] = 0;
                                                DEBUG_TRANS_RECEIVE_DATA[4] = 0;
                                                DEBUG_TRANS_RECEIVE_DATA[TCP_RECEIVED_START_BYTE] = (byte)0x55;
                                                // Errors raised before the loop are reported on
                                                // channel 0 instead.
                                                PPCS_APIs.PPCS_Write(p2p_id, P2P_CH_1, DEBUG_TRANS_RECEIVE_DATA, (TCP_RECEIVED_START_BYTE + 1));
                                            }

                                            _handler_send_msg(MSG_LOG, "Close Port CH_ID=" + (CHANNEL_ID >> 6) + "_" + (CHANNEL_ID & 0x3F));
                                            _handler_send_msg(MSG_LOG, "STOP READ P2PID=" + p2p_id + " CH_ID=" + (CHANNEL_ID >> 6) + "_" + (CHANNEL_ID & 0x3F));
                                            // Unregisters and frees the slot however the loop
                                            // ended, so findEmptySocket can hand it out again.
                                            _clientSockets.remove("" + (CHANNEL_ID & 0x3F));
                                            _clientSocketsIsUsed[CHANNEL_ID & 0x3F] = 0;
                                        }
                                    };
                                    new Thread(ReadMulti).start();
                                }
                                else
                                {
                                    // State 0 here means the device refused the request before the
                                    // wait ended; the reader thread has already freed the slot.
                                    mServiceSocket.close();
                                }
                            } catch (Exception ex) {
                            }

                        }
                    }
                };
                new Thread(mAccept).start();
                // Reports the port just bound, which is one below the counter after the increment.
                _handler_send_msg(MSG_LOG, "Open P2PID=" + p2pID + " Device Port " + remote_port +" <-> Local Port " + (_serverSocketCurrentEmptyPort - 1));
                return serverPort;

            }catch(Exception ex)
            {
                // Any exception from binding or from starting the thread uses up one of the ten
                // attempts.
                tryCount--;
            }
        }
        _handler_send_msg(MSG_LOG, "Open ERR P2PID=" + p2pID + " Device Port " + remote_port);
        return 0;
    }

    /**
     * Returns 0, the same value openPort returns on failure, and opens nothing.
     */
    public int openTcpPort(int p2pID, int remotePort, int ch, int option) {
        return 0;
    }

    /**
     * Closes every listener openPort created, which ends their accept threads, then shuts down the
     * PPCS library; connected client sockets are not closed here.
     */
    public void deInit()
    {
        for (Object s : _serverSockets) {
            try {
                ((ServerSocket) s).close();
            } catch (Exception e) {}
        }
        _serverSockets.clear();
        _serverSocketsP2PID.clear();
        // The static slot tables and _INSTANCE are left untouched.
        PPCS_APIs.PPCS_DeInitialize();
    }

    // error status
    private String _p2p_get_error_msg(int error_num)
    {
        // Maps a PPCS return code to its constant name for log and error messages.
        String ret_msg = "";

        // Codes -1 to -22 are errors, and 0 means success.
        switch (error_num)
        {
            case -1:
                ret_msg = "ERROR_PPCS_NOT_INITIALIZED";
                break;
            case -2:
                ret_msg = "ERROR_PPCS_ALREADY_INITIALIZED";
                break;
            // This is the code _p2p_reciver_task treats as "no data yet" rather than as a
            // disconnect.
            case -3:
                ret_msg = "ERROR_PPCS_TIME_OUT";
                break;
            case -4:
                ret_msg = "ERROR_PPCS_INVALID_ID";
                break;
            case -5:
                ret_msg = "ERROR_PPCS_INVALID_PARAMETER";
                break;
            case -6:
                ret_msg = "ERROR_PPCS_DEVICE_NOT_ONLINE";
                break;
            case -7:
                ret_msg = "ERROR_PPCS_FAIL_TO_RESOLVE_NAME";
                break;
            case -8:
                ret_msg = "ERROR_PPCS_INVALID_PREFIX";
                break;
            case -9:
                ret_msg = "ERROR_PPCS_ID_OUT_OF_DATE";
                break;
            case -10:
                ret_msg = "ERROR_PPCS_NO_RELAY_SERVER_AVAILABLE";
                break;
            case -11:
                ret_msg = "ERROR_PPCS_INVALID_SESSION_HANDLE";
                break;
            case -12:
                ret_msg = "ERROR_PPCS_SESSION_CLOSED_REMOTE";
                break;
            case -13:
                ret_msg = "ERROR_PPCS_SESSION_CLOSED_TIMEOUT";
                break;
            case -14:
                ret_msg = "ERROR_PPCS_SESSION_CLOSED_CALLED";
                break;
            case -15:
                ret_msg = "ERROR_PPCS_REMOTE_SITE_BUFFER_FULL";
                break;
            case -16:
                ret_msg = "ERROR_PPCS_USER_LISTEN_BREAK";
                break;
            case -17:
                ret_msg = "ERROR_PPCS_MAX_SESSION";
                break;
            case -18:
                ret_msg = "ERROR_PPCS_UDP_PORT_BIND_FAILED";
                break;
            case -19:
                ret_msg = "ERROR_PPCS_USER_CONNECT_BREAK";
                break;
            case -20:
                ret_msg = "ERROR_PPCS_SESSION_CLOSED_INSUFFICIENT_MEMORY";
                break;
            case -21:
                ret_msg = "ERROR_PPCS_INVALID_APILICENSE";
                break;
            case -22:
                ret_msg = "ERROR_PPCS_FAIL_TO_CREATE_THREAD";
                break;
            case 0:
                ret_msg = "ERROR_PPCS_SUCCESSFUL";
                break;
            // Positive values and codes below -22 all get the same generic text.
            default:
                ret_msg = "Unknow, something is wrong!";
                break;
        }
        return ret_msg;
    }
}
