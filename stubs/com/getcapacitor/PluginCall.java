// Stand-in for Capacitor's com.getcapacitor.PluginCall: one call from JavaScript, its options and how it settled.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Settled once, by the first resolve or reject, from any thread. */
public class PluginCall {

    private final JSObject data;
    private final CountDownLatch settled = new CountDownLatch(1);
    private volatile JSObject result;
    private volatile String errorMessage;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        String value = data.getString(name);
        return value != null ? value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Integer value = data.getInteger(name);
        return value != null ? value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /** A kept-alive call still settles once here: a promise takes only its first answer. */
    public void setKeepAlive(boolean keepAlive) {
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public synchronized void resolve(JSObject data) {
        if (settled.getCount() > 0) {
            result = data;
            settled.countDown();
        }
    }

    public void reject(String message) {
        reject(message, null);
    }

    public synchronized void reject(String message, Exception exception) {
        if (settled.getCount() > 0) {
            errorMessage = message;
            settled.countDown();
        }
    }

    /** Waits at most the given time for the call to settle; true when it has. */
    public boolean awaitSettled(long timeout, TimeUnit unit) throws InterruptedException {
        return settled.await(timeout, unit);
    }

    /** What the call resolved with, or null while it is pending or when it was rejected. */
    public JSObject getResult() {
        return result;
    }

    /** The message the call was rejected with, or null. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
