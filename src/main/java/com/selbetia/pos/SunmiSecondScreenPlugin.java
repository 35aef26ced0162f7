/*
 * Lets the web layer find a customer-facing secondary display and show a full-screen WebView
 * presentation on it. The web layer can push HTML or formatted text to that screen and adjust its
 * window, and can also open and query a cash drawer through a printer SDK reached by reflection.
 * Detection scans DisplayManager for a display carrying the secure, protected-buffers and
 * presentation flags together. initialize stores that display and creates the presentation; later
 * calls act on what it stored, and destroy resets it. Every presentation operation is marshalled
 * to the main thread through runOnUiThread. No method rejects its call: failures are reported
 * through fields of the resolved result object.
 */
package com.selbetia.pos;

import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The JavaScript side reaches these methods through this registered plugin name, so renaming it
 * breaks that lookup.
 */
@CapacitorPlugin(name = "SunmiSecondScreen")
public class SunmiSecondScreenPlugin extends Plugin {

    /**
     * Also used by the inner presentation class for its own log lines.
     */
    private static final String TAG = "SunmiSecondScreen";
    
    /**
     * Set true together with isConnected once initialize has shown the presentation; destroy
     * clears both.
     */
    private boolean isInitialized = false;
    /**
     * Gate for displayHtml and displayText: they answer "Second screen not connected" until
     * initialize succeeds, and again after destroy.
     */
    private boolean isConnected = false;
    /**
     * Display chosen by the last successful initialize; getMetrics reads it and falls back to
     * fixed defaults while it is null.
     */
    private Display secondDisplay = null;
    /**
     * The single presentation the methods act on; each initialize replaces it and destroy sets it
     * to null. It is created, shown and dismissed only on the main thread.
     */
    private CustomerDisplayPresentation customerPresentation = null;
    /**
     * Fetched once in load; both detection paths check it for null and then report no display
     * instead of failing.
     */
    private DisplayManager displayManager = null;

    @Override
    public void load() {
        Log.d(TAG, "\ud83d\udcfa \ud83d\udc1b DEBUG: SunmiSecondScreenPlugin.load() called");
        Log.d(TAG, "\ud83d\udcfa \ud83d\udc1b DEBUG: Plugin class: " + this.getClass().getName());
        Log.d(TAG, "\ud83d\udcfa \ud83d\udc1b DEBUG: Context: " + getContext());
        
        // Initialize DisplayManager
        displayManager = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager != null) {
            Log.d(TAG, "\ud83d\udcfa \u2705 DisplayManager initialized successfully");
        } else {
            Log.e(TAG, "\ud83d\udcfa \u274c Failed to initialize DisplayManager");
        }
        
