/*
 * Drives the schedule widget through Robolectric's shadow widget manager and supplies the fixtures
 * the other tests import. zapisz writes a day summary and app state into the widget's preferences.
 * postawWidget, ustawWysokosc and tapnijZnak act as the home screen would. naglowek, wiersze,
 * odczytaj and budzikOdswiezenia read back what the widget drew, stored or scheduled.
 */
package pl.brasanex.leki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Widget jak go prowadzi Android. Pory 00:00 (minęła) i 23:59 (przed nami). */
@RunWith(RobolectricTestRunner.class)
public class WidgetHarmonogramuTest {

    /**
     * Today's date in the yyyy-MM-dd form used both for the summary's data field and as the log's
     * day key.
     */
    static final String DZIS = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    static Application kontekst() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowAppWidgetManager widgety() {
        return shadowOf(AppWidgetManager.getInstance(kontekst()));
    }

    /**
     * Builds one summary entry as JSON text. Every entry gets the name "Lek " plus lekId, 500 mg,
     * 1 tabl. and a fixed colour, so only id, time and status vary; an empty status means the dose
     * is unmarked.
     */
    static String pozycja(String lekId, String czas, String status) {
        return "{\"lekId\":\"" + lekId + "\",\"czas\":\"" + czas + "\",\"nazwa\":\"Lek " + lekId
            + "\",\"moc\":\"500 mg\",\"ile\":\"1 tabl.\",\"kolor\":\"#D9534F\",\"status\":\"" + status + "\"}";
    }

    /** Zapisuje podsumowanie dnia i stan aplikacji z lekami a i b. */
    static void zapisz(String data, int wziete, String... pozycje) {
        // plan is the entry count, while wziete is taken as given, unchecked against the statuses.
        // The state holds drug a (2 per dose, stock 20) and drug b (1 per dose, stock 5) with an
        // empty log.
        WidgetHarmonogramu.magazyn(kontekst()).edit()
            .putString("appteczka-widget", "{\"data\":\"" + data + "\",\"plan\":" + pozycje.length
                + ",\"wziete\":" + wziete + ",\"pozycje\":[" + String.join(",", pozycje) + "]}")
            .putString("pora-stan-v1", "{\"leki\":[{\"id\":\"a\",\"naDawke\":2,\"zapas\":20},"
                + "{\"id\":\"b\",\"naDawke\":1,\"zapas\":5}],\"dziennik\":{},\"zapisano\":0}")
            .commit();
    }

    static JSONObject odczytaj(String klucz) throws Exception {
        // Fails if the key was never written, since getString then yields null.
        return new JSONObject(WidgetHarmonogramu.magazyn(kontekst()).getString(klucz, null));
    }

    static int postawWidget() {
        // Creating the widget runs the provider's update, so tests can read its views straight
        // after placing it.
        return widgety().createWidget(WidgetHarmonogramu.class, R.layout.widget_harmonogram);
    }

    static void odswiez() {
        WidgetHarmonogramu.odswiezWszystkie(kontekst());
        // Idling the main looper delivers broadcasts and posted work before results are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String tekst(View widok, int id) {
        TextView pole = widok.findViewById(id);
        // Hidden fields read as empty, so assertions only see what is on screen.
        return pole.getVisibility() == View.VISIBLE ? pole.getText().toString() : "";
    }

    /** Godzina, nazwa i opis każdego pokazanego wiersza. */
    static String wiersze(int widgetId) {
        // Each row ends in a newline, so a widget with no rows gives an empty string.
        ViewGroup wiersze = widgety().getViewFor(widgetId).findViewById(R.id.widget_wiersze);
        StringBuilder opis = new StringBuilder();
        for (int i = 0; i < wiersze.getChildCount(); i++) {
            View wiersz = wiersze.getChildAt(i);
            opis.append(tekst(wiersz, R.id.wiersz_czas)).append(' ')
                .append(tekst(wiersz, R.id.wiersz_nazwa)).append(' ')
                .append(tekst(wiersz, R.id.wiersz_opis)).append('\n');
        }
        return opis.toString();
    }

