/*
 * Checks the path from app start to the widget. MainActivity registers the plugin, and a bridge
 * call to WidgetAppteczka's odswiez must resolve the call. It must also redraw a widget placed
 * beforehand from stored data and set the refresh alarm.
 */
package pl.brasanex.leki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.brasanex.leki.WidgetHarmonogramuTest.*;

import android.os.Looper;

import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void aplikacjaProsiWtyczkeOOdswiezenie() throws Exception {
        int id = postawWidget();
        zapisz(DZIS, 0, pozycja("a", "23:59", ""));
        MainActivity aplikacja = Robolectric.buildActivity(MainActivity.class).setup().get();
        PluginCall wywolanie = new PluginCall();
        aplikacja.getBridge().callPluginMethod("WidgetAppteczka", "odswiez", wywolanie);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wywolanie.isResolved());
        assertEquals("23:59 Lek a 500 mg · 1 tabl.\n", wiersze(id));
        // The refresh alarm is expected five seconds after the 23:59 dose time.
        assertEquals(dzisO(0, 23, 59, 5), budzikOdswiezenia().triggerAtTime / 1000);
    }
}
