/*
 * Exposes a Capacitor plugin that keeps one raw TCP connection to a network printer and finds
 * printers on the local network. connect, disconnect and printRaw queue their socket work on a
 * single-thread executor, so they run one at a time in call order; printRaw writes Base64-decoded
 * bytes unchanged. discoverPrinters keeps its call alive and runs up to two phases. The first is
 * DNS-SD discovery through NsdManager, one entry of NSD_SERVICE_TYPES at a time, each bounded by a
 * timeout. The second is a TCP probe of port 9100 on addresses .1 to .254 sharing the device's
 * first three IPv4 octets. Both phases add printer objects to one list deduplicated by ip:port,
 * and finishDiscovery, guarded by isDiscovering, resolves or rejects the stored call once.
 */
package com.mivoza.plugins.epsongenericprinter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Work is spread over several threads. Plugin calls arrive on the bridge thread, and socket I/O
 * runs on connectionExecutor. NSD callbacks come from NsdManager. Probes run in a pool, and a
 * separate thread waits for the scan. Timeouts and the final finish are posted to the main looper.
 * The flags are atomics and the result list is copy-on-write so that these threads can read and
 * change them without extra locking.
 */
@CapacitorPlugin(name = "EpsonGenericPrinter")
public class EpsonGenericPrinterPlugin extends EpsonGenericPrinter {

    private static final String LOG_TAG = "EpsonGenericPrinter";

    // --- WAŻNE: Użyty port standardowy - WYMAGA ZWERYFIKOWANIA! ---
    private static final int SCAN_PORT = 9100;

    // Connection State Variables (printerSocket, outputStream, inputStream: shared with EpsonGenericPrinter)
    private final ExecutorService connectionExecutor = Executors.newSingleThreadExecutor();

    // Discovery State Variables
    private PluginCall discoveryCall;
    /**
     * Gates a whole discovery run. discoverPrinters sets it with compareAndSet, so a second
     * concurrent call is rejected. finishDiscovery clears it with compareAndSet, so only the first
     * finish path acts. The NSD, retry and scan steps check it before continuing, which is how a
     * stop cuts the chain short.
     */
    private final AtomicBoolean isDiscovering = new AtomicBoolean(false); // Główna flaga trwającego ogólnego wykrywania

    // NSD Specific State Variables
    private NsdManager nsdManager;
    /**
     * Holds the listener of the NSD type currently running, or null between types and after a
     * stop. stopActiveNsdListener nulls it before stopping, so calling the stop twice is harmless.
     * onStartDiscoveryFailed clears it only if the failing listener is still the active one.
     */
    private NsdManager.DiscoveryListener activeDiscoveryListener; // Aktualnie używany listener NSD
    /**
     * Receives the per-type NSD timeout, the 500 ms resolve-wait retries and the post that ends a
     * port scan. removeCallbacksAndMessages(null) in stopActiveNsdListener, finishDiscovery and
     * onStartDiscoveryFailed drops every pending post on this handler at once, not just one
     * timeout.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper()); // Do operacji na UI/timerach
    /**
     * Keyed by service type plus service name. An entry is added when a service is first found and
     * removed only by onServiceLost or the reset in discoverPrinters. A service is therefore
     * resolved at most once per run unless it is lost and found again.
     */
    private final ConcurrentHashMap<String, NsdServiceInfo> discoveredServicesMap = new ConcurrentHashMap<>(); // Mapa znalezionych (i jeszcze nierozwiązanych) usług NSD
    /**
     * A copy-on-write list lets internalResolveDiscoveryCall iterate a stable snapshot while late
     * NSD resolves or scan tasks still add entries. All additions go through
     * addResultIfNotDuplicate, which keeps ip:port unique.
     */
    private final CopyOnWriteArrayList<JSObject> discoveredPrintersResult = new CopyOnWriteArrayList<>(); // Finalna lista wyników

    // Flagi stanu dla poszczególnych metod wykrywania
    private final AtomicBoolean isNsdRunning = new AtomicBoolean(false); // Czy NSD (którykolwiek typ) jest aktywne
    /**
     * Flag of the scan started by fallbackToPortScan. Its compareAndSet keeps that scan to one at
     * a time. Queued probe tasks read it to skip their connect. It is cleared by the completion
     * thread, by stopPortScanExecutor and by internalResolveDiscoveryCall.
     */
    private final AtomicBoolean isPortScanRunning = new AtomicBoolean(false); // Czy skanowanie portów jest aktywne

    // Liczniki pomocnicze
    private final AtomicInteger resolveCounter = new AtomicInteger(0); // atomowy licznik

    // Port Scanning State Variables
    private static final int PORT_SCAN_CONNECT_TIMEOUT_MS = 500;
    /**
     * With 254 addresses and 50 threads, hosts that never answer each hold a thread for up to
     * PORT_SCAN_CONNECT_TIMEOUT_MS. About six rounds of 500 ms, roughly 3 s, cover the whole
     * range. A refused connection returns at once.
     */
    private static final int PORT_SCAN_THREAD_POOL_SIZE = 50;
    /**
     * Shared by fallbackToPortScan, which reuses it while it is still open, and
     * startPortScanDiscovery, which replaces it with a cached pool. The stop helpers shut it down,
     * and the next scan then builds a new pool.
     */
    private ExecutorService portScanExecutor;
    /**
     * Its count equals the number of addresses queued. Each probe task counts down exactly once,
     * either on its early exit or in its finally block. The completion thread waits on it, and
     * stopPortScanExecutor drains it so that the wait ends even when tasks are cancelled before
     * they run.
     */
    private CountDownLatch portScanLatch;
    /**
     * Used by startPortScanDiscovery as the awaitTermination limit in seconds.
     * PORT_SCAN_TIMEOUT_MS below carries the same 20 s span for the latch wait in
     * fallbackToPortScan.
     */
    private static final int PORT_SCAN_TIMEOUT_SECONDS = 20;
    private static final long PORT_SCAN_TIMEOUT_MS = 20000L;
    /**
     * Flag of the startPortScanDiscovery scan, kept separate from isPortScanRunning.
     * discoverPrinters and stopPortScan reset it.
     */
    private final AtomicBoolean isPortScanning = new AtomicBoolean(false); // Czy skanowanie portów jest aktywne (używane w stopDiscovery)

    @Override
    public void load() {
        super.load();
        // When NSD_SERVICE loads as null, discoverPrinters later skips the NSD phase and goes
        // straight to the port scan.
        nsdManager = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
        if (nsdManager == null) {
            Log.e(LOG_TAG, "NSD Manager could not be initialized.");
        }
    }

    // --- PUBLIC PLUGIN METHODS ---

