package pl.brasanex.leki;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Pomost JS → widget: aplikacja prosi o przerysowanie widgetu i ponowne
 * zaplanowanie jego odświeżenia.
 */
@CapacitorPlugin(name = "WidgetAppteczka")
public class WidgetAppteczka extends Plugin {
    @PluginMethod
    public void odswiez(PluginCall call) {
        // Redraw first, then compute the next alarm from the same stored summary the widgets just
        // drew from.
        WidgetHarmonogramu.odswiezWszystkie(getContext());
        WidgetHarmonogramu.zaplanujNajblizszeOdswiezenie(getContext());
        call.resolve();
    }
}