    /** Tytuł, licznik i komunikat widgetu. */
    static String naglowek(int widgetId) {
        View widok = widgety().getViewFor(widgetId);
        // Fields joined with |, e.g. "DZIŚ|1/2|" when the message is hidden.
        return tekst(widok, R.id.widget_tytul) + "|" + tekst(widok, R.id.widget_licznik)
            + "|" + tekst(widok, R.id.widget_komunikat);
    }

    static void ustawWysokosc(int widgetId, int wysokosc) {
        Bundle opcje = new Bundle();
        // Only the maximum height is set; the resize test shows one row at the default size and
        // four at 210.
        opcje.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, wysokosc);
        AppWidgetManager.getInstance(kontekst()).updateAppWidgetOptions(widgetId, opcje);
    }

    static void tapnijZnak(int widgetId, int wiersz) {
        ViewGroup wiersze = widgety().getViewFor(widgetId).findViewById(R.id.widget_wiersze);
        // Clicks the mark icon in the given row, then idles the looper so the resulting broadcast
        // is handled.
        wiersze.getChildAt(wiersz).findViewById(R.id.wiersz_znak).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ScheduledAlarm budzikOdswiezenia() {
        AlarmManager alarmy = kontekst().getSystemService(AlarmManager.class);
        // The refresh alarm is told apart by its action, AKCJA_ODSWIEZ; null when none is
        // scheduled.
        for (ScheduledAlarm budzik : shadowOf(alarmy).getScheduledAlarms()) {
            if (WidgetHarmonogramu.AKCJA_ODSWIEZ.equals(
                    shadowOf(budzik.operation).getSavedIntent().getAction())) {
                return budzik;
            }
        }
        return null;
    }

    /**
     * Returns seconds, so callers compare against triggerAtTime / 1000 and ignore the milliseconds
     * Calendar.getInstance carries over.
     */
    static long dzisO(int dniPozniej, int godzina, int minuta, int sekunda) {
        Calendar kiedy = Calendar.getInstance();
        kiedy.add(Calendar.DATE, dniPozniej);
        kiedy.set(Calendar.HOUR_OF_DAY, godzina);
        kiedy.set(Calendar.MINUTE, minuta);
        kiedy.set(Calendar.SECOND, sekunda);
        return kiedy.getTimeInMillis() / 1000;
    }

    @Test
    public void rysujeDzisiejszyPlan() {
        // Dose a is taken, so only b remains as a row, and the counter shows wziete over plan.
        zapisz(DZIS, 1, pozycja("a", "00:00", "taken"), pozycja("b", "23:59", ""));
        int id = postawWidget();
        assertEquals("DZIŚ|1/2|", naglowek(id));
        assertEquals("23:59 Lek b 500 mg · 1 tabl.\n", wiersze(id));
    }

    @Test
    public void pokazujeKomunikatyInnychStanow() {
        int id = postawWidget();
        String otworz = "DZIŚ|—|Otwórz APPteczkę,\nżeby zobaczyć dzisiejszy plan";
        assertEquals(otworz, naglowek(id));
        // A summary from another day shows the same open-the-app message as no data at all.
        zapisz("2000-01-01", 0, pozycja("a", "23:59", ""));
        odswiez();
        assertEquals(otworz, naglowek(id));
        zapisz(DZIS, 0);
        odswiez();
        assertEquals("DZIŚ|—|Dziś nie masz\nnic w planie", naglowek(id));
        zapisz(DZIS, 1, pozycja("a", "00:00", "taken"));
        odswiez();
        assertEquals("PLAN WYKONANY|1/1|Wszystko na dziś wzięte", naglowek(id));
        assertEquals("", wiersze(id));
        // One past unmarked dose with another still ahead gives the singular overdue title.
        zapisz(DZIS, 0, pozycja("a", "00:00", ""), pozycja("b", "23:59", ""));
        odswiez();
        assertEquals("ZALEGŁA DAWKA|0/2|", naglowek(id));
        // Skipped dose b is not counted as overdue, leaving a and c, hence the plural title; the
        // counter still shows 0/3 from wziete and plan.
        zapisz(DZIS, 0, pozycja("a", "00:00", ""), pozycja("b", "00:00", "skipped"),
            pozycja("c", "00:00", ""));
        odswiez();
        assertEquals("ZALEGŁE DAWKI|0/3|", naglowek(id));
        TextView licznik = widgety().getViewFor(id).findViewById(R.id.widget_licznik);
        // In this overdue state the counter uses the orange colour.
        assertEquals(kontekst().getColor(R.color.widget_pomarancz), licznik.getCurrentTextColor());
    }

    @Test
    public void zmianaRozmiaruPokazujeTyleWierszyIleSieMiesci() {
        zapisz(DZIS, 2, pozycja("a", "00:00", "taken"), pozycja("b", "00:00", "taken"),
            pozycja("c", "23:57", ""), pozycja("d", "23:58", ""), pozycja("e", "23:59", ""));
        int id = postawWidget();
        // Jeden wiersz: pierwsza dawka bez statusu.
        assertEquals("23:57 Lek c 500 mg · 1 tabl.\n", wiersze(id));
        // Resizing goes through updateAppWidgetOptions alone, which must redraw the widget with no
        // explicit refresh.
        ustawWysokosc(id, 210);
        // Cztery wiersze: lista cofnięta, żeby wypełnić wszystkie.
        assertEquals("00:00 Lek b 500 mg · 1 tabl.\n23:57 Lek c 500 mg · 1 tabl.\n"
            + "23:58 Lek d 500 mg · 1 tabl.\n23:59 Lek e 500 mg · 1 tabl.\n", wiersze(id));
    }

    @Test
    public void tapniecieZnakuPrzelaczaDawke() throws Exception {
        zapisz(DZIS, 0, pozycja("a", "23:58", ""), pozycja("b", "23:59", ""));
        int id = postawWidget();
        ustawWysokosc(id, 130);
        tapnijZnak(id, 0);
        JSONObject stan = odczytaj("pora-stan-v1");
        JSONObject wpis = stan.getJSONObject("dziennik").getJSONObject(DZIS).getJSONObject("a|23:58");
        assertEquals("taken", wpis.getString("status"));
        // Taking dose a subtracts its naDawke of 2 from a stock of 20; the untap below adds the 2
        // back.
        assertEquals(18, stan.getJSONArray("leki").getJSONObject(0).getInt("zapas"));
        // zapisano starts at 0 in the fixture, so a positive value shows the widget stamped the
        // change.
        assertTrue(stan.getLong("zapisano") > 0);
        // The summary is rewritten too, which is why the header reads 1/2 without the app.
        assertEquals("taken", odczytaj("appteczka-widget").getJSONArray("pozycje")
            .getJSONObject(0).getString("status"));
        assertEquals("DZIŚ|1/2|", naglowek(id));

        // A second tap on the same row sets the status to null and restores the stock to 20.
        tapnijZnak(id, 0);
        stan = odczytaj("pora-stan-v1");
        assertTrue(stan.getJSONObject("dziennik").getJSONObject(DZIS)
            .getJSONObject("a|23:58").isNull("status"));
        assertEquals(20, stan.getJSONArray("leki").getJSONObject(0).getInt("zapas"));
        assertEquals("DZIŚ|0/2|", naglowek(id));
    }

    @Test
    public void tapniecieKartyOtwieraAplikacje() {
        int id = postawWidget();
        widgety().getViewFor(id).findViewById(R.id.widget_karta).performClick();
        assertEquals(MainActivity.class.getName(),
            shadowOf(kontekst()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void budzikOdswiezaWNajblizszejPorze() throws Exception {
        // With 00:00 past and 23:59 ahead, the refresh alarm lands at 23:59:05 today, 5 s after
        // the next unmarked dose.
        zapisz(DZIS, 0, pozycja("a", "00:00", ""), pozycja("b", "23:59", ""));
        int id = postawWidget();
        assertEquals(dzisO(0, 23, 59, 5), budzikOdswiezenia().triggerAtTime / 1000);

        zapisz(DZIS, 1, pozycja("a", "00:00", ""), pozycja("b", "23:59", "taken"));
        // Firing the alarm redraws from the newly stored summary. Dose b is now taken, so only
        // past dose a stays overdue. With no unmarked dose ahead today, the next alarm moves to
        // 00:01 tomorrow.
        budzikOdswiezenia().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ZALEGŁA DAWKA|1/2|", naglowek(id));
        assertEquals(dzisO(1, 0, 1, 0), budzikOdswiezenia().triggerAtTime / 1000);
    }
}
