// Stand-in for Capacitor's PluginCall (its runtime can't be built here): one call from the web side.
package com.getcapacitor;

public class PluginCall {
    private boolean resolved;

    /**
     * Only records the resolution here; Capacitor also sends the result back to the web side.
     */
    public void resolve() {
        resolved = true;
    }

    public boolean isResolved() {
        return resolved;
    }
}
