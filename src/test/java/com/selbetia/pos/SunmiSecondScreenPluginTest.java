/*
 * Tests the SunmiSecondScreen plugin on a host that adds a 1024x600dp presentation-flagged display
 * next to the default one. Most of these tests need the call to resolve: even refusals come back
 * as resolved objects carrying success false or a message. The shown dialog comes from
 * ShadowDialog and the loaded page from host.customerDisplayPage. The cash drawer lives on the
 * PrinterSdk singleton, so setUp closes it before starting the host.
 */
package com.selbetia.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;
import android.view.WindowManager;

import com.getcapacitor.JSObject;

import example.PluginHostExample;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import woyou.aidlservice.jiuiv5.PrinterSdk;

@RunWith(RobolectricTestRunner.class)
public class SunmiSecondScreenPluginTest {

    private final PluginHostExample host = new PluginHostExample();

    @Before
    public void setUp() throws Exception {
        // The drawer's open state lives on the PrinterSdk singleton rather than in the host, so it
        // would otherwise carry over from an earlier test.
        PrinterSdk.getInstance().cashDrawerApi().close();
        host.start();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private JSObject call(String method, String options) throws Exception {
        // Returns only the resolved object. A rejected call yields null here, and the test's next
        // getter throws.
        return host.call("SunmiSecondScreen", method, options).getResult();
    }

    private JSObject call(String method) throws Exception {
        return call(method, "{}");
    }

    /**
     * Null when no dialog has been shown, as the failed initialize test relies on.
     */
    private Dialog presentation() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void getPresentationDisplaysMarksOnlyTheCustomerDisplay() throws Exception {
        // Two displays: the default one and the customer display the host added.
        JSONArray displays = call("getPresentationDisplays").getJSONArray("displays");
        assertEquals(2, displays.length());
        for (int i = 0; i < displays.length(); i++) {
            JSObject display = new JSObject(displays.getJSONObject(i).toString());
            // supportsPresentation must be true exactly for the customer display id, and false for
            // the default display.
            assertEquals(display.getInt("displayId") == host.customerDisplayId, display.getBoolean("supportsPresentation"));
        }
    }

    @Test
    public void isAvailableAndSupportedOnlyWithTheCustomerDisplay() throws Exception {
        assertTrue(call("isAvailable").getBoolean("available"));
        assertTrue(call("isCustomerDisplaySupported").getBoolean("supported"));
        // Both answers flip once the display is removed, so each call looks at the current display
        // list.
        ShadowDisplayManager.removeDisplay(host.customerDisplayId);
        assertFalse(call("isAvailable").getBoolean("available"));
        assertFalse(call("isCustomerDisplaySupported").getBoolean("supported"));
    }

    @Test
    public void initializeShowsThePresentationOnTheCustomerDisplay() throws Exception {
        assertTrue(call("initialize").getBoolean("success"));
        assertTrue(presentation().isShowing());
        // The presentation window must sit on the customer display, not the default one.
        assertEquals(host.customerDisplayId, presentation().getWindow().getWindowManager().getDefaultDisplay().getDisplayId());
        // The call ran on the plugin thread; the presentation's views still belong to the UI thread
        assertSame(Looper.getMainLooper(), presentation().getWindow().getDecorView().getHandler().getLooper());
    }

    @Test
    public void initializeAgainDismissesThePreviousPresentation() throws Exception {
        call("initialize");
        Dialog first = presentation();
        // A second initialize still resolves with success. The old dialog is dismissed, and
        // presentation() now returns the new one.
        assertTrue(call("initialize").getBoolean("success"));
        assertFalse(first.isShowing());
        assertTrue(presentation().isShowing());
    }

    @Test
    public void displayHtmlLoadsThePage() throws Exception {
        call("initialize");
        assertTrue(call("displayHtml", "{\"html\":\"<h1>Welcome</h1>\"}").getBoolean("success"));
        // The page equals the given HTML exactly, with nothing wrapped around it.
        assertEquals("<h1>Welcome</h1>", host.customerDisplayPage());
    }

    @Test
    public void displayTextCarriesTextFontSizeAndAlignment() throws Exception {
        call("initialize");
        // fontSize 48 becomes "font-size:48px;", and "RIGHT" comes out as lower-case
        // "text-align:right;".
        call("displayText", "{\"text\":\"Total 9.99\",\"fontSize\":48,\"alignment\":\"RIGHT\"}");
        String page = host.customerDisplayPage();
        assertTrue(page.contains("text-align:right;"));
        assertTrue(page.contains("<div style='font-size:48px;'>Total 9.99</div>"));
        // The unknown alignment "justify" falls back to center, and the missing fontSize falls
        // back to 24px.
        call("displayText", "{\"text\":\"Hi\",\"alignment\":\"justify\"}");
        assertTrue(host.customerDisplayPage().contains("text-align:center;"));
        assertTrue(host.customerDisplayPage().contains("font-size:24px;"));
    }

    @Test
    public void hideBlanksThePageAndShowKeepsThePresentation() throws Exception {
        call("initialize");
        call("displayHtml", "{\"html\":\"<h1>Welcome</h1>\"}");
        // Hide keeps the presentation but replaces its page with one that no longer holds the
        // earlier content.
        assertTrue(call("hide").getBoolean("success"));
        assertFalse(host.customerDisplayPage().contains("Welcome"));
        // The dialog is hidden directly, so the following show call has to make it visible again.
        presentation().hide();
        assertTrue(call("show").getBoolean("success"));
        assertTrue(presentation().isShowing());
    }

    @Test
    public void getMetricsGivesDefaultsThenTheDisplaysOwnSize() throws Exception {
        // Before initialize, fixed defaults come back: 800x600, density 160 and "4:3". After
        // initialize, the display's own 1024x600 is reported, and the ratio "1024:600" is not
        // reduced.
        assertEquals("{\"width\":800,\"height\":600,\"density\":160,\"aspectRatio\":\"4:3\",\"isLandscape\":true}",
                call("getMetrics").toString());
        call("initialize");
        assertEquals("{\"width\":1024,\"height\":600,\"density\":160,\"aspectRatio\":\"1024:600\",\"isLandscape\":true}",
                call("getMetrics").toString());
    }

    @Test
    public void setBrightnessScalesTheValueOver255() throws Exception {
        call("initialize");
        // 51 / 255 = 0.2 becomes the window's screenBrightness.
        assertTrue(call("setBrightness", "{\"brightness\":51}").getBoolean("success"));
        assertEquals(0.2f, presentation().getWindow().getAttributes().screenBrightness, 1e-6f);
    }

    @Test
    public void setKeepAwakeSetsThenClearsKeepScreenOn() throws Exception {
        call("initialize");
        call("setKeepAwake", "{\"keepAwake\":true}");
        // Only the FLAG_KEEP_SCREEN_ON bit is checked, so other window flags do not matter.
        assertTrue((presentation().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call("setKeepAwake", "{\"keepAwake\":false}");
        assertEquals(0, presentation().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void destroyDismissesThePresentationAndRefusesDisplayCalls() throws Exception {
        call("initialize");
        // Once destroyed, displayHtml resolves with success false rather than rejecting.
        assertTrue(call("destroy").getBoolean("success"));
        assertFalse(presentation().isShowing());
        assertFalse(call("displayHtml", "{\"html\":\"<p>x</p>\"}").getBoolean("success"));
    }

    @Test
    public void openCashDrawerWithAndWithoutCallbackOpensTheDrawer() throws Exception {
        JSObject withCallback = call("openCashDrawer");
        // With no options given, the callback path runs, and its callback text is appended to the
        // message.
        assertEquals("Cash drawer opened successfully: Cash drawer opened", withCallback.getString("message"));
        // Closing the drawer between the two calls shows that the no-callback call opened it
        // again.
        PrinterSdk.getInstance().cashDrawerApi().close();
        JSObject withoutCallback = call("openCashDrawer", "{\"withCallback\":false}");
        assertEquals("Cash drawer open command sent successfully", withoutCallback.getString("message"));
        assertTrue(PrinterSdk.getInstance().cashDrawerApi().isOpen());
    }

    @Test
    public void getCashDrawerStatusClosedThenOpen() throws Exception {
        JSObject closed = call("getCashDrawerStatus");
        // The drawer reads closed here because setUp closed it.
        assertTrue(closed.getBoolean("available"));
        assertFalse(closed.getBoolean("isOpen"));
        call("openCashDrawer");
        assertTrue(call("getCashDrawerStatus").getBoolean("isOpen"));
    }

    @Test
    public void initializeWithoutCustomerDisplayFails() throws Exception {
        ShadowDisplayManager.removeDisplay(host.customerDisplayId);
        // Without a presentation display, initialize resolves with this message and never shows a
        // dialog.
        assertEquals("No presentation display found", call("initialize").getString("message"));
        assertNull(presentation());
    }

    @Test
    public void displayCallsBeforeInitializeAreRefused() throws Exception {
        // Both display calls give the same refusal before initialize.
        assertEquals("Second screen not connected", call("displayHtml", "{\"html\":\"<p>x</p>\"}").getString("message"));
        assertEquals("Second screen not connected", call("displayText", "{\"text\":\"x\"}").getString("message"));
    }
}
