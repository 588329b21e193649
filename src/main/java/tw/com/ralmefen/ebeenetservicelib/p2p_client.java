/*
 * Data holder for one peer session: identifier, open flag, a map of numbered connections with a
 * 64-slot usage table, and four receive buffers with their fill counts. Callers read and write the
 * public fields directly and must supply conns_lock themselves.
 */
package tw.com.ralmefen.ebeenetservicelib;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;

public class p2p_client {
    public final static int P2P_RW_DATA_SIZE = 65535;
    /**
     * Twice the payload size, 131070 bytes, so each buffer below fits two maximum-size reads.
     */
    public final static int P2P_RW_DATA_BUF_SIZE = P2P_RW_DATA_SIZE * 2;
    public final static int CONNS_LIMIT = 64;
    public boolean is_p2p;
    public String did;
    public int session_id;
    public short is_open;
    public Integer conn_current_id = 1;
    public Byte[] conns_is_used = new Byte[CONNS_LIMIT];
    public Lock conns_lock;
    public Map<Integer, p2p_client_net> conns = new HashMap<Integer, p2p_client_net>();
    public byte[] recvBufData1 = new byte[P2P_RW_DATA_BUF_SIZE];
    /**
     * One-element array so the fill count can be updated through a shared reference; the
     * constructor starts each at 0.
     */
    public int[] recvBufDataSizes1 = new int[1];
    public byte[] recvBufData2 = new byte[P2P_RW_DATA_BUF_SIZE];
    public int[] recvBufDataSizes2 = new int[1];
    public byte[] recvBufData3 = new byte[P2P_RW_DATA_BUF_SIZE];
    public int[] recvBufDataSizes3 = new int[1];
    public byte[] recvBufData4 = new byte[P2P_RW_DATA_BUF_SIZE];
    public int[] recvBufDataSizes4 = new int[1];

    public p2p_client() {
        recvBufDataSizes1[0] = 0;
        recvBufDataSizes2[0] = 0;
        recvBufDataSizes3[0] = 0;
        recvBufDataSizes4[0] = 0;
    }
}
