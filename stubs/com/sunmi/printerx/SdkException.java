// Stand-in for the Sunmi printer SDK's com.sunmi.printerx.SdkException: a failure reported by the printer service.
package com.sunmi.printerx;

public class SdkException extends Exception {

    public SdkException(String message) {
        super(message);
    }
}