        Log.d(TAG, "\ud83d\udcfa \u2705 SunmiSecondScreenPlugin loaded successfully");
    }

    /**
     * List all displays and mark the ones that look like the Sunmi customer display
     * (SECURE + PROTECTED_BUFFERS + PRESENTATION flags all set)
     */
    @PluginMethod
    public void getPresentationDisplays(PluginCall call) {
        Log.d(TAG, "\ud83d\udcfa Getting presentation displays using Sunmi-specific detection method");
        
        JSObject result = new JSObject();
        
        try {
            // Without a DisplayManager the call still resolves, with an empty displays list rather
            // than an error.
            if (displayManager == null) {
                Log.e(TAG, "\ud83d\udcfa DisplayManager not available");
                result.put("displays", new JSArray());
                call.resolve(result);
                return;
            }
            
            // Check every display; the customer display is recognized by its flags
            Display[] allDisplays = displayManager.getDisplays();
            Log.d(TAG, "\ud83d\udcfa Found " + allDisplays.length + " total displays, checking for Sunmi customer display...");
            
            JSArray displaysArray = new JSArray();
            for (int i = 0; i < allDisplays.length; i++) {
                Display display = allDisplays[i];
                
                // Log display flags for debugging
                int flags = display.getFlags();
                Log.d(TAG, "\ud83d\udcfa Display " + i + ": " + display.getName() + " (ID: " + display.getDisplayId() + ", flags: " + flags + ")");
                
                // Check for the specific flags that indicate Sunmi customer display
                boolean hasSecureFlag = (flags & Display.FLAG_SECURE) != 0;
                boolean hasProtectedBuffersFlag = (flags & Display.FLAG_SUPPORTS_PROTECTED_BUFFERS) != 0;
                boolean hasPresentationFlag = (flags & Display.FLAG_PRESENTATION) != 0;
                
                Log.d(TAG, "\ud83d\udcfa   - FLAG_SECURE: " + hasSecureFlag);
                Log.d(TAG, "\ud83d\udcfa   - FLAG_SUPPORTS_PROTECTED_BUFFERS: " + hasProtectedBuffersFlag);
                Log.d(TAG, "\ud83d\udcfa   - FLAG_PRESENTATION: " + hasPresentationFlag);
                
                JSObject displayObj = new JSObject();
                displayObj.put("displayId", display.getDisplayId());
                displayObj.put("name", display.getName());
                displayObj.put("flags", flags);
                displayObj.put("isValid", display.isValid());
                displayObj.put("hasSecureFlag", hasSecureFlag);
                displayObj.put("hasProtectedBuffersFlag", hasProtectedBuffersFlag);
                displayObj.put("hasPresentationFlag", hasPresentationFlag);
                
                // Determine if this is a Sunmi customer display based on flags
                boolean isSunmiCustomerDisplay = hasSecureFlag && hasProtectedBuffersFlag && hasPresentationFlag;
                // supportsPresentation carries the three-flag result, not the presentation bit
                // alone, which is reported separately as hasPresentationFlag.
                displayObj.put("supportsPresentation", isSunmiCustomerDisplay);
                
                if (isSunmiCustomerDisplay) {
                    Log.d(TAG, "\ud83d\udcfa \u2705 FOUND Sunmi customer display: " + display.getName() + " (ID: " + display.getDisplayId() + ")");
                } else {
                    Log.d(TAG, "\ud83d\udcfa \u274c Not Sunmi customer display: " + display.getName() + " (missing required flags)");
                }
                
                displaysArray.put(displayObj);
            }
            
            result.put("displays", displaysArray);
            Log.d(TAG, "\ud83d\udcfa Returning " + allDisplays.length + " displays with Sunmi detection results");
            
        } catch (Exception e) {
            Log.e(TAG, "\ud83d\udcfa Error getting displays with Sunmi detection", e);
            result.put("displays", new JSArray());
        }
        
        call.resolve(result);
    }

    /**
     * Get the best available presentation display using Sunmi-specific detection
     * This looks for displays with FLAG_PRESENTATION + FLAG_SECURE + FLAG_SUPPORTS_PROTECTED_BUFFERS
     */
    private Display getBestPresentationDisplay() {
        // Returns null rather than throwing when there is no DisplayManager; every caller treats
        // null as no customer display.
        if (displayManager == null) {
            Log.e(TAG, "\ud83d\udcfa DisplayManager not available");
            return null;
        }
        
        // Use getDisplays() to get all displays including the customer display
        Display[] allDisplays = displayManager.getDisplays();
        
        Log.d(TAG, "\ud83d\udcfa Searching for Sunmi customer display among " + allDisplays.length + " total displays");
        
        // Look for the customer display with specific Sunmi flags
        for (int i = 0; i < allDisplays.length; i++) {
            Display display = allDisplays[i];
            int flags = display.getFlags();
            
            Log.d(TAG, "\ud83d\udcfa Checking display " + i + ": " + display.getName() + " (ID: " + display.getDisplayId() + ", flags: " + flags + ")");
            
            // Check for the specific flags that indicate Sunmi customer display
            boolean hasSecureFlag = (flags & Display.FLAG_SECURE) != 0;
            boolean hasProtectedBuffersFlag = (flags & Display.FLAG_SUPPORTS_PROTECTED_BUFFERS) != 0;
            boolean hasPresentationFlag = (flags & Display.FLAG_PRESENTATION) != 0;
            
            if (hasSecureFlag && hasProtectedBuffersFlag && hasPresentationFlag) {
                Log.d(TAG, "\ud83d\udcfa \u2705 FOUND Sunmi customer display: " + display.getName() + " (ID: " + display.getDisplayId() + ")");
                Log.d(TAG, "\ud83d\udcfa   - Has all required flags: SECURE + PROTECTED_BUFFERS + PRESENTATION");
                return display;
            } else {
                Log.d(TAG, "\ud83d\udcfa \u274c Not Sunmi customer display: " + display.getName());
                Log.d(TAG, "\ud83d\udcfa   - FLAG_SECURE: " + hasSecureFlag + ", FLAG_SUPPORTS_PROTECTED_BUFFERS: " + hasProtectedBuffersFlag + ", FLAG_PRESENTATION: " + hasPresentationFlag);
            }
        }
        
        // Reached both when there are no displays at all and when none carries all three flags.
        Log.d(TAG, "\ud83d\udcfa No presentation displays found");
        return null;
    }
    
    /**
     * Same as getBestPresentationDisplay()
     */
    private Display getPresentationDisplays() {
        // Delegates unchanged, so isCustomerDisplaySupported and isAvailable give the same answer
        // for the same display state.
        return getBestPresentationDisplay();
    }
    
    /**
     * Plugin methods run on the bridge's plugin thread, but the presentation and its WebView belong
     * to the UI thread. Runs the step there, waits for it and rethrows what it threw.
     */
    private void runOnUiThread(Runnable step) throws Exception {
        // Already on the main thread: run inline, because posting and then blocking on get() here
        // would wait for a task that can only run after this thread returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            step.run();
            return;
        }
        // A FutureTask with a null result turns the Runnable into something get() can wait on, and
        // it captures any exception the step throws.
        FutureTask<Void> task = new FutureTask<>(step, null);
        new Handler(Looper.getMainLooper()).post(task);
        try {
            // Blocks the plugin thread until the main thread has run the step, so the caller's
            // next line sees its effects; for example, customerPresentation is assigned before
            // show() is posted.
            task.get();
        } catch (ExecutionException e) {
            // The step's own exception is unwrapped so callers log and report its message; an
            // Error stays wrapped in the ExecutionException.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
    
    @PluginMethod
    public void isAvailable(PluginCall call) {
        Log.d(TAG, "\ud83d\udcfa Checking if second screen is available");
        
        JSObject result = new JSObject();
        
        try {
            // Availability is only a fresh scan; it neither needs nor changes the initialized
            // state.
            Display display = getBestPresentationDisplay();
            boolean available = display != null;
            result.put("available", available);
            Log.d(TAG, "\ud83d\udcfa Second screen available: " + available);
        } catch (Exception e) {
            Log.e(TAG, "\ud83d\udcfa Error checking device availability", e);
            result.put("available", false);
        }
        
        call.resolve(result);
    }
    
    @PluginMethod
    public void initialize(PluginCall call) {
        Log.d(TAG, "\ud83d\udcfa Initializing second screen");
        
        JSObject result = new JSObject();
        
        try {
            // secondDisplay is overwritten before the null check. A failed scan therefore leaves
            // it null, so getMetrics returns its defaults, while any earlier presentation and
            // isConnected stay as they were.
            this.secondDisplay = getBestPresentationDisplay();
            
            if (this.secondDisplay == null) {
                result.put("success", false);
                result.put("message", "No presentation display found");
                call.resolve(result);
                return;
            }
            
            // A repeated initialize replaces the presentation, so the one shown so far is dismissed
            if (this.customerPresentation != null && this.customerPresentation.isShowing()) {
                runOnUiThread(() -> this.customerPresentation.dismiss());
            }
            
            // Create and show the presentation
            runOnUiThread(() -> this.customerPresentation = new CustomerDisplayPresentation(getContext(), this.secondDisplay));
            // The first show() runs onCreate, which builds the WebView; before that, displayHtml
            // and displayText would find webView null and do nothing.
            runOnUiThread(() -> this.customerPresentation.show());
            
            // The flags are set only after show() returns normally; an exception from any earlier
            // step jumps to the catch and leaves them unchanged.
            this.isInitialized = true;
            this.isConnected = true;
            
            result.put("success", true);
            result.put("message", "Second screen initialized successfully");
            Log.d(TAG, "\ud83d\udcfa Second screen initialized and presentation shown");
        } catch (Exception e) {
            Log.e(TAG, "\ud83d\udcfa Failed to initialize second screen", e);
            result.put("success", false);
            // If the exception carries no message, the text ends in "null".
            result.put("message", "Initialization failed: " + e.getMessage());
        }
        
        call.resolve(result);
    }
    
    @PluginMethod
    public void displayHtml(PluginCall call) {
        String html = call.getString("html");
        // Logs at most the first 100 characters, always followed by "..."; for example, a
        // 30-character page logs all 30 plus the dots.
        Log.d(TAG, "\ud83d\udcfa Displaying HTML content: " + (html != null ? html.substring(0, Math.min(100, html.length())) + "..." : "null"));
        
        JSObject result = new JSObject();
        
        // Both checks are needed: isConnected is set only by a successful initialize, and destroy
        // sets customerPresentation back to null.
        if (this.isConnected && this.customerPresentation != null) {
            try {
                // Use the CustomerDisplayPresentation to display the content
                runOnUiThread(() -> this.customerPresentation.displayHtml(html));
                result.put("success", true);
                result.put("message", "HTML displayed successfully");
            } catch (Exception e) {
                Log.e(TAG, "\ud83d\udcfa Failed to display HTML", e);
                result.put("success", false);
                result.put("message", "Display failed: " + e.getMessage());
            }
        } else {
            result.put("success", false);
            result.put("message", "Second screen not connected");
        }
        
        call.resolve(result);
    }
    
    @PluginMethod
    public void displayText(PluginCall call) {
        String text = call.getString("text");
        // Defaults apply when a key is absent: 24 px and center alignment.
        int fontSize = call.getInt("fontSize", 24);
        String alignment = call.getString("alignment", "center");
        
        Log.d(TAG, "\ud83d\udcfa Displaying text: " + text + " (fontSize: " + fontSize + ", alignment: " + alignment + ")");
        
        JSObject result = new JSObject();
        
        if (this.isConnected && this.customerPresentation != null) {
            try {
                // Use the CustomerDisplayPresentation to display the text
                runOnUiThread(() -> this.customerPresentation.displayText(text, fontSize, alignment));
                result.put("success", true);
                result.put("message", "Text displayed successfully");
            } catch (Exception e) {
                Log.e(TAG, "\ud83d\udcfa Failed to display text", e);
                result.put("success", false);
                result.put("message", "Display failed: " + e.getMessage());
            }
        } else {
            result.put("success", false);
            result.put("message", "Second screen not connected");
        }
        
        call.resolve(result);
    }
    
    @PluginMethod
    public void hide(PluginCall call) {
        Log.d(TAG, "\ud83d\udcfa Hiding second screen content");
        
        JSObject result = new JSObject();
        
        try {
            // Hiding does not dismiss the window; it loads an empty black page. show() afterwards
            // still finds the presentation showing and changes nothing, so content must be sent
            // again.
            if (this.customerPresentation != null) {
                runOnUiThread(() -> this.customerPresentation.clear());
            }
            // Reports success even with no presentation, so hide before initialize is a no-op
            // rather than an error.
            result.put("success", true);
        } catch (Exception e) {
            Log.e(TAG, "\ud83d\udcfa Failed to hide second screen", e);
            result.put("success", false);
        }
        
        call.resolve(result);
    }
    
    @PluginMethod
    public void show(PluginCall call) {
        Log.d(TAG, "\ud83d\udcfa Showing second screen content");
        
        JSObject result = new JSObject();
        
        try {
            // Only re-shows a presentation that is no longer showing; it does not bring back
            // content that hide cleared.
            if (this.customerPresentation != null && !this.customerPresentation.isShowing()) {
                runOnUiThread(() -> this.customerPresentation.show());
            }
            result.put("success", true);
        } catch (Exception e) {
            Log.e(TAG, "\ud83d\udcfa Failed to show second screen", e);
            result.put("success", false);
        }
        
        call.resolve(result);
    }
    
    @PluginMethod
    public void getMetrics(PluginCall call) {
        Log.d(TAG, "\ud83d\udcfa Getting second screen metrics");
        
        JSObject result = new JSObject();
        
        try {
            if (this.secondDisplay != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                this.secondDisplay.getMetrics(metrics);
                
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                int density = metrics.densityDpi;
                
                // Calculate aspect ratio
                boolean isLandscape = width > height;
                String aspectRatio = isLandscape ? width + ":" + height : height + ":" + width;
                
                result.put("width", width);
                result.put("height", height);
                result.put("density", density);
                result.put("aspectRatio", aspectRatio);
                result.put("isLandscape", isLandscape);
                
                Log.d(TAG, "\ud83d\udcfa Second screen metrics: " + width + "x" + height + " @ " + density + "dpi");
            } else {
                // Default values when no display is available
                result.put("width", 800);
                result.put("height", 600);
                result.put("density", 160);
                result.put("aspectRatio", "4:3");
                result.put("isLandscape", true);
            }
        } catch (Exception e) {
            Log.e(TAG, "\ud83d\udcfa Failed to get metrics", e);
            // Return default values on error
            result.put("width", 800);
            result.put("height", 600);
            result.put("density", 160);
            result.put("aspectRatio", "4:3");
            result.put("isLandscape", true);
        }
        
        call.resolve(result);
    }
    
    @PluginMethod
    public void isCustomerDisplaySupported(PluginCall call) {
        Log.d(TAG, "\ud83d\udcfa Checking customer display support");
        
        JSObject result = new JSObject();
        
        try {
            // Goes through the same three-flag scan as isAvailable.
            Display display = getPresentationDisplays();
            boolean supported = display != null;
            result.put("supported", supported);
            Log.d(TAG, "\ud83d\udcfa Customer display supported: " + supported);
        } catch (Exception e) {
            Log.e(TAG, "\ud83d\udcfa Error checking customer display support", e);
            result.put("supported", false);
        }
        
        call.resolve(result);
    }
    
    @PluginMethod
    public void destroy(PluginCall call) {
        Log.d(TAG, "\ud83d\udcfa Destroying second screen connection");
        
        JSObject result = new JSObject();
        
        try {
            // Dismissal runs on the main thread. The field is nulled on the plugin thread only
            // after runOnUiThread returns, so the dismiss lambda never reads null.
            if (this.customerPresentation != null) {
                if (this.customerPresentation.isShowing()) {
                    runOnUiThread(() -> this.customerPresentation.dismiss());
                }
                this.customerPresentation = null;
            }
            
            // Full reset: after destroy, the display calls report not connected until initialize
            // runs again, and getMetrics returns its defaults.
            this.secondDisplay = null;
            this.isInitialized = false;
            this.isConnected = false;
            
            result.put("success", true);
            Log.d(TAG, "\ud83d\udcfa Second screen connection destroyed");
        } catch (Exception e) {
            Log.e(TAG, "\ud83d\udcfa Failed to destroy connection", e);
            result.put("success", false);
        }
        
        call.resolve(result);
    }
    
    @PluginMethod
    public void setBrightness(PluginCall call) {
        // Brightness is taken on a 0 to 255 scale with default 128. It is divided by 255 below, so
        // 128 becomes about 0.502 and 255 becomes 1.0.
        int brightness = call.getInt("brightness", 128);
        Log.d(TAG, "\ud83d\udcfa Setting brightness to: " + brightness);
        
        JSObject result = new JSObject();
        
        try {
            // Nothing changes when no presentation is showing, yet the call still reports success.
            if (this.customerPresentation != null && this.customerPresentation.isShowing()) {
                android.view.WindowManager.LayoutParams params = this.customerPresentation.getWindow().getAttributes();
                // Changing the copy of the attributes has no effect until setAttributes is called,
                // and that call runs on the main thread.
                params.screenBrightness = brightness / 255.0f;
                runOnUiThread(() -> this.customerPresentation.getWindow().setAttributes(params));
                Log.d(TAG, "\ud83d\udcfa Brightness set to " + brightness);
            }
            result.put("success", true);
        } catch (Exception e) {
            Log.e(TAG, "\ud83d\udcfa Failed to set brightness", e);
            result.put("success", false);
        }
        
        call.resolve(result);
    }
    
    @PluginMethod
    public void setKeepAwake(PluginCall call) {
        boolean keepAwake = call.getBoolean("keepAwake", false);
        Log.d(TAG, "\ud83d\udcfa Setting keep awake: " + keepAwake);
        
        JSObject result = new JSObject();
        
        try {
            if (this.customerPresentation != null && this.customerPresentation.isShowing()) {
                android.view.WindowManager.LayoutParams params = this.customerPresentation.getWindow().getAttributes();
                if (keepAwake) {
                    // Sets or clears only the FLAG_KEEP_SCREEN_ON bit, leaving the window's other
                    // flags as they were.
                    params.flags |= android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                } else {
                    params.flags &= ~android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                }
                runOnUiThread(() -> this.customerPresentation.getWindow().setAttributes(params));
                Log.d(TAG, "\ud83d\udcfa Keep awake set to " + keepAwake);
            }
            result.put("success", true);
        } catch (Exception e) {
            Log.e(TAG, "\ud83d\udcfa Failed to set keep awake", e);
            result.put("success", false);
        }
        
        call.resolve(result);
    }
    
    @PluginMethod
    public void openCashDrawer(PluginCall call) {
        // withCallback defaults to true; in that mode the call is resolved from the SDK callback
        // instead of at the end of this method.
        boolean withCallback = call.getBoolean("withCallback", true);
        Log.d(TAG, "\ud83d\udcb0 Opening cash drawer (withCallback: " + withCallback + ")");
        
        JSObject result = new JSObject();
        
        try {
            // Use reflection to access Sunmi PrinterSdk
            Class<?> printerSdkClass = Class.forName("woyou.aidlservice.jiuiv5.PrinterSdk");
            // getInstance is static, hence the null receiver; cashDrawerApi is then called on the
            // instance it returns.
            Object printerSdkInstance = printerSdkClass.getMethod("getInstance").invoke(null);
            Object cashDrawerApi = printerSdkClass.getMethod("cashDrawerApi").invoke(printerSdkInstance);
            
            if (withCallback) {
                // Create callback as a dynamic proxy of the PrintResult interface
                Class<?> printResultClass = Class.forName("woyou.aidlservice.jiuiv5.PrintResult");
                
                // The callback interface is known only at run time, so a dynamic proxy stands in
                // for an implementation and every interface method is routed to invoke below.
                Object callback = Proxy.newProxyInstance(
                    printResultClass.getClassLoader(),
                    new Class[]{printResultClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            // Only onResult acts; calls to any other method do nothing and return
                            // null.
                            if ("onResult".equals(method.getName())) {
                                // Arguments are read as (int code, String message); code 0 counts
                                // as success and any other value as failure, each carrying the
                                // SDK's message.
                                int code = (Integer) args[0];
                                String message = (String) args[1];
                                
                                Log.d(TAG, "\ud83d\udcb0 Cash drawer callback: code=" + code + ", message=" + message);
                                
                                if (code == 0) {
                                    result.put("success", true);
                                    result.put("message", "Cash drawer opened successfully: " + message);
                                } else {
                                    result.put("success", false);
                                    result.put("message", "Cash drawer failed: " + message);
                                }
                                
                                // In callback mode this is where the call is resolved, on whatever
                                // thread the SDK uses for its callback.
                                call.resolve(result);
                            }
                            return null;
                        }
                    }
                );
                
                // Call open(callback) method
                cashDrawerApi.getClass().getMethod("open", printResultClass).invoke(cashDrawerApi, callback);
                Log.d(TAG, "\ud83d\udcb0 Cash drawer open command sent with callback");
                // The callback will resolve the call
                return;
                
            } else {
                // Call open(null) method
                Class<?> printResultClass = Class.forName("woyou.aidlservice.jiuiv5.PrintResult");
                // The same overload is invoked with a null callback; the cast to Object passes
                // null as the single argument rather than as a null varargs array.
                cashDrawerApi.getClass().getMethod("open", printResultClass).invoke(cashDrawerApi, (Object) null);
                
                Log.d(TAG, "\ud83d\udcb0 Cash drawer open command sent (no callback)");
                result.put("success", true);
                result.put("message", "Cash drawer open command sent successfully");
            }
            
        } catch (ClassNotFoundException e) {
            // ClassNotFoundException is caught before the general handler, so a device without the
            // SDK gets a specific message.
            Log.w(TAG, "\ud83d\udcb0 Sunmi PrinterSdk not available - device may not be supported");
            result.put("success", false);
            result.put("message", "Sunmi PrinterSdk not available on this device");
        } catch (Exception e) {
            // Reflection failures, for example a missing method or an exception thrown inside
            // open, land here with the exception's message.
            Log.e(TAG, "\ud83d\udcb0 Failed to open cash drawer via Sunmi SDK", e);
            result.put("success", false);
            result.put("message", "Failed to open cash drawer: " + e.getMessage());
        }
        
        call.resolve(result);
    }
    
    @PluginMethod
    public void getCashDrawerStatus(PluginCall call) {
        Log.d(TAG, "\ud83d\udcb0 Checking cash drawer status");
        
        JSObject result = new JSObject();
        
        try {
            // Use reflection to access Sunmi PrinterSdk
            Class<?> printerSdkClass = Class.forName("woyou.aidlservice.jiuiv5.PrinterSdk");
            Object printerSdkInstance = printerSdkClass.getMethod("getInstance").invoke(null);
            Object cashDrawerApi = printerSdkClass.getMethod("cashDrawerApi").invoke(printerSdkInstance);
            
            // Call isOpen() method
            Boolean isOpen = (Boolean) cashDrawerApi.getClass().getMethod("isOpen").invoke(cashDrawerApi);
            
            Log.d(TAG, "\ud83d\udcb0 Cash drawer status from Sunmi SDK: " + (isOpen ? "OPEN" : "CLOSED"));
            
            result.put("isOpen", isOpen);
            result.put("available", true);
            result.put("message", "Status retrieved successfully from Sunmi SDK");
            
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "\ud83d\udcb0 Sunmi PrinterSdk not available for status check");
            // All failure paths report isOpen false with available false, so callers should check
            // available before relying on isOpen.
            result.put("isOpen", false);
            result.put("available", false);
            result.put("message", "Sunmi PrinterSdk not available on this device");
        } catch (Exception e) {
            Log.e(TAG, "\ud83d\udcb0 Failed to check cash drawer status via Sunmi SDK", e);
            result.put("isOpen", false);
            result.put("available", false);
            result.put("message", "Failed to check status: " + e.getMessage());
        }
        
        call.resolve(result);
    }
    
    /**
     * WebView-based customer display presentation
     */
    private class CustomerDisplayPresentation extends Presentation {
        /**
         * Created in onCreate, so it stays null until the presentation is first shown; each
         * display method checks it and does nothing before then.
         */
        private WebView webView;
        /**
         * Full-screen holder whose background shows wherever the WebView draws nothing.
         */
        private LinearLayout container;
        
        public CustomerDisplayPresentation(Context context, Display display) {
            // The Display passed here decides which screen the presentation window appears on.
            super(context, display);
        }
        
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            // Create container
            container = new LinearLayout(getContext());
            container.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            ));
            // Black matches the pages that displayText and clear load, so no other colour shows
            // around or behind the content.
            container.setBackgroundColor(0xFF000000); // Black background
            container.setOrientation(LinearLayout.VERTICAL);
            
            // Create WebView
            webView = new WebView(getContext());
            webView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            ));
            
            // Configure WebView settings
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // Overview mode with a wide viewport lets a page that declares a viewport width be
            // scaled to fit the screen.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            // A plain WebViewClient keeps link navigation inside this WebView rather than handing
            // it to another app.
            webView.setWebViewClient(new WebViewClient());
            
            container.addView(webView);
            setContentView(container);
            
            Log.d(TAG, "\ud83d\udcfa CustomerDisplayPresentation created");
        }
        
        public void displayHtml(String html) {
            if (webView != null) {
                Log.d(TAG, "\ud83d\udcfa Loading HTML content into WebView");
                // A null base URL makes the page's base about:blank, so relative URLs in the
                // markup do not resolve against any server.
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        }
        
        public void displayText(String text, int fontSize, String alignment) {
            if (webView != null) {
                // Convert plain text to simple HTML for display
                String htmlContent = String.format(
                    "<html><body style='margin:0;padding:20px;background-color:black;color:white;" +
                    "font-family:Arial,sans-serif;display:flex;align-items:center;justify-content:center;" +
                    "height:100vh;text-align:%s;'>" +
                    "<div style='font-size:%dpx;'>%s</div>" +
                    "</body></html>",
                    alignment.toLowerCase().equals("left") ? "left" : alignment.toLowerCase().equals("right") ? "right" : "center",
                    fontSize,
                    text
                );
                webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
            }
        }
        
        public void clear() {
            if (webView != null) {
                // Clearing loads an empty black page rather than hiding the window, so the screen
                // goes black while the presentation keeps showing.
                webView.loadDataWithBaseURL(null, "<html><body style='margin:0;padding:0;background-color:black;'></body></html>", "text/html", "UTF-8", null);
            }
        }
    }
}
