package pl.brasanex.leki;

import static org.robolectric.Shadows.shadowOf;
import static pl.brasanex.leki.WidgetHarmonogramuTest.*;

import android.os.Looper;

import com.getcapacitor.PluginCall;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Start aplikacji w jej gospodarzu (Robolectric), poza zwykłymi testami:
 * robi to, co ekran domowy — uruchamia MainActivity, stawia jeden widget
 * (250 dp wysokości), podaje dane z plików -Dpodsumowanie i -Dstan
 * i wypisuje, co widget pokazuje.
 */
@RunWith(RobolectricTestRunner.class)
public class EkranDomowy {

    /**
     * Needs -Dpodsumowanie and -Dstan naming readable files; without them Path.of gets null and
     * throws.
     */
    @Test
    public void uruchom() throws Exception {
        MainActivity aplikacja = Robolectric.buildActivity(MainActivity.class).setup().get();
        int id = postawWidget();
        ustawWysokosc(id, 250);
        // Written under the same keys the widget reads, as the app would save them.
        WidgetHarmonogramu.magazyn(kontekst()).edit()
            .putString("appteczka-widget", Files.readString(Path.of(System.getProperty("podsumowanie"))))
            .putString("pora-stan-v1", Files.readString(Path.of(System.getProperty("stan"))))
            .commit();
        // Aplikacja zapisała dane i prosi wtyczkę o odświeżenie widgetu.
        aplikacja.getBridge().callPluginMethod("WidgetAppteczka", "odswiez", new PluginCall());
        // Runs the posted main-thread work so the widget is redrawn before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("\nWidget: " + naglowek(id).replace("\n", " ").replace("|", " | ")
            + "\n" + wiersze(id) + "Odświeżenie: " + new Date(budzikOdswiezenia().triggerAtTime) + "\n");
    }
}
