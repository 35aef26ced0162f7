/*
 * Lets a Capacitor web layer find a Sunmi printer, open its cash drawer and read the drawer's
 * state through the SunmiPrinterX SDK. Two fields, selectedPrinter and isInitialized, carry the
 * printer between calls: the SDK's onDefPrinter callback sets them during initialisation or
 * on-demand initialisation, opening and status checks read them, and disconnecting or destroying
 * the plugin clears them. Outcomes are reported by resolving the call with a success flag or
 * status fields and a message; the calls are never rejected. Calling initializeCashDrawer first is
 * optional, because openCashDrawer fetches the default printer itself when the state is missing.
 */
package com.selbetia.pos.sunmicashdrawer;

import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.SdkException;

import java.util.List;

/**
 * Sunmi Cash Drawer Plugin using the SunmiPrinterX SDK.
 * 
 * This plugin provides cash drawer integration for Sunmi devices using the 
 * SunmiPrinterX SDK.
 */
@CapacitorPlugin(name = "SunmiCashDrawer")
public class SunmiCashDrawerPlugin extends Plugin {

    /**
     * Prefix for every log line, so one logcat filter shows all plugin output.
     */
    private static final String TAG = "SunmiCashDrawer";
    
    /**
     * Default printer handed over by the SDK; null until an onDefPrinter callback supplies one,
     * and reset to null by disconnectCashDrawer.
     */
    private PrinterSdk.Printer selectedPrinter;
    /**
     * Set together with selectedPrinter in the callbacks and cleared together in disconnect, but
     * every guard checks both so that either one being unset counts as not ready.
     */
    private boolean isInitialized = false;
    
    @Override
    public void load() {
        super.load();
        Log.d(TAG, "💰 SunmiCashDrawerPlugin loaded with SunmiPrinterX SDK");
    }
    
    /**
     * Reports whether a default Sunmi printer exists, along with Build manufacturer, model and
     * brand. The call is resolved only inside onDefPrinter or in the catch blocks, so the answer
     * depends on the SDK delivering that callback.
     */
    @PluginMethod
    public void detectSunmiHardware(PluginCall call) {
        Log.d(TAG, "💰 detectSunmiHardware() called - checking for SunmiPrinterX SDK compatibility");
        
        try {
            // Store device info for callback
            final String manufacturer = Build.MANUFACTURER;
            // Captured as final locals because the anonymous listener below reads them after
            // getPrinter returns.
            final String model = Build.MODEL;
            final String brand = Build.BRAND;
            
            Log.d(TAG, "💰 Device info - Manufacturer: " + manufacturer + ", Model: " + model + ", Brand: " + brand);
            
            // Use SunmiPrinterX SDK to check hardware availability
            PrinterSdk.getInstance().getPrinter(getContext(), new PrinterSdk.PrinterListen() {
                @Override
                public void onDefPrinter(PrinterSdk.Printer printer) {
                    Log.d(TAG, "💰 ✅ Default Sunmi printer detected: " + (printer != null ? "Available" : "Null"));
                    
                    JSObject result = new JSObject();
                    // isDetected, serviceConnected and serviceObject all reflect printer != null.
                    // For example, a null printer gives all three false, deviceType "unknown" and
                    // the "No default" message.
                    result.put("isDetected", printer != null);
                    result.put("deviceType", printer != null ? "sunmi" : "unknown");
                    result.put("manufacturer", manufacturer);
                    result.put("model", model);
                    result.put("brand", brand);
                    result.put("serviceConnected", printer != null);
                    result.put("serviceObject", printer != null);
                    result.put("message", printer != null ? 
                        "Sunmi hardware detected via SunmiPrinterX SDK" : 
                        "No default Sunmi printer found");
                    
                    // Detection leaves selectedPrinter and isInitialized unchanged, so a later
                    // open still has to initialise.
                    call.resolve(result);
                }
                
                @Override
                public void onPrinters(List<PrinterSdk.Printer> printers) {
                    // Only logs the printer list; this callback never resolves the call, so a list
                    // alone does not answer detection.
                    Log.d(TAG, "💰 Available printers count: " + (printers != null ? printers.size() : 0));
                    
                    // Check if any Sunmi printers are available
                    if (printers != null && !printers.isEmpty()) {
                        Log.d(TAG, "💰 Found " + printers.size() + " Sunmi printer(s)");
                        
                        // Log printer info for debugging
                        for (int i = 0; i < printers.size(); i++) {
                            PrinterSdk.Printer printer = printers.get(i);
                            Log.d(TAG, "💰 Printer " + i + ": " + printer);
                        }
                    }
                }
            });
            
        } catch (SdkException e) {
            // An SDK failure still resolves with device fields and every flag false, so the web
            // side can use the same result shape.
            Log.e(TAG, "💰 SdkException during hardware detection", e);
            JSObject fallbackResult = new JSObject();
            fallbackResult.put("isDetected", false);
            fallbackResult.put("deviceType", "unknown");
            fallbackResult.put("manufacturer", Build.MANUFACTURER);
            fallbackResult.put("model", Build.MODEL);
            fallbackResult.put("brand", Build.BRAND);
            fallbackResult.put("serviceConnected", false);
            fallbackResult.put("serviceObject", false);
            fallbackResult.put("message", "SunmiPrinterX SDK error: " + e.getMessage());
            call.resolve(fallbackResult);
        } catch (Exception e) {
            // Unlike the SdkException branch, this result leaves out manufacturer, model, brand
            // and the service flags, so callers must handle those keys being absent.
            Log.e(TAG, "💰 Unexpected error during hardware detection", e);
            JSObject fallbackResult = new JSObject();
            fallbackResult.put("isDetected", false);
            fallbackResult.put("deviceType", "unknown");
            fallbackResult.put("message", "Detection failed: " + e.getMessage());
            call.resolve(fallbackResult);
        }
    }
    
