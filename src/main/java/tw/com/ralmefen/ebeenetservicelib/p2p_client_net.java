/*
 * Holds the ports, channel number and sockets of one session connection, with fields for both UDP
 * and a TCP server socket with its buffered streams.
 */
package tw.com.ralmefen.ebeenetservicelib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;

public class p2p_client_net {
    private final static int P2P_RW_DATA_CMD_SIZE = 32;

    public boolean is_udp;
    public short is_open;
    public int local_send_port;
    public int local_recv_port;
    public int remote_send_port;
    public int remote_recv_port;
    public int ch_id;

    public DatagramSocket udp_recv;
    public DatagramPacket udp_send;

    public ServerSocket tcp;
    /**
     * Package-private, unlike the other fields, so only classes in this package reach these
     * streams.
     */
    BufferedOutputStream tcp_out_stream;
    BufferedInputStream tcp_in_stream;
}
