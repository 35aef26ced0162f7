/*
 * Tests the SunmiCashDrawer plugin against the com.sunmi.printerx.PrinterSdk singleton. setUp
 * installs a fresh Printer before the host starts, so drawer state does not carry over between
 * tests. The tests check that initializeCashDrawer runs only once, that openCashDrawer initializes
 * on demand, that disconnectCashDrawer forgets the printer, and that a null printer makes every
 * step fail.
 */
package com.selbetia.pos.sunmicashdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.sunmi.printerx.PrinterSdk;

import example.PluginHostExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SunmiCashDrawerPluginTest {

    private final PluginHostExample host = new PluginHostExample();

    @Before
    public void setUp() throws Exception {
        // A new Printer each time keeps any drawer opened by an earlier test from carrying over.
        PrinterSdk.getInstance().setPrinter(new PrinterSdk.Printer());
        host.start();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private JSObject call(String method) throws Exception {
        // Returns only the resolved object, so a rejected call makes the test's next getter throw.
        return host.call("SunmiCashDrawer", method, "{}").getResult();
    }

    @Test
    public void detectSunmiHardwareFindsTheDefaultPrinter() throws Exception {
        JSObject result = call("detectSunmiHardware");
        assertTrue(result.getBoolean("isDetected"));
        assertEquals("sunmi", result.getString("deviceType"));
    }

    @Test
    public void initializeCashDrawerOnceThenReportsItIsAlreadyDone() throws Exception {
        assertTrue(call("initializeCashDrawer").getBoolean("success"));
        // Only the message is checked on the repeat call, not its success flag.
        assertEquals("Cash drawer already initialized", call("initializeCashDrawer").getString("message"));
    }

    @Test
    public void openCashDrawerAfterInitializeOpensTheDrawer() throws Exception {
        PrinterSdk.Printer printer = new PrinterSdk.Printer();
        // The reference is kept so the drawer state can be read straight from the printer.
        PrinterSdk.getInstance().setPrinter(printer);
        call("initializeCashDrawer");
        assertTrue(call("openCashDrawer").getBoolean("success"));
        assertTrue(printer.cashDrawerApi().isOpen());
    }

    @Test
    public void openCashDrawerInitializesOnDemand() throws Exception {
        // No initialize comes first. Opening initializes on its own, and the status then reports
        // the drawer as connected.
        assertTrue(call("openCashDrawer").getBoolean("success"));
        JSObject status = call("getCashDrawerStatus");
        assertTrue(status.getBoolean("isConnected"));
        assertTrue(status.getBoolean("isOpen"));
    }

    @Test
    public void getCashDrawerStatusBeforeAndAfterOpening() throws Exception {
        JSObject before = call("getCashDrawerStatus");
        assertFalse(before.getBoolean("isConnected"));
        // Before initialize, the status holds no isOpen key at all, rather than false.
        assertFalse(before.has("isOpen"));
        call("initializeCashDrawer");
        assertFalse(call("getCashDrawerStatus").getBoolean("isOpen"));
        call("openCashDrawer");
        assertTrue(call("getCashDrawerStatus").getBoolean("isOpen"));
    }

    @Test
    public void disconnectCashDrawerForgetsThePrinter() throws Exception {
        call("initializeCashDrawer");
        assertTrue(call("disconnectCashDrawer").getBoolean("success"));
        JSObject status = call("getCashDrawerStatus");
        assertFalse(status.getBoolean("isConnected"));
        // After disconnect, the status reports neither connected nor available.
        assertFalse(status.getBoolean("isAvailable"));
    }

    @Test
    public void withoutAPrinterNothingIsDetectedOrOpened() throws Exception {
        // With a null printer, detection, initialize and open all fail. Open reports that its
        // auto-initialization failed.
        PrinterSdk.getInstance().setPrinter(null);
        assertFalse(call("detectSunmiHardware").getBoolean("isDetected"));
        assertFalse(call("initializeCashDrawer").getBoolean("success"));
        JSObject open = call("openCashDrawer");
        assertFalse(open.getBoolean("success"));
        assertEquals("Cash drawer not initialized and auto-initialization failed", open.getString("message"));
    }
}
