/*
 * Tests the EpsonGenericPrinter plugin's discoverPrinters and stopDiscovery through
 * PluginHostExample, which runs each plugin method on one plugin thread. dispatch hands back the
 * call while it is still pending, and awaitPrinters later reads the "printers" array from its
 * result. One test starts fake NetworkPrinter listeners on port 9100 and checks the MAC each one
 * reports. Another drives an NSD service through Robolectric's NsdManager shadow. The last two
 * check that only one discovery runs at a time and that stopping one rejects it.
 */
package com.mivoza.plugins.epsongenericprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.getcapacitor.PluginCall;

import epson.NetworkPrinter;
import example.PluginHostExample;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/** The host has set the Wi-Fi address to 127.0.0.1, so discovery scans loopback only. */
@RunWith(RobolectricTestRunner.class)
public class EpsonGenericPrinterDiscoveryTest {

    /**
     * JUnit makes a new test instance for each test, so every test gets its own host and plugin
     * instances.
     */
    private final PluginHostExample host = new PluginHostExample();

    @Before
    public void setUp() throws Exception {
        host.start();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * Returns without waiting, so a test can act on the NSD shadow while discovery is still
     * running.
     */
    private PluginCall dispatch(String method) throws Exception {
        return host.dispatch("EpsonGenericPrinter", method, "{}");
    }

    /**
     * Waits at most 30 seconds. If the call was rejected or never settled, getResult() is null and
     * the next call throws instead of returning an empty list.
     */
    private JSONArray awaitPrinters(PluginCall discovery) throws Exception {
        host.await(discovery, 30);
        return discovery.getResult().getJSONArray("printers");
    }

    @Test
    public void discoverPrintersScansThePortAndAsksEachPrinterForItsMac() throws Exception {
        // The second fake printer reports its MAC with dashes in lower case, to show how the
        // plugin reformats it.
        try (NetworkPrinter first = new NetworkPrinter("127.0.0.1", 9100, "00:11:22:33:44:55");
             NetworkPrinter second = new NetworkPrinter("127.0.0.2", 9100, "66-77-88-99-aa-bb")) {
            JSONArray printers = awaitPrinters(dispatch("discoverPrinters"));
            // Keyed by IP address, so the order in which printers are found does not matter.
            Map<String, String> macs = new HashMap<>();
            for (int i = 0; i < printers.length(); i++) {
                JSONObject printer = printers.getJSONObject(i);
                assertEquals(9100, printer.getInt("port"));
                macs.put(printer.getString("ipAddress"), printer.getString("macAddress"));
            }
            // Map equality needs exactly these two entries, so any extra printer fails the test.
            // The dashed "66-77-88-99-aa-bb" must come back as "66:77:88:99:AA:BB".
            assertEquals(Map.of("127.0.0.1", "00:11:22:33:44:55", "127.0.0.2", "66:77:88:99:AA:BB"), macs);
        }
    }

    @Test
    public void discoverPrintersTakesNameIdAndMacFromAResolvedService() throws Exception {
        PluginCall discovery = dispatch("discoverPrinters");
        NsdManager nsd = (NsdManager) host.activity.getSystemService(Context.NSD_SERVICE);
        // Polls up to 500 times 10 ms, about 5 seconds, for a registered listener. Without it, the
        // get(0) below would hit a null list.
        for (int i = 0; i < 500 && shadowOf(nsd).getDiscoveryListeners("_printer._tcp.") == null; i++) {
            Thread.sleep(10); // the plugin thread is starting NSD discovery
        }
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName("TM-T20III (A1B2C3)");
        service.setServiceType("_printer._tcp.");
        // Only the name and type are set at this point. The plugin then asks NSD to resolve the
        // service, which registers the resolve listener used below.
        shadowOf(nsd).getDiscoveryListeners("_printer._tcp.").get(0).onServiceFound(service);
        // Host, port and the "mac" attribute are set after onServiceFound, so they reach the
        // plugin only through resolution.
        service.setHost(InetAddress.getByName("127.0.0.9"));
        service.setPort(515);
        service.setAttribute("mac", "0A1B2C3D4E5F");
        shadowOf(nsd).getResolveListeners(service).get(0).onServiceResolved(service);

        JSONArray printers = awaitPrinters(discovery);
        assertEquals(1, printers.length());
        // "TM-T20III (A1B2C3)" splits into name "TM-T20III" and serviceId "A1B2C3". The port is
        // 9100 even though the service resolved with 515, and the MAC attribute passes through
        // unchanged. Comparing the whole string also fixes the key order.
        assertEquals("{\"ipAddress\":\"127.0.0.9\",\"port\":9100,\"name\":\"TM-T20III\",\"serviceId\":\"A1B2C3\","
                + "\"macAddress\":\"0A1B2C3D4E5F\"}", printers.getJSONObject(0).toString());
    }

    @Test
    public void stopDiscoveryLetsANewDiscoveryStart() throws Exception {
        PluginCall first = dispatch("discoverPrinters");
        // Stopping resolves the stop call itself. The pending first discovery is rejected, which
        // is checked only at the end, after the second has finished.
        assertNotNull(host.call("EpsonGenericPrinter", "stopDiscovery", "{}").getResult());
        PluginCall second = dispatch("discoverPrinters");
        assertNull(second.getErrorMessage());
        // No fake printer listens in this test, so the scan resolves with an empty array.
        assertEquals(0, awaitPrinters(second).length());
        assertEquals("Discovery stopped.", first.getErrorMessage());
    }

    @Test
    public void discoverPrintersWhileOneRunsRejects() throws Exception {
        PluginCall first = dispatch("discoverPrinters");
        // This runs on the plugin thread after the first method has returned with its call still
        // pending, so it is rejected at once.
        assertEquals("Discovery already in progress.", host.call("EpsonGenericPrinter", "discoverPrinters", "{}").getErrorMessage());
        // Lets the first discovery settle before tearDown stops the plugins.
        awaitPrinters(first);
    }
}