    /**
     * Stores the default printer for later opens and status checks; repeat calls return at once
     * without asking the SDK again.
     */
    @PluginMethod
    public void initializeCashDrawer(PluginCall call) {
        Log.d(TAG, "💰 initializeCashDrawer() called");
        
        try {
            // Both must hold; after disconnectCashDrawer both are reset, so the next call fetches
            // the printer again.
            if (isInitialized && selectedPrinter != null) {
                Log.d(TAG, "💰 Cash drawer already initialized");
                JSObject result = new JSObject();
                result.put("success", true);
                result.put("message", "Cash drawer already initialized");
                call.resolve(result);
                return;
            }
            
            // Initialize via SunmiPrinterX SDK - get default printer
            PrinterSdk.getInstance().getPrinter(getContext(), new PrinterSdk.PrinterListen() {
                @Override
                public void onDefPrinter(PrinterSdk.Printer printer) {
                    if (printer != null) {
                        // Shared state is written only when a printer exists; a null printer
                        // leaves earlier state as it was.
                        selectedPrinter = printer;
                        isInitialized = true;
                        Log.d(TAG, "💰 ✅ Cash drawer initialized successfully with default printer");
                        
                        JSObject result = new JSObject();
                        result.put("success", true);
                        result.put("message", "Cash drawer initialized successfully");
                        call.resolve(result);
                    } else {
                        Log.w(TAG, "💰 ❌ No default printer available for cash drawer");
                        JSObject result = new JSObject();
                        result.put("success", false);
                        result.put("message", "No default Sunmi printer available");
                        // A missing default printer is a normal outcome, not an error, so it
                        // resolves with success false.
                        call.resolve(result);
                    }
                }
                
                @Override
                public void onPrinters(List<PrinterSdk.Printer> printers) {
                    // Logged for diagnosis only; initialisation relies entirely on onDefPrinter.
                    Log.d(TAG, "💰 Available printers during initialization: " + (printers != null ? printers.size() : 0));
                }
            });
            
        } catch (SdkException e) {
            // Covers failures thrown while asking the SDK for the printer.
            Log.e(TAG, "💰 SdkException during cash drawer initialization", e);
            JSObject result = new JSObject();
            result.put("success", false);
            result.put("message", "Initialization failed: " + e.getMessage());
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "💰 Unexpected error during cash drawer initialization", e);
            JSObject result = new JSObject();
            result.put("success", false);
            result.put("message", "Initialization failed: " + e.getMessage());
            call.resolve(result);
        }
    }
    
    /**
     * Opens the drawer right away when state is ready. Otherwise it first fetches the default
     * printer, stores it exactly as initializeCashDrawer does, and opens from inside that
     * callback.
     */
    @PluginMethod
    public void openCashDrawer(PluginCall call) {
        Log.d(TAG, "💰 openCashDrawer() called");
        
        try {
            // Either missing piece, such as a reset printer with a stale flag, sends control down
            // the auto-initialisation path.
            if (!isInitialized || selectedPrinter == null) {
                Log.w(TAG, "💰 Cash drawer not initialized, attempting auto-initialization...");
                
                // AUTO-INITIALIZE on demand using SunmiPrinterX SDK
                try {
                    PrinterSdk.getInstance().getPrinter(getContext(), new PrinterSdk.PrinterListen() {
                        @Override
                        public void onDefPrinter(PrinterSdk.Printer printer) {
                            if (printer != null) {
                                // Stores the state before opening, because performCashDrawerOpen
                                // reads selectedPrinter and later calls can then skip
                                // initialisation.
                                selectedPrinter = printer;
                                isInitialized = true;
                                Log.d(TAG, "💰 ✅ Auto-initialization successful, retrying cash drawer open");
                                
                                // Retry opening cash drawer
                                performCashDrawerOpen(call);
                            } else {
                                // With no printer, the call resolves here and the drawer is not
                                // touched.
                                Log.w(TAG, "💰 ❌ Auto-initialization failed - no printer available");
                                JSObject result = new JSObject();
                                result.put("success", false);
                                result.put("message", "Cash drawer not initialized and auto-initialization failed");
                                call.resolve(result);
                            }
                        }
                        
                        @Override
                        public void onPrinters(List<PrinterSdk.Printer> printers) {
                        }
                    });
                    
                } catch (Exception e) {
                    // Catches failures while requesting the printer so that this path still
                    // resolves with success false.
                    Log.e(TAG, "💰 ❌ Auto-initialization error", e);
                    JSObject result = new JSObject();
                    result.put("success", false);
                    result.put("message", "Auto-initialization failed: " + e.getMessage());
                    call.resolve(result);
                }
                // Prevents a direct open with a null printer; the call is resolved by the callback
                // or the catch above.
                return;
            }
            
            // Direct cash drawer open if already initialized
            performCashDrawerOpen(call);
            
        } catch (Exception e) {
            Log.e(TAG, "💰 Unexpected error in openCashDrawer", e);
            JSObject result = new JSObject();
            result.put("success", false);
            result.put("message", "Failed to open cash drawer: " + e.getMessage());
            call.resolve(result);
        }
    }
    
    /**
     * Requires selectedPrinter to be non-null, which both callers ensure. Success means only that
     * open returned without throwing, because no callback is passed to report what the hardware
     * did.
     */
    private void performCashDrawerOpen(PluginCall call) {
        try {
            Log.d(TAG, "💰 Calling selectedPrinter.cashDrawerApi().open(null)...");
            
            // Use SunmiPrinterX SDK API: cashDrawerApi() and open()
            selectedPrinter.cashDrawerApi().open(null); // null = no callback needed
            
            Log.d(TAG, "💰 ✅ Cash drawer opened successfully via SunmiPrinterX SDK");
            
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("message", "Cash drawer opened successfully");
            call.resolve(result);
            
        } catch (SdkException e) {
            // SDK errors from the open request are passed to the web side with the SDK's message.
            Log.e(TAG, "💰 ❌ SdkException opening cash drawer", e);
            JSObject result = new JSObject();
            result.put("success", false);
            result.put("message", "SunmiPrinterX SDK error: " + e.getMessage());
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "💰 ❌ Unexpected error opening cash drawer", e);
            JSObject result = new JSObject();
            result.put("success", false);
            result.put("message", "Unexpected error: " + e.getMessage());
            call.resolve(result);
        }
    }
    
    /**
     * isConnected mirrors the flag and isAvailable mirrors whether a printer is stored. isOpen is
     * added only when both are set and the SDK query succeeds.
     */
    @PluginMethod
    public void getCashDrawerStatus(PluginCall call) {
        Log.d(TAG, "💰 getCashDrawerStatus() called");
        
        try {
            JSObject result = new JSObject();
            // These two keys are set before the query, so they appear even when the drawer state
            // cannot be read.
            result.put("isConnected", isInitialized);
            result.put("isAvailable", selectedPrinter != null);
            
            if (isInitialized && selectedPrinter != null) {
                try {
                    // Get actual cash drawer open status using SunmiPrinterX SDK CashDrawerApi
                    boolean isOpen = selectedPrinter.cashDrawerApi().isOpen();
                    result.put("isOpen", isOpen);
                    result.put("message", "Cash drawer status retrieved successfully");
                    Log.d(TAG, "💰 Cash drawer is currently " + (isOpen ? "OPEN" : "CLOSED"));
                    
                } catch (SdkException e) {
                    // On this failure isOpen is left out while isConnected and isAvailable stay
                    // true, so callers must treat a missing isOpen as unknown.
                    Log.w(TAG, "💰 Unable to get cash drawer open status", e);
                    result.put("message", "Connected but status unavailable: " + e.getMessage());
                }
            } else {
                result.put("message", "Cash drawer not initialized");
            }
            
            call.resolve(result);
            
        } catch (Exception e) {
            // Any other failure resolves with both flags false and no isOpen.
            Log.e(TAG, "💰 Error getting cash drawer status", e);
            JSObject result = new JSObject();
            result.put("isConnected", false);
            result.put("isAvailable", false);
            result.put("message", "Status check failed: " + e.getMessage());
            call.resolve(result);
        }
    }
    
    /**
     * Clears shared state and shuts the SDK down, but only if something was set. It reports
     * success even when nothing was connected, so it can be called more than once.
     */
    @PluginMethod
    public void disconnectCashDrawer(PluginCall call) {
        Log.d(TAG, "💰 disconnectCashDrawer() called");
        
        try {
            // Either field being set is enough to trigger cleanup, so a half-set state is also
            // cleared.
            if (selectedPrinter != null || isInitialized) {
                // Reset internal state
                selectedPrinter = null;
                isInitialized = false;
                
                // Destroy SDK since it is no longer needed
                try {
                    // Runs in its own try so that a cleanup failure is only logged and the
                    // disconnect still reports success.
                    PrinterSdk.getInstance().destroy();
                    Log.d(TAG, "💰 ✅ SunmiPrinterX SDK destroyed successfully");
                } catch (Exception e) {
                    Log.w(TAG, "💰 Warning during SDK cleanup", e);
                }
            }
            
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("message", "Cash drawer disconnected successfully");
            call.resolve(result);
            
        } catch (Exception e) {
            Log.e(TAG, "💰 Error disconnecting cash drawer", e);
            JSObject result = new JSObject();
            result.put("success", false);
            result.put("message", "Disconnect failed: " + e.getMessage());
            call.resolve(result);
        }
    }
    
    /**
     * Shuts down the SDK when the plugin is torn down, but only while initialised. After
     * disconnectCashDrawer the flag is already false, so the SDK is not destroyed a second time.
     */
    @Override
    protected void handleOnDestroy() {
        // Base plugin teardown runs first, before the SDK cleanup.
        super.handleOnDestroy();
        try {
            // Cleanup SunmiPrinterX SDK resources when plugin is destroyed
            if (isInitialized) {
                PrinterSdk.getInstance().destroy();
                Log.d(TAG, "💰 SunmiPrinterX SDK cleaned up in onDestroy");
            }
        } catch (Exception e) {
            // Teardown errors are logged and swallowed so that plugin destruction still completes.
            Log.w(TAG, "💰 Error during onDestroy cleanup", e);
        }
    }
}
