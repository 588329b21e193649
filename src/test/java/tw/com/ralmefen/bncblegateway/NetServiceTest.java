package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.GatewayStandIn;
import tw.com.ralmefen.ebeenetservicelib.ebeeNetService;

/** The README's example of ebeeNetService: a gateway's command socket through a PPCS session, both ways. */
@RunWith(RobolectricTestRunner.class)
public class NetServiceTest {

    @After
    public void tearDown() {
        GatewayStandIn.stop();
    }

    @Test
    public void portCarriesBytesBothWays() throws Exception {
        GatewayStandIn.start("stubs/gateway/seed.json");

        ebeeNetService net = new ebeeNetService(null);               // a Handler would get its log and states
        int session = net.connect("EBGW-000101-ABCDE", "", "");      // the gateway's DID; 0 = failed
        int local = net.openPort(session, 5051, 1, 0);               // its command socket, channel 1, raw
        try (Socket s = new Socket("127.0.0.1", local)) {
            s.setSoTimeout(10000);
            s.getOutputStream().write("{'c':'nodeGet','dest':1}\r\n".getBytes());
            String reply = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
            assertTrue(reply, reply.contains("Desk lamp"));
        }
        net.deInit();
    }
}
