// Stand-in for the Sunmi device SDK's woyou.aidlservice.jiuiv5.PrinterSdk, which SunmiSecondScreenPlugin loads by name: the device's cash drawer.
package woyou.aidlservice.jiuiv5;

public class PrinterSdk {

    private static final PrinterSdk INSTANCE = new PrinterSdk();

    private final CashDrawerApi cashDrawer = new CashDrawerApi();

    public static PrinterSdk getInstance() {
        return INSTANCE;
    }

    public CashDrawerApi cashDrawerApi() {
        return cashDrawer;
    }

    /** Public, so that it can be called by reflection. The drawer stays open once opened. */
    public static class CashDrawerApi {

        private volatile boolean open;

        /** Opens the drawer and reports code 0 through the callback when one is given. */
        public void open(PrintResult callback) {
            open = true;
            if (callback != null) {
                callback.onResult(0, "Cash drawer opened");
            }
        }

        public boolean isOpen() {
            return open;
        }

        /** The cashier closes the drawer by hand (as a test does). */
        public void close() {
            open = false;
        }
    }
}
