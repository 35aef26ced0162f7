package example;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Display;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.mivoza.plugins.epsongenericprinter.EpsonGenericPrinterPlugin;
import com.selbetia.pos.SunmiSecondScreenPlugin;
import com.selbetia.pos.sunmicashdrawer.SunmiCashDrawerPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: does the Capacitor bridge's part under Robolectric and no more. It sets the device up as a
 * Sunmi POS device (a customer display, Wi-Fi on 127.0.0.1 so that printer discovery scans loopback only),
 * registers the app's plugins, then runs the calls file, one {@code Name.method {json options}} a line.
 * <p>
 * {@code mvn test -Dtest=PluginHostExample -Dcalls=examples/calls.txt [-Dwait=30]}
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {

    /** The plugin classes the app registers, each under its @CapacitorPlugin name. */
    static final List<Class<? extends Plugin>> REGISTERED =
            List.of(EpsonGenericPrinterPlugin.class, SunmiCashDrawerPlugin.class, SunmiSecondScreenPlugin.class);

    public final Map<String, Plugin> plugins = new LinkedHashMap<>();
    public Activity activity;
    public int customerDisplayId;
    /** Like the bridge's, every plugin method runs on one plugin thread, off the UI thread, in call order. */
    private HandlerThread pluginThread;

    public void start() throws Exception {
        pluginThread = new HandlerThread("CapacitorPlugins");
        pluginThread.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        customerDisplayId = ShadowDisplayManager.addDisplay("w1024dp-h600dp");
        Display customerDisplay = activity.getSystemService(DisplayManager.class).getDisplay(customerDisplayId);
        shadowOf(customerDisplay).setFlags(Display.FLAG_SECURE | Display.FLAG_SUPPORTS_PROTECTED_BUFFERS | Display.FLAG_PRESENTATION);
        for (Class<? extends Plugin> type : REGISTERED) {
            Plugin plugin = type.getDeclaredConstructor().newInstance();
            plugin.setContext(activity);
            plugin.load();
            plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
        }
    }

    /** Hands a call to the public @PluginMethod of that name on the plugin thread and returns at once, settled or not. */
    public PluginCall dispatch(String name, String method, String options) throws Exception {
        Plugin plugin = plugins.get(name);
        if (plugin == null) {
            throw new IllegalArgumentException("No plugin registered as " + name);
        }
        Method target = plugin.getClass().getMethod(method, PluginCall.class);
        if (!target.isAnnotationPresent(PluginMethod.class)) {
            throw new IllegalArgumentException(name + "." + method + " is not a plugin method");
        }
        PluginCall call = new PluginCall(new JSObject(options.isBlank() ? "{}" : options));
        new Handler(pluginThread.getLooper()).post(() -> {
            try {
                target.invoke(plugin, call);
            } catch (InvocationTargetException e) {
                call.reject(String.valueOf(e.getCause()));
            } catch (IllegalAccessException e) {
                call.reject(String.valueOf(e));
            }
        });
        return call;
    }

    /** Waits at most the given seconds for the call to settle, idling the main looper meanwhile. */
    public boolean await(PluginCall call, double seconds) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!call.awaitSettled(10, MILLISECONDS)) {
            if (System.nanoTime() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return true;
    }

    public PluginCall call(String name, String method, String options) throws Exception {
        PluginCall call = dispatch(name, method, options);
        await(call, Double.parseDouble(System.getProperty("wait", "30")));
        return call;
    }

    /** The page the customer display's WebView last loaded, or null while no presentation shows one. */
    public String customerDisplayPage() throws Exception {
        Presentation presentation = (Presentation) field(plugins.get("SunmiSecondScreen"), "customerPresentation");
        if (presentation == null || !presentation.isShowing()) {
            return null;
        }
        WebView webView = (WebView) field(presentation, "webView");
        return webView == null || shadowOf(webView).getLastLoadDataWithBaseURL() == null
                ? null : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    public void stop() throws Exception {
        Method handleOnDestroy = Plugin.class.getDeclaredMethod("handleOnDestroy");
        handleOnDestroy.setAccessible(true);
        for (Plugin plugin : plugins.values()) {
            handleOnDestroy.invoke(plugin);
        }
        pluginThread.quitSafely();
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split(" ", 2);
            String options = parts.length > 1 ? parts[1] : "{}";
            int dot = parts[0].indexOf('.');
            PluginCall call = call(parts[0].substring(0, dot), parts[0].substring(dot + 1), options);
            System.out.println(parts[0] + " " + options + " -> " + (call.getResult() != null ? "resolve " + call.getResult()
                    : call.getErrorMessage() != null ? "reject " + call.getErrorMessage() : "pending"));
            String page = customerDisplayPage();
            if (page != null) {
                System.out.println("    customer display: " + page);
            }
        }
        stop();
    }
}
