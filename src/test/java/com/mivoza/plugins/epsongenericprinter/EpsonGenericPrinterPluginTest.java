package com.mivoza.plugins.epsongenericprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import epson.NetworkPrinter;
import example.PluginHostExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class EpsonGenericPrinterPluginTest {

    private static final String PRINTER = "{\"ipAddress\":\"127.0.0.1\",\"port\":9100}";

    private final PluginHostExample host = new PluginHostExample();
    private NetworkPrinter printer;

    @Before
    public void setUp() throws Exception {
        printer = new NetworkPrinter("127.0.0.1", 9100, "00:11:22:33:44:55");
        host.start();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
        printer.close();
    }

    private PluginCall call(String method, String options) throws Exception {
        return host.call("EpsonGenericPrinter", method, options);
    }

    private boolean isConnected() throws Exception {
        return call("isConnected", "{}").getResult().getBoolean("isConnected");
    }

    @Test
    public void connectThenPrintRawSendsTheDecodedBytes() throws Exception {
        byte[] receipt = "Receipt 1\n\u001dV\u0000".getBytes("US-ASCII");
        assertNotNull(call("connect", PRINTER).getResult());
        assertNotNull(call("printRaw", "{\"data\":\"" + Base64.getEncoder().encodeToString(receipt) + "\"}").getResult());
        for (int i = 0; i < 200 && printer.received().length < receipt.length; i++) {
            Thread.sleep(10);
        }
        assertArrayEquals(receipt, printer.received());
    }

    @Test
    public void getStatusReadsEachFlagFromItsBit() throws Exception {
        call("connect", PRINTER);
        JSObject healthy = call("getStatus", "{}").getResult();
        assertEquals("{\"isConnected\":true,\"isOnline\":true,\"isCoverOpen\":false,\"hasPaper\":true,\"isError\":false}",
                healthy.toString());

        printer.coverOpen = true;
        printer.paperEnd = true;
        JSObject coverOpenPaperOut = call("getStatus", "{}").getResult();
        assertEquals("{\"isConnected\":false,\"isOnline\":true,\"isCoverOpen\":true,\"hasPaper\":false,\"isError\":false}",
                coverOpenPaperOut.toString());

        printer.coverOpen = false;
        printer.paperEnd = false;
        printer.offline = true;
        printer.error = true;
        JSObject offlineError = call("getStatus", "{}").getResult();
        assertEquals("{\"isConnected\":false,\"isOnline\":false,\"isCoverOpen\":false,\"hasPaper\":true,\"isError\":true}",
                offlineError.toString());
    }

    @Test
    public void testConnectionReachesThePrinterWithoutConnecting() throws Exception {
        assertNotNull(call("testConnection", PRINTER).getResult());
        assertFalse(isConnected());
    }

    @Test
    public void isConnectedBeforeAndAfterConnect() throws Exception {
        assertFalse(isConnected());
        call("connect", PRINTER);
        assertTrue(isConnected());
        assertEquals("Already connected. Disconnect first.", call("connect", PRINTER).getErrorMessage());
    }

    @Test
    public void disconnectClosesTheOneConnection() throws Exception {
        call("connect", PRINTER);
        assertNotNull(call("disconnect", "{}").getResult());
        assertFalse(isConnected());
        assertFalse(call("getStatus", "{}").getResult().getBoolean("isConnected"));
        assertNotNull(call("connect", PRINTER).getResult());
    }

    @Test
    public void printRawRejectsWithoutDataOrConnection() throws Exception {
        assertEquals("No data provided to print.", call("printRaw", "{}").getErrorMessage());
        assertEquals("Not connected to printer.", call("printRaw", "{\"data\":\"SGk=\"}").getErrorMessage());
    }

    @Test
    public void connectRejectsWhereNothingListens() throws Exception {
        PluginCall connect = call("connect", "{\"ipAddress\":\"127.0.0.3\",\"port\":9100}");
        assertTrue(connect.getErrorMessage().startsWith("Connection failed"));
        assertFalse(isConnected());
    }

    @Test
    public void testConnectionRejectsWithoutAddress() throws Exception {
        assertEquals("IP address is required.", call("testConnection", "{}").getErrorMessage());
    }

    @Test
    public void getStatusWhenNotConnectedResolvesAsDisconnected() throws Exception {
        JSObject status = call("getStatus", "{}").getResult();
        assertFalse(status.getBoolean("isConnected"));
        assertFalse(status.getBoolean("isOnline"));
    }
}
