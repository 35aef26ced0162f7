package com.mivoza.plugins.epsongenericprinter;

import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Capacitor plugin to communicate with generic Epson ESC/POS printers over TCP/IP.
 */
@CapacitorPlugin(name = "EpsonGenericPrinter")
public class EpsonGenericPrinter extends Plugin {

    private static final String LOG_TAG = "EpsonGenericPrinter";
    private static final int DEFAULT_PORT = 9100;
    protected static final int CONNECT_TIMEOUT_MS = 5000; // 5 seconds
    private static final int READ_TIMEOUT_MS = 3000;    // 3 seconds for status reads

    // Printer connection state
    protected volatile Socket printerSocket = null;
    protected volatile OutputStream outputStream = null;
    protected volatile InputStream inputStream = null;

    /**
     * Connects to a printer over TCP/IP. Runs the connection attempt in a background thread.
     * If already connected, it will disconnect first.
     */
    @PluginMethod
    public void connect(final PluginCall call) {
        final String ipAddress = call.getString("ipAddress");
        final int port = call.getInt("port", DEFAULT_PORT);

        if (ipAddress == null || ipAddress.isEmpty()) {
            call.reject("IP address is required.");
            return;
        }

        // Ensure any previous connection is closed
        Log.d(LOG_TAG, "Connect called. Ensuring previous connection is closed.");
        disconnectInternal(); // Close existing connection synchronously first

        // Run the actual connection attempt in a background thread
        new Thread(() -> {
            try {
                Log.i(LOG_TAG, "BG Thread: Attempting to connect to " + ipAddress + ":" + port + "...");
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(ipAddress, port), CONNECT_TIMEOUT_MS);
                socket.setSoTimeout(READ_TIMEOUT_MS); // Set read timeout
                OutputStream os = socket.getOutputStream();
                InputStream is = socket.getInputStream();

                // Assign to class members ONLY upon successful connection, closing one that a
                // connect call made meanwhile has assigned
                synchronized (this) {
                    disconnectInternal();
                    this.outputStream = os;
                    this.inputStream = is;
                    this.printerSocket = socket;
                }

                Log.i(LOG_TAG, "BG Thread: Successfully connected to " + ipAddress + ":" + port);
                call.resolve(); // Resolve the Capacitor call

            } catch (SocketTimeoutException e) {
                Log.e(LOG_TAG, "BG Thread: Connection timed out to " + ipAddress + ":" + port, e);
                disconnectInternal(); // Ensure state is reset
                call.reject("Connection timed out: " + e.getMessage(), e);
            } catch (IOException e) {
                Log.e(LOG_TAG, "BG Thread: Connection failed to " + ipAddress + ":" + port, e);
                disconnectInternal(); // Ensure state is reset
                call.reject("Connection failed: " + e.getMessage(), e);
            } catch (Exception e) {
                Log.e(LOG_TAG, "BG Thread: Unexpected error during connect to " + ipAddress + ":" + port, e);
                disconnectInternal(); // Ensure state is reset
                call.reject("Unexpected connection error: " + e.getMessage(), e);
            }
        }).start();
    }

    /**
     * Disconnects from the printer. Runs in background to avoid blocking.
     */
    @PluginMethod
    public void disconnect(final PluginCall call) {
        // Run disconnect in background too, in case socket close blocks
        new Thread(() -> {
            Log.i(LOG_TAG, "BG Thread: Disconnect command received.");
            disconnectInternal(); // Use the internal synchronous method
            call.resolve(); // Resolve after disconnecting attempt
        }).start();
    }

    /**
     * Sends raw data (expected as Base64) to the printer. Runs in background.
     */
    @PluginMethod
    public void printRaw(final PluginCall call) {
        final String data = call.getString("data");

        if (data == null || data.isEmpty()) {
            Log.w(LOG_TAG, "printRaw called with no data.");
            call.reject("No data provided to print.");
            return;
        }

        // Capture current streams
        final OutputStream currentOutputStream = this.outputStream;
        final Socket currentSocket = this.printerSocket; // For logging/checking

        if (currentSocket == null || !currentSocket.isConnected() || currentOutputStream == null) {
            Log.w(LOG_TAG, "printRaw called but printer is not connected.");
            call.reject("Printer is not connected.");
            return;
        }

        // Run data processing and sending in background
        new Thread(() -> {
            try {
                Log.d(LOG_TAG, "BG Thread: Decoding " + data.length() + " chars Base64 data.");
                byte[] decodedData = Base64.decode(data, Base64.DEFAULT); // Decode Base64

                Log.i(LOG_TAG, "BG Thread: Sending " + decodedData.length + " bytes to printer " + currentSocket.getInetAddress());
                currentOutputStream.write(decodedData);
                currentOutputStream.flush(); // Ensure data is sent

                Log.i(LOG_TAG, "BG Thread: Data sent successfully.");
                call.resolve(); // Resolve the Capacitor call

            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "BG Thread: Base64 decoding failed", e);
                call.reject("Invalid Base64 data provided: " + e.getMessage(), e);
            } catch (IOException e) {
                Log.e(LOG_TAG, "BG Thread: Failed to send data to printer", e);
                call.reject("Failed to send data: " + e.getMessage(), e);
            } catch (Exception e) {
                Log.e(LOG_TAG, "BG Thread: Unexpected error during printRaw", e);
                call.reject("Unexpected printing error: " + e.getMessage(), e);
            }
        }).start();
    }

    /**
     * Requests status from the printer. Runs in background.
     * Uses DLE EOT status requests.
     */
    @PluginMethod
    public void getStatus(final PluginCall call) {
        // Capture current streams
        final OutputStream currentOutputStream = this.outputStream;
        final InputStream currentInputStream = this.inputStream;
        final Socket currentSocket = this.printerSocket;

        if (currentSocket == null || !currentSocket.isConnected() || currentInputStream == null || currentOutputStream == null) {
            Log.w(LOG_TAG, "getStatus called but printer not connected.");
            // Return status where connection/online is false
            JSObject statusObj = new JSObject();
            statusObj.put("isConnected", false);
            statusObj.put("isOnline", false);
            statusObj.put("isCoverOpen", null); // Unknown when disconnected
            statusObj.put("hasPaper", null);
            statusObj.put("isError", null);
            call.resolve(statusObj);
            return;
        }

        new Thread(() -> {
            try {
                // --- Send Status Request Commands ---
                byte[] statusCmd1 = {0x10, 0x04, 0x01}; // Request status byte 1 (Printer status)
                byte[] statusCmd2 = {0x10, 0x04, 0x02}; // Request status byte 2 (Offline cause)

                Log.d(LOG_TAG, "BG Thread: Requesting printer status (DLE EOT 1)...");
                currentOutputStream.write(statusCmd1);
                currentOutputStream.flush();
                int status1 = currentInputStream.read(); // Read first status byte

                if (status1 == -1) {
                    throw new IOException("End of stream reached while reading printer status (Byte 1).");
                }
                Log.d(LOG_TAG, "BG Thread: Received status byte 1: " + status1);

                Log.d(LOG_TAG, "BG Thread: Requesting offline cause (DLE EOT 2)...");
                currentOutputStream.write(statusCmd2);
                currentOutputStream.flush();
                int status2 = currentInputStream.read(); // Read second status byte

                 if (status2 == -1) {
                    throw new IOException("End of stream reached while reading offline cause (Byte 2).");
                }
                Log.d(LOG_TAG, "BG Thread: Received status byte 2: " + status2);


                // --- Parse Status Bits ---
                boolean isOnline = (status1 & 0x08) == 0; // Bit 3 (0x08) check
                boolean isCoverOpen = (status2 & 0x04) != 0; // Bit 2 (0x04) check
                boolean isPaperOut = (status2 & 0x20) != 0; // Bit 5 (0x20) check
                boolean isError = (status2 & 0x40) != 0; // Bit 6 (0x40) check
                boolean hasPaper = !isPaperOut;

                // Determine overall success
                boolean isPrinterFullyOperational = isOnline && !isCoverOpen && hasPaper && !isError;

                JSObject statusObj = new JSObject();
                statusObj.put("isConnected", isPrinterFullyOperational);
                statusObj.put("isOnline", isOnline); // Report raw online status
                statusObj.put("isCoverOpen", isCoverOpen);
                statusObj.put("hasPaper", hasPaper);
                statusObj.put("isError", isError); // Report raw error bit status

                Log.i(LOG_TAG, "BG Thread: Parsed status: " + statusObj.toString());
                call.resolve(statusObj); // Resolve with the status object

            } catch (SocketTimeoutException e) {
                Log.e(LOG_TAG, "BG Thread: Timeout reading status from printer", e);
                disconnectInternal(); // Assume disconnect on timeout
                call.reject("Timeout reading status: " + e.getMessage(), e);
            } catch (IOException e) {
                Log.e(LOG_TAG, "BG Thread: IOException during getStatus", e);
                disconnectInternal(); // Assume disconnect on IO error
                call.reject("Error getting printer status: " + e.getMessage(), e);
            } catch (Exception e) {
                Log.e(LOG_TAG, "BG Thread: Unexpected error during getStatus", e);
                disconnectInternal(); // Assume disconnect on other errors
                call.reject("Unexpected status error: " + e.getMessage(), e);
            }
        }).start();
    }

    /**
     * Tests the connection by attempting to establish a socket connection.
     * Runs in background. Closes the test socket afterwards.
     */
     @PluginMethod
     public void testConnection(PluginCall call) {
        final String ipAddress = call.getString("ipAddress");
        final int port = call.getInt("port", DEFAULT_PORT);

        if (ipAddress == null || ipAddress.isEmpty()) {
            call.reject("IP address is required.");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket testSocket = null;
                OutputStream testOutputStream = null; // Minimal stream usage for test
                InputStream testInputStream = null;  // Minimal stream usage for test

                try {
                    Log.i(LOG_TAG, "Attempting test connection to " + ipAddress + ":" + port + "...");
                    testSocket = new Socket();
                    testSocket.connect(new InetSocketAddress(ipAddress, port), CONNECT_TIMEOUT_MS);

                    // If connection succeeds, try getting streams briefly (helps confirm server is responsive)
                    testSocket.setSoTimeout(READ_TIMEOUT_MS);
                    testOutputStream = testSocket.getOutputStream();
                    testInputStream = testSocket.getInputStream();

                    // Try a quick write/read to check responsiveness
                    Log.d(LOG_TAG, "Sending test command (DLE EOT 1)...");
                    testOutputStream.write(new byte[]{0x10, 0x04, 0x01}); // Use the first status command
                    testOutputStream.flush();
                    int response = testInputStream.read(); // Try reading a response byte
                    if (response == -1) {
                         Log.w(LOG_TAG, "Received -1 (EOS) immediately after test command. Printer might have closed connection.");
                    }
                     Log.d(LOG_TAG, "Received response byte during test: " + response);


                    Log.i(LOG_TAG, "Test connection successful to " + ipAddress + ":" + port);
                    call.resolve();

                } catch (SocketTimeoutException e) {
                    Log.e(LOG_TAG, "Test connection timed out to " + ipAddress + ":" + port, e);
                    call.reject("Test connection timed out: " + e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Test connection failed to " + ipAddress + ":" + port, e);
                    call.reject("Test connection failed: " + e.getMessage(), e);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Unexpected error during testConnection to " + ipAddress + ":" + port, e);
                    call.reject("Unexpected test connection error: " + e.getMessage(), e);
                } finally {
                    Log.d(LOG_TAG, "Closing test socket resources for " + ipAddress);
                    closeSocketResources(testSocket, testOutputStream, testInputStream);
                    // DO NOT modify the main printerSocket etc. from a test connection
                }
            }
        }).start();
     }


    /**
     * Handles the actual disconnection logic, closing streams and socket.
     * This is synchronous.
     */
    private synchronized void disconnectInternal() {
        if (printerSocket != null) {
            Log.i(LOG_TAG, "Closing printer socket and streams for " + printerSocket.getInetAddress());
            // Store references before setting to null
            final Socket socketToClose = printerSocket;
            final OutputStream osToClose = outputStream;
            final InputStream isToClose = inputStream;

            // Clear the main references immediately
            printerSocket = null;
            outputStream = null;
            inputStream = null;

            // Close resources using the stored references
            closeSocketResources(socketToClose, osToClose, isToClose);

        } else {
             Log.d(LOG_TAG, "disconnectInternal called, but socket was already null.");
        }
    }

     /**
     * Helper method to safely close socket resources.
     */
    private void closeSocketResources(Socket socket, OutputStream os, InputStream is) {
        if (os != null) {
            try { os.close(); } catch (IOException e) { Log.w(LOG_TAG, "Error closing output stream: " + e.getMessage()); }
        }
        if (is != null) {
            try { is.close(); } catch (IOException e) { Log.w(LOG_TAG, "Error closing input stream: " + e.getMessage()); }
        }
        if (socket != null && !socket.isClosed()) {
            try { socket.close(); } catch (IOException e) { Log.w(LOG_TAG, "Error closing socket: " + e.getMessage()); }
        }
    }

    /**
     * Ensure cleanup when the plugin is destroyed.
     */
    @Override
    protected void handleOnDestroy() {
        Log.i(LOG_TAG, "Plugin destroyed, ensuring printer is disconnected.");
        disconnectInternal(); // Call synchronous disconnect
        super.handleOnDestroy();
    }
}
