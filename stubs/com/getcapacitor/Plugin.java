// Stand-in for Capacitor's Android bridge class com.getcapacitor.Plugin: holds the context that the host hands a plugin.
package com.getcapacitor;

import android.content.Context;

public class Plugin {

    private Context context;

    /** Called by the host (the bridge) before load(). */
    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void load() {
    }

    protected void handleOnDestroy() {
    }
}
