package pl.brasanex.leki;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Start aplikacji: mostek Capacitora z wtyczką widgetu. */
public class MainActivity extends BridgeActivity {
    /**
     * Must come before super.onCreate, which creates the plugins registered so far.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(WidgetAppteczka.class);
        super.onCreate(savedInstanceState);
    }
}