    @PluginMethod
    public void connect(PluginCall call) {
        String ipAddress = call.getString("ipAddress");
        // The port is optional and falls back to 9100; the address is passed to InetSocketAddress
        // as received.
        int port = call.getInt("port", SCAN_PORT); // Użyj domyślnego SCAN_PORT

        // Because the executor has a single thread, a connect queued behind a disconnect, or a
        // printRaw queued behind a connect, runs only after the earlier task has finished.
        connectionExecutor.submit(() -> {
            // Checked on the connection thread, so a second connect sees the socket of the first
            if (printerSocket != null && !printerSocket.isClosed()) {
                call.reject("Already connected. Disconnect first.");
                return;
            }
            try {
                printerSocket = new Socket();
                // CONNECT_TIMEOUT_MS bounds only the TCP handshake. The call resolves only after
                // both streams have been taken from the connected socket.
                printerSocket.connect(new InetSocketAddress(ipAddress, port), CONNECT_TIMEOUT_MS);
                outputStream = printerSocket.getOutputStream();
                inputStream = printerSocket.getInputStream();
                Log.i(LOG_TAG, "Connected to printer: " + ipAddress + ":" + port);
                call.resolve();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Connection failed: " + e.getMessage(), e);
                // Nulling the socket and output stream makes isConnected report false and lets the
                // next connect pass its already-connected check.
                printerSocket = null;
                outputStream = null;
                call.reject("Connection failed: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // Resolves even when nothing was open. Nulling the fields afterwards is what lets a
        // following connect proceed.
        connectionExecutor.submit(() -> {
            try {
                if (outputStream != null) outputStream.close();
                if (printerSocket != null) printerSocket.close();
                printerSocket = null;
                outputStream = null;
                Log.i(LOG_TAG, "Disconnected from printer.");
                call.resolve();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error during disconnect: " + e.getMessage(), e);
                call.reject("Disconnect failed: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void printRaw(PluginCall call) {
        String base64Data = call.getString("data");
        if (base64Data == null || base64Data.isEmpty()) {
            call.reject("No data provided to print.");
            return;
        }
        // This check runs on the calling thread before queueing. A connect that is still waiting
        // in connectionExecutor is not yet visible here, so printRaw rejects in that case.
        if (outputStream == null || printerSocket == null || printerSocket.isClosed()) {
            call.reject("Not connected to printer.");
            return;
        }

        connectionExecutor.submit(() -> {
            try {
                // Decoding happens inside the task, so malformed Base64 raises
                // IllegalArgumentException and rejects through the same catch as a write error.
                // For example, the four characters "AAEC" decode to the three bytes 0, 1, 2.
                byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
                outputStream.write(data);
                // Flushing before resolving means the promise settles only after the bytes have
                // been handed to the socket.
                outputStream.flush();
                Log.i(LOG_TAG, "Data sent to printer (" + data.length + " bytes)");
                call.resolve();
            } catch (IOException | IllegalArgumentException e) {
                Log.e(LOG_TAG, "Error sending/decoding data: " + e.getMessage(), e);
                call.reject("Print failed: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void isConnected(PluginCall call) {
        // Answers straight from the shared fields without queueing. The result reflects only tasks
        // that connectionExecutor has already finished.
        boolean connected = printerSocket != null && !printerSocket.isClosed() && outputStream != null;
        JSObject ret = new JSObject();
        ret.put("isConnected", connected);
        call.resolve(ret);
    }

    @PluginMethod
    public void discoverPrinters(PluginCall call) {
        Log.d(LOG_TAG, "discoverPrinters called");
        // Only one run at a time. A second call is rejected while the first call stays stored in
        // discoveryCall.
        if (!isDiscovering.compareAndSet(false, true)) {
            call.reject("Discovery already in progress.");
            return;
        }
        this.discoveryCall = call;
        // Keeping the call alive lets it be resolved after this method returns, from
        // finishDiscovery on the main looper once the port scan ends.
        call.setKeepAlive(true);

        // Resetowanie stanu
        discoveredPrintersResult.clear();
        // Clears the state left by the previous run, so results, seen services and the resolve
        // count start empty. isPortScanning belongs to startPortScanDiscovery.
        isPortScanning.set(false);
        discoveredServicesMap.clear();
        resolveCounter.set(0);

        if (getContext() == null) {
            call.reject("Context is null, cannot perform discovery.");
            isDiscovering.set(false);
            return;
        }

        if (nsdManager != null) {
            // *** POCZĄTEK ZARZĄDZANIA SEKWENCYJNYM NSD ***
            Log.d(LOG_TAG, "Starting NSD discovery sequence...");
            // The index lives in a field because proceedToNextDiscoveryStep advances it from
            // timeout and failure callbacks.
            currentServiceTypeIndex = 0; // Zacznij od pierwszego typu
            isNsdRunning.set(true);
            // With the single service type defined, this phase lasts about
            // NSD_DISCOVERY_TIMEOUT_MS, 10 s, plus any resolve waits. proceedToNextDiscoveryStep
            // then starts the port scan, which is bounded by 20 s.
            startNsdDiscoveryForType(NSD_SERVICE_TYPES[currentServiceTypeIndex]);
        } else {
            Log.w(LOG_TAG, "NsdManager is null, attempting port scan only.");
            // Without NsdManager, the port scan alone fills the result list and its completion
            // resolves the call.
            fallbackToPortScan();
        }
    }

    /**
     * Rozpoczyna wykrywanie dla danego typu usługi.
     * Ta wersja NIE uruchamia callbacka o zakończeniu, ponieważ zarządzanie przechodzi do `proceedToNextDiscoveryStep`.
     */
    private void startNsdDiscoveryForType(String serviceType) {
        // This also ends the 500 ms retry loop below: once a stop has cleared isDiscovering, a
        // pending retry does nothing.
        if (!isDiscovering.get()) return; // Zatrzymano, nie rób nic

        if (nsdManager == null) {
            Log.e(LOG_TAG, "NSD Manager became null unexpectedly. Cannot start discovery for " + serviceType);
            proceedToNextDiscoveryStep(); // Przejdź dalej, mimo błędu
            return;
        }

        // Poczekaj na zakończenie poprzednich resolve'ów przed startem nowego discovery
        if (resolveCounter.get() > 0) {
            // Re-posts itself every 500 ms until the count of unfinished resolves reaches zero.
            // finishDiscovery and stopActiveNsdListener remove such pending retries through the
            // handler.
            Log.d(LOG_TAG, "NSD: Waiting for previous resolves to finish before starting discovery for " + serviceType);
            mainThreadHandler.postDelayed(() -> startNsdDiscoveryForType(serviceType), 500); // Spróbuj ponownie za 500ms
            return;
        }

        Log.d(LOG_TAG, "Starting NSD discovery for type: " + serviceType);
        try {
            // The order matters. stopActiveNsdListener clears every pending handler post, so the
            // timeout for this type must be posted after the stop, or it would be removed at once.
            stopActiveNsdListener(); // Zatrzymaj poprzedni na wszelki wypadek
            // Each service type gets a new discovery listener, and each service found inside it
            // starts its own resolve listener.
            activeDiscoveryListener = createDiscoveryListener(createResolveListener()); // Stwórz i uruchom nowy
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, activeDiscoveryListener);
            Log.d(LOG_TAG, "NSD discovery started: " + serviceType);

            // Ustaw timeout na czas skanowania DLA TEGO TYPU
            mainThreadHandler.postDelayed(() -> timeoutCurrentNsdDiscovery(serviceType), NSD_DISCOVERY_TIMEOUT_MS);
        } catch (IllegalArgumentException e) {
            // A synchronous start failure moves on to the next service type. An asynchronous
            // onStartDiscoveryFailed instead jumps straight to the port scan.
            Log.e(LOG_TAG, "Error starting NSD discovery for " + serviceType + ": " + e.getMessage(), e);
            activeDiscoveryListener = null;
            proceedToNextDiscoveryStep(); // Przejdź do następnego typu w razie błędu startu
        }
    }

    /** Obsługuje upływ czasu wykrywania NSD dla danego typu usługi */
    private void timeoutCurrentNsdDiscovery(String serviceType) {
        // Ignores a timeout that fires after a stop or after the NSD phase has already ended, so
        // the sequence is not advanced twice.
        if (isDiscovering.get() && isNsdRunning.get()) { // Sprawdź, czy faza NSD nadal trwa
            Log.w(LOG_TAG, "NSD Discovery timed out for " + serviceType);
            stopActiveNsdListener(); // Zatrzymaj tylko ten
            proceedToNextDiscoveryStep(); // Przejdź do następnego typu
        }
    }

    /** Przechodzi do następnego typu usługi lub kończy fazę NSD */
    private void proceedToNextDiscoveryStep() {
        if (!isDiscovering.get()) return; // Zatrzymano

        currentServiceTypeIndex++;
        // For example, with one type the index goes from 0 to 1. Since 1 is not below a length of
        // 1, the NSD phase ends here.
        if (currentServiceTypeIndex < NSD_SERVICE_TYPES.length) {
            // Są jeszcze typy do sprawdzenia
            Log.d(LOG_TAG, "Trying next NSD service type: " + NSD_SERVICE_TYPES[currentServiceTypeIndex]);
            startNsdDiscoveryForType(NSD_SERVICE_TYPES[currentServiceTypeIndex]);
        } else {
            // Zakończono skanowanie wszystkimi typami
            Log.i(LOG_TAG, "Finished scanning all NSD service types.");
            isNsdRunning.set(false);
            Log.i(LOG_TAG, "NSD phase complete. Proceeding to Port Scan phase.");
            // Unfinished resolves are not waited for at this point. Their results can still arrive
            // during the port scan and are merged through addResultIfNotDuplicate.
            if (resolveCounter.get() > 0) {
                Log.d(LOG_TAG, "NSD phase complete, but waiting for " + resolveCounter.get() + " pending resolves.");
            }
            fallbackToPortScan();
        }
    }

    /** Loguje stan oczekujących operacji resolve po zakończeniu fazy NSD */
    private synchronized void checkNsdResolveCompletion() {
        // Sprawdzamy tylko, czy wszystkie faktyczne operacje RESOLVE zakończyły działanie.
        if (!isNsdRunning.get() && resolveCounter.get() <= 0 && isDiscovering.get()) {
            // Only logs. Neither branch starts or finishes a phase, so nothing here depends on the
            // resolve count reaching zero.
            Log.d(LOG_TAG, "All NSD resolves completed or failed.");
        } else if (isDiscovering.get() && !isNsdRunning.get()) {
            // Faza discovery NSD się skończyła, ale czekamy jeszcze na resolve'y.
            // Nie trzeba nic robić, poczekaj na kolejne wywołanie tej metody z poziomu ResolveListenera.
            Log.d(LOG_TAG, "checkNsdResolveCompletion: NSD scan finished, still waiting for " + resolveCounter.get() + " pending resolves.");
        }
    }

    @PluginMethod
    public void stopDiscovery(PluginCall call) {
        Log.d(LOG_TAG, "stopDiscovery called");
        // The NSD listener is stopped and the NSD flag cleared first, so that a timeout or
        // callback arriving meanwhile does not start the next type or the port scan.
        stopActiveNsdListener(); // Zatrzymaj NSD, jeśli trwa
        isNsdRunning.set(false); // Zaznacz, że NSD nie jest aktywne
        // Blocks the calling thread for up to 2 s while the scan pool terminates.
        stopPortScan();          // Zatrzymaj port scan, jeśli trwa

        // Zakończ discovery, jeśli było w toku
        if (isDiscovering.get()) {
            // Passing false rejects the pending discoverPrinters call with "Discovery stopped.",
            // while the stop call itself resolves on the next line.
            finishDiscovery(false); // Zakończ bez automatycznego resolve
        }
        call.resolve(); // Poinformuj wywołującego o zakończeniu akcji stop
    }

    // --- HELPER METHODS ---

    /** Kończy całe wykrywanie i opcjonalnie zwraca wyniki do oryginalnego wywołania */
    private synchronized void finishDiscovery(boolean resolveCall) {
        // Only the first finish proceeds. For example, after stopDiscovery, the scan completion
        // thread still posts finishDiscovery(true), and that late call returns here.
        if (!isDiscovering.compareAndSet(true, false)) {
            return; // Nie było nic aktywne do zakończenia
        }
        Log.d(LOG_TAG, "Finishing ALL discovery... Resolve original call: " + resolveCall);

        // Drops the pending NSD timeout, any resolve-wait retry and any other queued post, so no
        // later step of this run fires.
        mainThreadHandler.removeCallbacksAndMessages(null);
        stopActiveNsdListener();
        isNsdRunning.set(false);
        // A resolve that answers after this reset decrements the count below zero.
        // discoverPrinters sets it back to 0, and the wait in startNsdDiscoveryForType treats
        // anything not above zero as nothing pending.
        resolveCounter.set(0);

        // Zatrzymaj Port Scan jeśli trwa
        if (isPortScanRunning.get()) {
            // This also drains portScanLatch, so the completion thread stops waiting.
            stopPortScanExecutor();
            isPortScanRunning.set(false);
        }

        // Resolves with the collected list. Otherwise any stored call is rejected, and
        // discoveryCall is cleared in both cases.
        if (resolveCall && discoveryCall != null) {
            internalResolveDiscoveryCall();
        } else {
            Log.d(LOG_TAG, "finishDiscovery called but not resolving original call or call is null.");
            if (discoveryCall != null) {
                discoveryCall.reject("Discovery stopped.");
            }
            discoveryCall = null;
        }
    }

    private void internalResolveDiscoveryCall() {
        if (discoveryCall == null) {
            Log.w(LOG_TAG, "internalResolveDiscoveryCall: discoveryCall is null, cannot resolve.");
            return;
        }

        // Skopiuj referencję i od razu zeruj flagę w pluginie
        PluginCall call = discoveryCall;
        // The field is cleared before resolving, so no later path can settle the same call a
        // second time.
        discoveryCall = null;

        // Upewnij się, że flagi NSD/PortScan są na false
        isNsdRunning.set(false);
        isPortScanRunning.set(false);

        JSObject ret = new JSObject();
        JSArray printersArray = new JSArray();
        // Iterating the copy-on-write list works on a snapshot. A printer added after this point
        // is not included in the response.
        for (JSObject p : discoveredPrintersResult) {
            printersArray.put(p);
        }
        ret.put("printers", printersArray);
        Log.i(LOG_TAG, "Resolving discovery call. Returning " + discoveredPrintersResult.size() + " printers.");
        call.resolve(ret); // Użyj skopiowanej referencji
    }

    // Tworzy anonimowy ResolveListener
    private NsdManager.ResolveListener createResolveListener() {
        // Each of the two callbacks decrements resolveCounter exactly once, matching the single
        // increment made in onServiceFound before resolveService.
        return new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(LOG_TAG, "NSD Resolve failed for " + serviceInfo.getServiceName() + ": Error code: " + errorCode);
                // *** DEKREMENTACJA ***
                resolveCounter.decrementAndGet();
                // Only logs progress, since the resolve count no longer drives any phase change.
                checkNsdResolveCompletion(); // Sprawdź, czy na pewno koniec
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                String serviceName = serviceInfo.getServiceName(); // Zapisz oryginalną nazwę
                // Used only in the log message.
                String fullServiceType = serviceInfo.getServiceType() + serviceName;
                Log.i(LOG_TAG, "NSD Service resolved: " + serviceName + " (" + fullServiceType + ")"); // Loguj oryginalną

                InetAddress serviceHost = serviceInfo.getHost();
                // Odkryty port jest tylko logowany; używamy stałego portu SCAN_PORT
                int discoveredPort = serviceInfo.getPort();

                // Only a non-null, non-IPv6 host with a positive advertised port yields a result.
                // The counter is still decremented below for skipped services.
                if (serviceHost != null && !(serviceHost instanceof Inet6Address) && discoveredPort > 0) {
                    String ipAddress = serviceHost.getHostAddress();
                    Log.d(LOG_TAG, "  Resolved IP: " + ipAddress + ", Discovered Port: " + discoveredPort + ", Using Port: " + SCAN_PORT);

                    // 1. Wyizoluj identyfikator usługi i usuń go z nazwy do wyświetlenia
                    Pattern pattern = Pattern.compile("\\s*\\(([^()]+)\\)\\s*$");
                    // The pattern matches a trailing parenthesised group that contains no
                    // parentheses. For example, "Kitchen Printer (12AB34)" gives the name "Kitchen
                    // Printer" and the serviceId "12AB34", and for "Office (2) (x)" only the last
                    // group is taken.
                    Matcher matcher = pattern.matcher(serviceName); // serviceName to oryginalna nazwa z serviceInfo

                    String extractedServiceId = null;
                    String cleanedServiceName = serviceName; // Domyślnie bez zmian, jeśli wzorzec nie pasuje

                    if (matcher.find()) {
                        extractedServiceId = matcher.group(1); // Pobierz identyfikator z pierwszej grupy wzorca
                        // Potnij nazwę: zostaw wszystko przed znalezionym wzorcem
                        cleanedServiceName = serviceName.substring(0, matcher.start()).trim(); // .trim() usuwa spacje z końców
                        Log.d(LOG_TAG, "  Parsed Name: [" + cleanedServiceName + "], Parsed ID: [" + extractedServiceId + "]");
                    } else {
                        // Jeśli wzorzec nie pasuje, używamy całej nazwy i serviceId pozostaje null
                        Log.d(LOG_TAG, "  Could not parse ID from name: " + serviceName);
                    }

                    // 2. Stwórz obiekt JSObject z nową strukturą
                    JSObject printer = new JSObject();
                    // The advertised port is not stored. Every NSD result carries 9100, so an NSD
                    // entry and a port-scan entry for the same address share the key ip:9100 and
                    // only the first one added is kept.
                    printer.put("ipAddress", ipAddress);

                    // 3. Dodaj stałe pole port = 9100
                    printer.put("port", SCAN_PORT); // Zawsze używamy 9100

                    // 4. Dodaj oczyszczoną nazwę
                    printer.put("name", cleanedServiceName);

                    // 5. Dodaj serviceId, jeśli zostało znalezione
                    if (extractedServiceId != null) {
                        printer.put("serviceId", extractedServiceId);
                    }

                    // 6. Spróbuj znaleźć MAC w TXT
                    String macAddress = parseMacFromTxt(serviceInfo.getAttributes());
                    // The key macAddress is set only when the TXT record holds a value in a
                    // recognised MAC format.
                    if (macAddress != null) {
                        printer.put("macAddress", macAddress);
                        Log.d(LOG_TAG, "  NSD Found MAC in TXT: " + macAddress);
                    }

                    // 7. Dodaj wynik do listy, jeśli nie ma duplikatu IP:PORT
                    addResultIfNotDuplicate(printer);

                } else {
                    Log.w(LOG_TAG, "NSD Resolved service has invalid host/port or is IPv6: " + serviceName + " Host: " + serviceHost);
                }

                // *** DEKREMENTACJA Po pomyślnym rozwiązaniu ***
                resolveCounter.decrementAndGet();
                // The log reads the counter again, so under concurrent resolves the value shown
                // can differ from the one just decremented.
                Log.d(LOG_TAG, "Decremented resolve counter (success) to: " + resolveCounter.get());
                checkNsdResolveCompletion(); // Sprawdź, czy można przejść dalej
            }
        };
    }

    // Tworzy anonimowy DiscoveryListener
    private NsdManager.DiscoveryListener createDiscoveryListener(NsdManager.ResolveListener resolveListener) {
        // Found services are deduplicated through discoveredServicesMap, and each new one is
        // resolved with its own listener from createResolveListener.
        return new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d(LOG_TAG, "NSD discovery started: " + regType);
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                Log.w(LOG_TAG, "NSD Service lost: " + service.getServiceName());
                String serviceKey = service.getServiceType() + service.getServiceName();
                // Removing the key lets a service that disappears and comes back be resolved
                // again. The resolve counter is left unchanged because no resolve was started
                // here.
                discoveredServicesMap.remove(serviceKey);
                // Nie dekrementujemy licznika resolve
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(LOG_TAG, "NSD discovery stopped for type: " + serviceType);
                // Nie wołamy checkNsdResolveCompletion tutaj, zarządza tym logika `proceedToNextDiscoveryStep` lub `stopDiscovery`
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(LOG_TAG, "NSD start failed for type: " + serviceType + " err: " + errorCode);
                // Comparing with this ensures that a late failure from an older listener does not
                // clear the one now running.
                if(activeDiscoveryListener == this) activeDiscoveryListener = null; // Wyczyść tylko ten listener
                isNsdRunning.set(false); // NSD przestało działać z powodu błędu
                // Removes the timeout for this type, along with every other pending handler post,
                // before the remaining service types are skipped in favour of the port scan.
                mainThreadHandler.removeCallbacksAndMessages(null); // Usuń timeout dla tego listenera
                fallbackToPortScan(); // W razie błędu startu, przejdź do port scan
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(LOG_TAG, "NSD stop failed for type: " + serviceType + " err: " + errorCode);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // Type plus name is the same key that onServiceLost removes, so the two stay in
                // step.
                String serviceKey = serviceInfo.getServiceType() + serviceInfo.getServiceName();
                if (!discoveredServicesMap.containsKey(serviceKey)) {
                    Log.i(LOG_TAG, "NSD Service Found: " + serviceInfo.getServiceName() + " Type: " + serviceInfo.getServiceType() + " Key: " + serviceKey);
                    discoveredServicesMap.put(serviceKey, serviceInfo);

                    // The count rises before resolveService, so the count already includes a
                    // resolve that calls back quickly.
                    resolveCounter.incrementAndGet();
                    Log.d(LOG_TAG, "Incremented resolve counter to: " + resolveCounter.get());

                    try {
                        NsdManager.ResolveListener freshResolveListener = createResolveListener();
                        nsdManager.resolveService(serviceInfo, freshResolveListener);
                    } catch (IllegalArgumentException e) {
                        Log.e(LOG_TAG, "Error starting resolve for " + serviceKey + ": " + e.getMessage());
                        // Undoes the increment when the resolve could not even start, keeping the
                        // count equal to the resolves still outstanding.
                        resolveCounter.decrementAndGet();
                        checkNsdResolveCompletion();
                    }

                } else {
                    Log.d(LOG_TAG, "NSD Duplicate service found (ignored): " + serviceInfo.getServiceName() + " (" + serviceKey + ")");
                }
            }
        };
    }


    private void stopActiveNsdListener() {
        if (activeDiscoveryListener != null) {
            NsdManager.DiscoveryListener listenerToStop = activeDiscoveryListener; // Skopiuj referencję
            activeDiscoveryListener = null; // Zeruj od razu, aby uniknąć wielokrotnego stopu
            // Removes every pending handler post, which covers this type's timeout and any
            // resolve-wait retry.
            mainThreadHandler.removeCallbacksAndMessages(null);
            try {
                // Exceptions from stopping a listener that is not active are logged and ignored,
                // since the reference was already cleared above.
                nsdManager.stopServiceDiscovery(listenerToStop);
                Log.d(LOG_TAG, "Stopped active NSD listener.");
            } catch (IllegalArgumentException | IllegalStateException e) {
                // Ten błąd często występuje, jeśli discovery nie jest aktywne
                Log.w(LOG_TAG, "Error stopping active NSD listener: " + e.getMessage());
            }
        }
    }

    /** Fallback: skanowanie podsieci na standardowym porcie 9100 */
    private void fallbackToPortScan() {
        // Leaves when discovery has stopped or a scan already holds the flag.
        // onStartDiscoveryFailed and proceedToNextDiscoveryStep can both lead here, and only one
        // of them starts a scan.
        if (!isDiscovering.get() || !isPortScanRunning.compareAndSet(false, true)) {
            if (!isDiscovering.get()) {
                Log.d(LOG_TAG, "fallbackToPortScan: Discovery stopped, aborting port scan start.");
            } else {
                Log.w(LOG_TAG, "fallbackToPortScan: Port scan already running or failed to set flag.");
            }
            return;
        }

        Log.i(LOG_TAG, "Starting Port Scan Discovery phase on port " + SCAN_PORT);
        // Needs only an IPv4 address in dotted form. The prefix length it carries is not used to
        // size the scan.
        NetworkInfo networkInfo = getNetworkInfo();
        if (networkInfo == null || networkInfo.ipAddress == null) {
            Log.e(LOG_TAG, "Could not get valid network info for port scan.");
            isPortScanRunning.set(false);
            // With no usable address, the call is resolved with whatever the NSD phase has found,
            // possibly an empty list.
            finishDiscovery(true);
            return;
        }

        String subnet = networkInfo.ipAddress.substring(0, networkInfo.ipAddress.lastIndexOf('.'));
        Log.d(LOG_TAG, "Scanning subnet: " + subnet + ".* on port " + SCAN_PORT);

        // A pool shut down by an earlier stop cannot accept tasks, so it is replaced here.
        if (portScanExecutor == null || portScanExecutor.isShutdown()) {
            portScanExecutor = Executors.newFixedThreadPool(PORT_SCAN_THREAD_POOL_SIZE);
        }

        List<String> ips = generateIpRange(subnet);
        if (ips.isEmpty()) {
            Log.e(LOG_TAG, "Empty IP range for scan.");
            isPortScanRunning.set(false);
            finishDiscovery(true);
            return;
        }

        // The count must equal the number of submitted tasks; otherwise the completion thread
        // would only ever end by timeout.
        portScanLatch = new CountDownLatch(ips.size());
        for (String ip : ips) {
            portScanExecutor.submit(() -> {
                // Tasks still queued after a stop count down without connecting, so the latch
                // still reaches zero.
                if (!isPortScanRunning.get()) {
                    portScanLatch.countDown();
                    return;
                }
                Socket scanSocket = null;
                try {
                    scanSocket = new Socket();
                    // A successful connect within 500 ms is taken as a printer. A refusal or
                    // timeout throws IOException and leaves no result.
                    scanSocket.connect(new InetSocketAddress(ip, SCAN_PORT), PORT_SCAN_CONNECT_TIMEOUT_MS);
                    Log.i(LOG_TAG, "Port Scan: Found potential printer at: " + ip + ":" + SCAN_PORT);
                    JSObject printer = new JSObject();
                    printer.put("ipAddress", ip);
                    printer.put("port", SCAN_PORT);
                    // Użyj już połączonego gniazda do zapytania o MAC
                    String macAddress = getMacFromPrinter(ip, SCAN_PORT, scanSocket);
                    if (macAddress != null) {
                        printer.put("macAddress", macAddress);
                        Log.d(LOG_TAG, "ESC/POS: Added MAC " + macAddress + " for IP " + ip);
                    } else {
                        Log.w(LOG_TAG, "ESC/POS: MAC address not retrieved for IP " + ip);
                    }
                    addResultIfNotDuplicate(printer);
                } catch (IOException e) {
                    // Brak drukarki pod tym adresem lub przekroczony czas połączenia
                } finally {
                    if (scanSocket != null && !scanSocket.isClosed()) {
                        try {
                            scanSocket.close();
                        } catch (IOException e) {
                            Log.w(LOG_TAG, "Error closing scan socket for " + ip + ": " + e.getMessage());
                        }
                    }
                    // Runs on every path, so each task lowers the count exactly once.
                    portScanLatch.countDown();
                }
            });
        }

        // Wątek czekający na zakończenie skanowania lub timeout
        new Thread(() -> {
            // Waiting on its own thread keeps neither the scan pool nor the main looper blocked
            // for up to 20 s.
            Log.d(LOG_TAG, "Port Scan Completion Thread: Waiting for latch or timeout...");
            boolean timedOut = false;
            try {
                // Returns false when 20000 ms pass before all 254 tasks have counted down. A probe
                // that connects can spend up to two 5 s reads in getMacFromPrinter, which can push
                // the scan past this limit.
                if (!portScanLatch.await(PORT_SCAN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    Log.w(LOG_TAG, "Port Scan phase timed out after " + PORT_SCAN_TIMEOUT_MS + "ms.");
                    timedOut = true;
                } else {
                    Log.d(LOG_TAG, "Port Scan phase completed normally (all IPs checked).");
                }
            } catch (InterruptedException e) {
                Log.w(LOG_TAG, "Port scan waiting thread interrupted.");
                Thread.currentThread().interrupt();
                timedOut = true;
            } finally {
                Log.i(LOG_TAG, "Port Scan Completion Thread: Finalizing discovery.");
                // The flag is cleared before finishDiscovery runs, so finishDiscovery does not
                // stop the executor again; the posted task stops it itself when the wait timed
                // out.
                isPortScanRunning.set(false);
                final boolean stopExecutor = timedOut;
                // Posting to the main looper puts the finish on the same thread as the NSD
                // timeouts. If a stop already finished the run, finishDiscovery returns at its
                // guard.
                mainThreadHandler.post(() -> {
                    if (stopExecutor) {
                        stopPortScanExecutor();
                    }
                    finishDiscovery(true);
                });
            }
        }).start();
    }

    private void addResultIfNotDuplicate(JSObject printer) {
        String ip = printer.getString("ipAddress");
        int port = printer.getInteger("port"); // Pobierz port
        // Entries without an address or with a non-positive port are dropped.
        if (ip == null || port <= 0) return; // Podstawowa walidacja

        String newKey = ip + ":" + port;

        // The lock makes the scan of existing keys and the add one step. Without it, two threads
        // could both see no duplicate and both add.
        synchronized (discoveredPrintersResult) {
            boolean duplicate = false;
            for (JSObject existing : discoveredPrintersResult) {
                String existingKey = existing.getString("ipAddress") + ":" + existing.getInteger("port");
                if (newKey.equals(existingKey)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                discoveredPrintersResult.add(printer);
                Log.d(LOG_TAG, "Added printer to results: " + newKey);
            }
        }
    }

    /**
     * Returns the first TXT value under a recognised key that has a MAC format. It is returned as
     * written, for example "001122AABBCC" without separators, and null if none matches.
     */
    private String parseMacFromTxt(Map<String, byte[]> attrs) {
        if (attrs == null) return null;
        for (Map.Entry<String, byte[]> entry : attrs.entrySet()) {
            if (entry.getValue() == null) continue;
            // Keys are compared in lower case, so "MAC", "Mac" and "mac" are treated alike.
            String key = entry.getKey().toLowerCase();
            if (key.equals("mac") || key.equals("macaddress") || key.equals("address") || key.equals("serial")) {
                try {
                    String value = new String(entry.getValue(), "UTF-8").trim();
                    if (value.matches("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}") || value.matches("[0-9A-Fa-f]{12}")) {
                        return value;
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Could not decode/parse TXT record value for key: " + entry.getKey());
                }
            }
        }
        return null;
    }

    private NetworkInfo getNetworkInfo() {
        try {
            WifiManager wm = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo wi = wm.getConnectionInfo();
                if (wi != null) {
                    int ipAddress = wi.getIpAddress();
                    // WifiInfo reports the address as an int holding the first octet in its lowest
                    // byte, which Formatter renders in dotted form.
                    String ipStr = Formatter.formatIpAddress(ipAddress);
                    int prefixLength = getSubnetPrefixLength(ipAddress);
                    if (!ipStr.equals("0.0.0.0")) {
                        NetworkInfo info = new NetworkInfo();
                        info.ipAddress = ipStr;
                        info.prefixLength = prefixLength;
                        Log.d(LOG_TAG, "Network Info: IP=" + ipStr + ", Prefix=" + prefixLength);
                        return info;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error getting Wi-Fi network info", e);
        }

        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface iface : Collections.list(ifaces)) {
                for (InetAddress addr : Collections.list(iface.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address)) {
                        String hostAddr = addr.getHostAddress();
                        // getPrefixFromInterface returns -1 when no prefix is known, and the
                        // prefix > 0 test then skips that address.
                        int prefix = getPrefixFromInterface(iface, addr);
                        if (hostAddr != null && !hostAddr.isEmpty() && prefix > 0) {
                            NetworkInfo info = new NetworkInfo();
                            info.ipAddress = hostAddr;
                            info.prefixLength = prefix;
                            Log.d(LOG_TAG, "Network Info (Interface): IP=" + hostAddr + ", Prefix=" + prefix);
                            return info;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(LOG_TAG, "Error getting network interfaces", ex);
        }
        return null;
    }

    /**
     * Returns the prefix length of the first non-loopback IPv4 link address whose four bytes, read
     * as a big-endian int, equal ipAddress. With no match, or on any exception, it returns 24.
     */
    private int getSubnetPrefixLength(int ipAddress) {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network[] networks = cm.getAllNetworks();
                for (Network network : networks) {
                    LinkProperties lp = cm.getLinkProperties(network);
                    if (lp != null) {
                        for (LinkAddress la : lp.getLinkAddresses()) {
                            InetAddress addr = la.getAddress();
                            if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                                if (ByteBuffer.wrap(addr.getAddress()).getInt() == ipAddress) {
                                    return la.getPrefixLength();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not determine subnet prefix length", e);
        }
        return 24; // default fallback
    }


    private int getPrefixFromInterface(NetworkInterface iface, InetAddress addr) {
        try {
            for (InterfaceAddress ia : iface.getInterfaceAddresses()) {
                // Only the interface entry for the same address carries the prefix that belongs to
                // it.
                if (ia.getAddress().equals(addr)) {
                    return ia.getNetworkPrefixLength();
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not get prefix from interface", e);
        }
        // A return of -1 marks the prefix as unknown for the caller.
        return -1;
    }



    /**
     * Generuje listę adresów IP (.1 - .254) dla podanego prefiksu podsieci
     */
    private List<String> generateIpRange(String prefix) {
        List<String> ips = new ArrayList<>();
        for (int i = 1; i <= 254; i++) {
            ips.add(prefix + "." + i);
        }
        return ips;
    }

    /**
     * Builds its own cached pool and runs checkPort for each address of the Wi-Fi subnet. A
     * waiting thread then ends discovery with finishDiscovery(false), which rejects the pending
     * call if it is still stored.
     */
    private void startPortScanDiscovery() {
        if (!isPortScanning.compareAndSet(false, true)) {
            Log.w(LOG_TAG, "Port scan already running.");
            return;
        }
        Log.i(LOG_TAG, "Starting Port Scan on subnet...");
        // A cached pool creates threads as tasks arrive, so all 254 probes can run at once instead
        // of in rounds of 50.
        portScanExecutor = Executors.newCachedThreadPool();

        try {
            String subnet = getSubnet(getContext());
            if (subnet == null) {
                Log.e(LOG_TAG, "Could not determine subnet.");
                finishDiscovery(true);
                return;
            }
            Log.d(LOG_TAG, "Scanning subnet: " + subnet);

            for (int i = 1; i < 255; i++) {
                String host = subnet + "." + i;
                portScanExecutor.submit(() -> checkPort(host, SCAN_PORT));
            }

            // shutdown lets queued probes finish while refusing new ones, which awaitTermination
            // below needs in order to ever return true.
            portScanExecutor.shutdown();

            new Thread(() -> {
                try {
                    // Waits up to 20 s, then interrupts the remaining probes and waits up to 5 s
                    // more.
                    if (!portScanExecutor.awaitTermination(PORT_SCAN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                        Log.w(LOG_TAG, "Port scan timeout reached. Forcing shutdown.");
                        portScanExecutor.shutdownNow();
                        if (!portScanExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                            Log.e(LOG_TAG,"Port scan executor did not terminate after force.");
                        }
                    }
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "Port scan termination interrupted.");
                    portScanExecutor.shutdownNow();
                    Thread.currentThread().interrupt();
                } finally {
                    Log.i(LOG_TAG, "Port scan finished.");
                    isPortScanning.set(false);
                    if (isDiscovering.get()) {
                        finishDiscovery(false);
                    }
                }
            }).start();

        } catch (Exception e) {
            Log.e(LOG_TAG, "Error starting port scan", e);
            isPortScanning.set(false);
            finishDiscovery(true);
        }
    }

    private void stopPortScan() {
        if (portScanExecutor != null && !portScanExecutor.isTerminated()) {
            Log.w(LOG_TAG, "Attempting to stop port scan executor.");
            // shutdownNow interrupts running probes and discards the queued ones. Discarded tasks
            // of fallbackToPortScan never count down, so finishDiscovery drains the latch
            // afterwards through stopPortScanExecutor.
            portScanExecutor.shutdownNow();
            try {
                // Blocks the caller for up to 2 s; a pool that does not stop in that time is only
                // logged.
                if (!portScanExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                    Log.e(LOG_TAG, "Port scan executor did not terminate gracefully after stop request.");
                }
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "Interrupted while waiting for port scan executor termination.");
                Thread.currentThread().interrupt();
            }
        }
        isPortScanning.set(false);
    }

    private void stopPortScanExecutor() {
        isPortScanRunning.set(false);
        if (portScanExecutor != null && !portScanExecutor.isShutdown()) {
            try {
                portScanExecutor.shutdownNow();
                Log.d(LOG_TAG, "Port scan executor shutdown requested.");
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error shutting down port scan executor", e);
            }
        }
        // Reset latch, aby oczekujący wątek nie wisiał wiecznie
        if (portScanLatch != null) {
            // Counting down to zero releases the completion thread's await, which would otherwise
            // wait the full 20 s for tasks that shutdownNow removed.
            while(portScanLatch.getCount() > 0) {
                portScanLatch.countDown();
            }
        }
    }

    // ------------------------------------
    // --- METODY POMOCNICZE PORT SCAN ---
    // ------------------------------------

    /** Sprawdza, czy pod danym adresem i portem nasłuchuje drukarka. */
    private void checkPort(String ipAddress, int port) {
        // Probes that start after discovery has ended return without connecting.
        if (!isDiscovering.get()) return;

        Socket checkSocket = null;
        try {
            checkSocket = new Socket();
            checkSocket.connect(new InetSocketAddress(ipAddress, port), PORT_SCAN_CONNECT_TIMEOUT_MS);
            Log.i(LOG_TAG, "Port Scan Found Printer at: " + ipAddress + ":" + port);
            JSObject printer = new JSObject();
            printer.put("ipAddress", ipAddress);
            printer.put("port", port);
            // Unlike fallbackToPortScan results, these objects carry modelName and discoveryType,
            // and macAddress is always present, empty when not found.
            printer.put("modelName", "Generic Printer (Port Scan)");
            printer.put("discoveryType", "PortScan");
            // The ARP lookup is used here instead of querying the printer over the open socket.
            String macAddress = getMacFromPing(ipAddress);
            if (macAddress != null) {
                printer.put("macAddress", macAddress);
                Log.i(LOG_TAG, "Successfully retrieved MAC for " + ipAddress + ": " + macAddress);
            } else {
                printer.put("macAddress", "");
                Log.w(LOG_TAG, "Could not retrieve MAC for " + ipAddress);
            }
            addResultIfNotDuplicate(printer);
        } catch (IOException e) {
            // Port zamknięty lub host nieosiągalny
        } finally {
            if (checkSocket != null) {
                try {
                    checkSocket.close();
                } catch (IOException ignored) {}
            }
        }
    }

    /** Pinguje host, aby trafił do cache ARP, i odczytuje z niego adres MAC. */
    private String getMacFromPing(String ipAddress) {
        try {
            // If the host answers within 500 ms, the ARP cache is read. Otherwise null is returned
            // without reading it.
            if (InetAddress.getByName(ipAddress).isReachable(500)) {
                Log.d(LOG_TAG, "Ping successful for " + ipAddress + ", attempting ARP cache lookup.");
                return getMacFromArpCache(ipAddress);
            }
            Log.w(LOG_TAG, "Ping failed for " + ipAddress + " (or timeout), MAC address likely unavailable.");
        } catch (UnknownHostException e) {
            Log.e(LOG_TAG, "Error resolving host for ping: " + ipAddress, e);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error during ping for " + ipAddress + ": " + e.getMessage());
        }
        return null;
    }

    /** Szuka adresu MAC dla podanego IP w /proc/net/arp. */
    private String getMacFromArpCache(String ipAddress) {
        BufferedReader reader = null;
        try {
            File arpFile = new File("/proc/net/arp");
            if (!arpFile.exists() || !arpFile.canRead()) {
                Log.e(LOG_TAG, "ARP cache file /proc/net/arp does not exist or is not readable.");
                return null;
            }
            reader = new BufferedReader(new FileReader(arpFile));
            // The first line of /proc/net/arp is the column header, not an entry.
            reader.readLine(); // Pomiń nagłówek
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("\\s+");
                if (parts.length >= 4 && parts[0].equals(ipAddress)) {
                    String mac = parts[3];
                    if (mac != null && mac.matches("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}") && !mac.equals("00:00:00:00:00:00")) {
                        Log.d(LOG_TAG, "Found MAC in ARP cache for " + ipAddress + ": " + mac.toUpperCase());
                        return mac.toUpperCase();
                    }
                    Log.w(LOG_TAG, "Invalid or placeholder MAC found in ARP cache for " + ipAddress + ": " + mac);
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error reading ARP cache: " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {}
            }
        }
        Log.w(LOG_TAG, "MAC address for " + ipAddress + " not found in ARP cache.");
        return null;
    }

    /** Próbuje pobrać adres MAC drukarki poprzez komendy ESC/POS (predefiniowane). */
    private String getMacFromPrinter(String ipAddress, int port, Socket existingSocket) {
        // A socket passed in is reused and left open, and a socket opened here is closed in the
        // finally block. The socketCreatedHere flag records which of the two cases applies.
        Socket socket = null; // To będzie socket faktycznie używany
        boolean socketCreatedHere = false; // Flaga, czy socket jest tworzony w tej metodzie

        try {
            if (existingSocket == null || existingSocket.isClosed() || !existingSocket.isConnected()) {
                Log.d(LOG_TAG, "getMacFromPrinter: Reusing socket failed or socket not provided. Creating new socket for " + ipAddress);
                socket = new Socket();
                // Ustaw timeout TYLKO przy tworzeniu nowego gniazda
                socket.connect(new InetSocketAddress(ipAddress, port), 3000); // 3-sekundowy timeout
                // The flag is set only after the connect succeeds, so a failed connect leaves
                // nothing marked for closing.
                socketCreatedHere = true;
                Log.d(LOG_TAG, "getMacFromPrinter: New socket connected successfully for " + ipAddress);
            } else {
                socket = existingSocket; // Użyj przekazanego, jeśli jest OK
                Log.d(LOG_TAG, "getMacFromPrinter: Reusing existing connected socket for " + ipAddress);
            }

            // This also changes the read timeout of a socket passed in by the caller. Each read
            // below then waits at most 5 s.
            socket.setSoTimeout(5000); // Ustaw timeout na odczyt (np. 5 sekund)

            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();

            // --- Wysyłaj predefiniowane komendy i czekaj na odpowiedź ---
            byte[] responseBuffer = new byte[256]; // Bufor na odpowiedź
            int bytesRead;

            // --- Komenda 1: GS I 1 ---
            byte[] commandBytes = {0x1D, 0x49, 0x01};
            // One command, then a single read of up to 256 bytes. A reply that arrives in several
            // TCP segments is only seen as far as that read returns.
            Log.d(LOG_TAG, "Sending GS I 1 command to: " + ipAddress + ":" + port);
            out.write(commandBytes);
            out.flush();
            bytesRead = in.read(responseBuffer);
            // A read returns -1 when the printer closes the stream. A printer that stays silent
            // throws SocketTimeoutException after 5 s instead, which skips the second command
            // entirely.
            if (bytesRead > 0) {
                // Logowanie surowej odpowiedzi
                StringBuilder hexResponse = new StringBuilder();
                for(int i=0; i < bytesRead; i++) hexResponse.append(String.format("%02X ", responseBuffer[i]));
                Log.d(LOG_TAG, "GS I response (" + bytesRead + " bytes) from " + ipAddress + ": " + hexResponse.toString().trim());
                try { Log.d(LOG_TAG, "GS I response (ASCII): " + new String(responseBuffer, 0, bytesRead, "ASCII"));} catch (Exception ignored) {}

                // Returns on the first MAC found, so the second command is sent only when the
                // first reply yields none.
                String mac = extractMacFromResponseBytes(responseBuffer, bytesRead);
                if (mac != null) {
                    Log.d(LOG_TAG, "MAC found from GS I response for " + ipAddress);
                    return mac; // Zwróć znaleziony MAC
                } else {
                    Log.d(LOG_TAG, "MAC not found in GS I response for " + ipAddress + ". Trying GS(k...");
                }
            } else {
                Log.w(LOG_TAG, "No response to GS I from printer at " + ipAddress + ":" + port + ". Trying GS(k...");
            }
            // --- Koniec Komendy 1 ---

            // --- Komenda 2: GS ( k ---
            byte[] commandBytes2 = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x52, 0x30};
            // Sent on the same socket and read with the same 5 s limit as the first command.
            Log.d(LOG_TAG, "Sending GS ( k command to: " + ipAddress + ":" + port);
            out.write(commandBytes2);
            out.flush();
            bytesRead = in.read(responseBuffer);
            if (bytesRead > 0) {
                // Logowanie surowej odpowiedzi
                StringBuilder hexResponse = new StringBuilder();
                for(int i=0; i < bytesRead; i++) hexResponse.append(String.format("%02X ", responseBuffer[i]));
                Log.d(LOG_TAG, "GS ( k response (" + bytesRead + " bytes) from " + ipAddress + ": " + hexResponse.toString().trim());
                try { Log.d(LOG_TAG, "GS ( k response (ASCII): " + new String(responseBuffer, 0, bytesRead, "ASCII"));} catch (Exception ignored) {}

                String mac = extractMacFromResponseBytes(responseBuffer, bytesRead);
                if (mac != null) {
                    Log.d(LOG_TAG, "MAC found from GS ( k response for " + ipAddress);
                    return mac;
                }
            } else {
                Log.w(LOG_TAG, "No response to GS ( k from printer at " + ipAddress + ":" + port);
            }
            // --- Koniec Komendy 2 ---

        } catch (SocketTimeoutException e) {
            // A timeout on either read ends the query and returns null, the same as a failed
            // connect.
            Log.w(LOG_TAG, "Timeout querying printer " + ipAddress + ":" + port + " for info: " + e.getMessage());
        } catch (IOException e) {
            Log.e(LOG_TAG, "I/O Error querying printer " + ipAddress + ":" + port + " for info: " + e.getMessage());
        } finally {
            // Zamknij tylko jeśli utworzyliśmy go w tej metodzie
            if (socketCreatedHere && socket != null && !socket.isClosed()) {
                // A socket passed in is left open for the caller to close.
                try {
                    socket.close();
                    Log.d(LOG_TAG, "getMacFromPrinter: Closed newly created socket for " + ipAddress);
                } catch (IOException ce) {
                    Log.w(LOG_TAG, "Error closing newly created socket for " + ipAddress + ": " + ce.getMessage());
                }
            }
        }

        // Nie udało się znaleźć MAC żadną z komend
        Log.w(LOG_TAG, "Failed to retrieve MAC from printer " + ipAddress + " using tested ESC/POS commands.");
        return null;
    }

    /** Próbuje wyekstrahować adres MAC z bajtów odpowiedzi drukarki. */
    private String extractMacFromResponseBytes(byte[] responseBytes, int length) {
        // Tries a textual MAC first. Only if none is found does it slide a six-byte window over
        // the raw bytes. Responses shorter than six bytes without a textual MAC give null.
        try {
            // 1. Spróbuj zinterpretować jako ASCII i poszukać wzorca regex (najpewniejsze)
            String response = new String(responseBytes, 0, length, "ASCII");
            // Accepts colon or dash separators. The match is upper-cased and dashes become colons,
            // so "aa-bb-cc-dd-ee-ff" returns "AA:BB:CC:DD:EE:FF".
            Pattern macPattern = Pattern.compile("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}");
            Matcher matcher = macPattern.matcher(response);
            if (matcher.find()) {
                String mac = matcher.group(0).toUpperCase().replace('-', ':'); // Ujednolicenie do :
                if (!mac.equals("00:00:00:00:00:00")) { // Prosta walidacja
                    Log.d(LOG_TAG, "Found MAC via ASCII regex: " + mac);
                    return mac;
                }
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not parse response as ASCII or match regex: " + e.getMessage());
            // Kontynuuj do prób binarnych, jeśli ASCII zawiedzie
        }

        // 2. Spróbuj znaleźć MAC jako 6 kolejnych bajtów, które wyglądają jak adres (mniej pewne)
        for(int i = 0; i <= length - 6; i++) {
            // Each window is formatted as six two-digit upper-case hex pairs joined by colons. The
            // first window that passes the pattern and is not all zeros is returned, scanning from
            // offset 0 to length − 6.
            StringBuilder mac = new StringBuilder();
            for(int j=0; j<6; j++) {
                mac.append(String.format("%02X", responseBytes[i+j]));
                if (j<5) mac.append(":");
            }
            String potentialMac = mac.toString();
            // Sprawdź, czy wygląda jak MAC
            if(potentialMac.matches("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}") && !potentialMac.equals("00:00:00:00:00:00") ) {
                Log.d(LOG_TAG, "Found potential MAC via byte sequence heuristic at offset " + i + ": " + potentialMac);
                return potentialMac; // Zwracamy pierwszy znaleziony wzorzec (ostrożnie!)
            }
        }

        Log.w(LOG_TAG, "No valid MAC address pattern found in response bytes (" + length + " bytes).");
        return null;
    }

    // Klasa pomocnicza
    private static class NetworkInfo {
        String ipAddress;
        /**
         * A value of -1 means no prefix length was determined.
         */
        int prefixLength = -1;
    }

    /** Pobiera bazę podsieci z adresu IP Wi-Fi */
    private String getSubnet(Context context) {
        // Returns the first three octets of the Wi-Fi IPv4 address, or null when Wi-Fi is
        // unavailable or reports address 0.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            Log.e(LOG_TAG, "WifiManager not available");
            return null;
        }
        WifiInfo wi = wm.getConnectionInfo();
        if (wi == null) {
            Log.e(LOG_TAG, "WifiInfo not available");
            return null;
        }
        int ip = wi.getIpAddress();
        if (ip == 0) {
            Log.e(LOG_TAG, "IP address is 0, not connected?");
            return null;
        }

        String ipStr = String.format("%d.%d.%d.%d",
                (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));

        return ipStr.substring(0, ipStr.lastIndexOf('.'));
    }

    // --- Typy usług NSD ---
    private static final String[] NSD_SERVICE_TYPES = {
            "_printer._tcp."        // dodaj inne jeśli potrzebne
    };
    /**
     * Each entry of NSD_SERVICE_TYPES gets this long before its timeout moves the sequence on.
     * currentServiceTypeIndex, reset by discoverPrinters, tracks the current entry.
     */
    private static final long NSD_DISCOVERY_TIMEOUT_MS = 10000; // 10 sekund timeout dla każdego typu

    // Zmienna indeksująca sekwencję typów NSD
    private int currentServiceTypeIndex = 0;
}
