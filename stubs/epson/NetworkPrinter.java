// Stand-in for an Epson network printer (ESC/POS over TCP): a server on one loopback address that answers the
// status queries DLE EOT 1 and 2 and the identity query GS I n with its MAC address, and prints all else it receives.
// Start: java stubs/epson/NetworkPrinter.java [host 127.0.0.1] [port 9100] [MAC] [offline] [cover-open] [paper-end] [error]
package epson;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class NetworkPrinter implements Closeable {

    private static final int DLE = 0x10, EOT = 0x04, GS = 0x1D, I = 0x49;

    public volatile String mac;
    public volatile boolean offline, coverOpen, paperEnd, error;

    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /** Listens on host:port, a loopback address only, a thread a connection. */
    public NetworkPrinter(String host, int port, String mac) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress()) {
            throw new IllegalArgumentException("The printer stand-in listens on loopback addresses only: " + host);
        }
        this.mac = mac;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        startDaemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket connection = server.accept();
                    startDaemon(() -> serve(connection));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    private static void startDaemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    /** Printer status: fixed bits 0x12, plus 0x08 when offline. */
    private int printerStatus() {
        return 0x12 | (offline ? 0x08 : 0);
    }

    /** Offline cause: fixed bits 0x12, plus 0x04 cover open, 0x20 paper end, 0x40 error. */
    private int offlineCause() {
        return 0x12 | (coverOpen ? 0x04 : 0) | (paperEnd ? 0x20 : 0) | (error ? 0x40 : 0);
    }

    private void serve(Socket connection) {
        try (connection; InputStream in = connection.getInputStream(); OutputStream out = connection.getOutputStream()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                int second = -1;
                int n = -1;
                if (b == DLE || b == GS) {
                    second = in.read();
                    if (second == (b == DLE ? EOT : I)) {
                        n = in.read();
                    }
                }
                if (b == DLE && second == EOT && (n == 1 || n == 2)) {
                    out.write(n == 1 ? printerStatus() : offlineCause());
                } else if (b == GS && second == I && n != -1) {
                    out.write(mac.getBytes(StandardCharsets.US_ASCII));
                } else {
                    for (int x : new int[] {b, second, n}) {
                        if (x != -1) {
                            data.write(x);
                        }
                    }
                }
                out.flush();
                if (in.available() == 0) {
                    print(data.toByteArray());
                    data.reset();
                }
            }
            print(data.toByteArray());
        } catch (IOException e) {
            System.err.println("Printer stand-in: " + e.getMessage());
        }
    }

    /** Print data: kept for tests, and written out, printable text as it is and other bytes as hex. */
    private synchronized void print(byte[] data) {
        received.write(data, 0, data.length);
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(b == '\n' || (b >= 0x20 && b < 0x7F) ? String.valueOf((char) b) : String.format("[%02X]", b));
        }
        System.out.print(text);
        System.out.flush();
    }

    /** All the print data received so far, commands left out. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        List<String> states = Arrays.asList(args);
        NetworkPrinter printer = new NetworkPrinter(args.length > 0 ? args[0] : "127.0.0.1",
                args.length > 1 ? Integer.parseInt(args[1]) : 9100, args.length > 2 ? args[2] : "02:00:00:00:00:01");
        printer.offline = states.contains("offline");
        printer.coverOpen = states.contains("cover-open");
        printer.paperEnd = states.contains("paper-end");
        printer.error = states.contains("error");
        System.out.println("Printer stand-in on " + printer.server.getLocalSocketAddress() + ", MAC " + printer.mac);
        Thread.currentThread().join();
    }
}
