// Stand-in for Capacitor's Plugin (its runtime can't be built here): knows the activity it runs in.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    Context context;

    public Context getContext() {
        return context;
    }
}
