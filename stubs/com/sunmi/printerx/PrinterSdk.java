// Stand-in for the Sunmi printer SDK (com.sunmi.printerx.PrinterSdk): a device with one built-in printer and its cash drawer.
package com.sunmi.printerx;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class PrinterSdk {

    private static final PrinterSdk INSTANCE = new PrinterSdk();

    private volatile Printer printer = new Printer();

    public static PrinterSdk getInstance() {
        return INSTANCE;
    }

    /** Puts a printer into the device, or takes it away with null (as a test does). */
    public void setPrinter(Printer printer) {
        this.printer = printer;
    }

    /** Hands the listener the device's default printer (null when it has none), then its list of printers. */
    public void getPrinter(Context context, PrinterListen listen) throws SdkException {
        Printer current = printer;
        listen.onDefPrinter(current);
        listen.onPrinters(current == null ? Collections.emptyList() : Collections.singletonList(current));
    }

    /** The stand-in binds no service, so there is nothing to release. */
    public void destroy() {
    }

    public interface PrinterListen {
        void onDefPrinter(Printer printer);

        void onPrinters(List<Printer> printers);
    }

    public static class Printer {

        private final CashDrawerApi cashDrawer = new CashDrawerApi();

        public CashDrawerApi cashDrawerApi() {
            return cashDrawer;
        }
    }

    /** The drawer stays open once opened: the cashier closes it by hand. */
    public static class CashDrawerApi {

        private volatile boolean open;

        /** Opens the drawer, then runs the callback when one is given. */
        public void open(Runnable onOpened) throws SdkException {
            open = true;
            if (onOpened != null) {
                onOpened.run();
            }
        }

        public boolean isOpen() throws SdkException {
            return open;
        }
    }
}
