/*
 * Draws today's dose plan on home-screen widgets from a JSON day summary kept in shared
 * preferences. It also marks or unmarks doses when their row icon is tapped, and keeps a one-shot
 * alarm that refreshes the widget. Redraws start from a broadcast (from the app, the alarm or a
 * tap) that reaches onReceive; odswiezWszystkie then sends ACTION_APPWIDGET_UPDATE back to this
 * provider, so onUpdate calls rysuj for each widget id. A tap first rewrites the full app state
 * (dose log, stock), then the widget summary via zaktualizujPodsumowanie, and then sends the mark
 * on a background thread. zaplanujNajblizszeOdswiezenie sets the alarm for the next unmarked dose
 * time, or just after midnight, so the list and overdue colours change without the app running.
 */
package pl.brasanex.leki;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Widget dzisiejszego planu dawek na ekran domowy.
 *
 * Tapnięcie w znak wiersza oznacza dawkę jako wziętą (albo cofa oznaczenie),
 * tapnięcie w kartę otwiera aplikację.
 */
public class WidgetHarmonogramu extends AppWidgetProvider {

    /**
     * Broadcast action for a tap on a row's status icon; zamiarOznaczenia builds it with the
     * lekId, czas and wzieta extras that onReceive reads.
     */
    public static final String AKCJA_OZNACZ = "pl.brasanex.leki.WIDGET_OZNACZ";
    /**
     * Broadcast action fired by the alarm from zaplanujNajblizszeOdswiezenie; it redraws every
     * widget and sets the next alarm.
     */
    public static final String AKCJA_ODSWIEZ = "pl.brasanex.leki.WIDGET_ODSWIEZ";

    /**
     * Preferences file that both keys below are read from and written to: KLUCZ_STANU holds the
     * whole app state and KLUCZ_WIDGETU holds the day summary the widget draws.
     */
    private static final String MAGAZYN = "CapacitorStorage";
    static final String KLUCZ_STANU = "pora-stan-v1";
    private static final String KLUCZ_WIDGETU = "appteczka-widget";

    /** Górny limit wierszy na widgecie. */
    private static final int MAKS_WIERSZY = 5;

    /**
     * Draws each requested widget id, then sets one refresh alarm for all of them; this is also
     * where the broadcast sent by odswiezWszystkie ends up.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            rysuj(context, manager, id);
        }
        zaplanujNajblizszeOdswiezenie(context);
    }

    /**
     * The row count comes from the widget's height in its options bundle, so a resize changes how
     * many doses fit.
     */
    @Override
    public void onAppWidgetOptionsChanged(
        Context context,
        AppWidgetManager manager,
        int appWidgetId,
        Bundle newOptions
    ) {
        // Zmieniono rozmiar widgetu — przerysuj, żeby dopasować ilość wierszy.
        rysuj(context, manager, appWidgetId);
    }

    /**
     * Handles the two custom actions itself and returns early; every other action goes to the base
     * class.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String akcja = intent.getAction();
        if (AKCJA_OZNACZ.equals(akcja)) {
            String lekId = intent.getStringExtra("lekId");
            String czas = intent.getStringExtra("czas");
            boolean aktualnieWziete = intent.getBooleanExtra("wzieta", false);
            // Both extras are needed to find the dose; without them nothing is toggled, but the
            // notification is still cancelled and the widgets redrawn.
            if (lekId != null && czas != null) {
                // Zmień od razu w stanie lokalnym.
                przestawDawke(context, lekId, czas, !aktualnieWziete);
                // Wyślij oznaczenie na wątku w tle; goAsync utrzymuje odbiornik do końca.
                final BroadcastReceiver.PendingResult wynik = goAsync();
                // The date is taken before the thread starts, so the sync names the day of the tap
                // even if it runs past midnight.
                final String dzien = dzisiejszaData();
                new Thread(() -> {
                    try {
                        SynchronizacjaWidgetu.wyslijOznaczenie(
                            context,
                            lekId,
                            czas,
                            dzien
                        );
                    } finally {
                        // Called in finally so the async broadcast is always ended, even when
                        // sending throws.
                        wynik.finish();
                    }
                }).start();
            }
            // Zamknij powiadomienie, z którego przyszło oznaczenie.
            int kasujeId = intent.getIntExtra("powiadomienieId", 0);
            // 0 is the default when the extra is absent, meaning the tap did not come from a
            // notification.
            if (kasujeId != 0) {
                NotificationManager nm = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE
                );
                if (nm != null) {
                    nm.cancel(kasujeId);
                }
            }
            // Redraws from the summary that przestawDawke has just rewritten, so the new status
            // shows without waiting for the sync.
            odswiezWszystkie(context);
            return;
        }
        if (AKCJA_ODSWIEZ.equals(akcja)) {
            odswiezWszystkie(context);
            zaplanujNajblizszeOdswiezenie(context);
            return;
        }
        // The base class dispatches the standard widget broadcasts, including the
        // ACTION_APPWIDGET_UPDATE from odswiezWszystkie, to onUpdate and the other callbacks.
        super.onReceive(context, intent);
    }

    // ---------- RYSOWANIE ----------

    /** Status pozycji ("taken"/"skipped"), pusty gdy brak. */
    static String status(JSONObject item) {
        // A JSON null read with optString comes back as the text "null", so it is mapped to empty,
        // just like a missing or empty status; any non-empty result means the dose is marked.
        String s = item.optString("status", "");
        return (s == null || "null".equals(s)) ? "" : s;
    }

    /**
     * Builds the whole widget from scratch on every call and pushes it with updateAppWidget; each
     * early return covers one of three message states: no or stale summary, an empty plan, or
     * everything taken.
     */
    private void rysuj(Context context, AppWidgetManager manager, int widgetId) {
        String pakiet = context.getPackageName();
        RemoteViews wid = new RemoteViews(pakiet, R.layout.widget_harmonogram);
        JSONObject dane = wczytajPodsumowanie(context);
        // Tap w kartę otwiera aplikację.
        wid.setOnClickPendingIntent(R.id.widget_karta, zamiarAplikacji(context));
        // Clears old rows first, so repeated redraws do not pile up rows from earlier draws.
        wid.removeAllViews(R.id.widget_wiersze);

        // A summary whose "data" is not today's yyyy-MM-dd is treated as missing, so yesterday's
        // plan is never shown after midnight.
        if (dane == null || !dzisiejsza(dane)) {
            pokazKomunikat(
                wid,
                "Otwórz APPteczkę,\nżeby zobaczyć dzisiejszy plan",
                "DZIŚ",
                "—",
                false
            );
            manager.updateAppWidget(widgetId, wid);
            return;
        }

        // "plan" and "wziete" are totals stored in the summary; they are not counted here from the
        // entries.
        JSONArray pozycje = dane.optJSONArray("pozycje");
        int plan = dane.optInt("plan", 0);
        int wziete = dane.optInt("wziete", 0);
        if (pozycje == null || plan == 0) {
            pokazKomunikat(wid, "Dziś nie masz\nnic w planie", "DZIŚ", "—", false);
            manager.updateAppWidget(widgetId, wid);
            return;
        }

        // Minutes since local midnight, e.g. 14:20 gives 860; a dose is overdue when it has no
        // status and its time is strictly earlier.
        int teraz = aktualneMinuty();
        int zalegle = policzZalegle(pozycje, teraz);

        // Nagłówek i licznik; kolor zależy od zaległych dawek.
        wid.setTextViewText(R.id.widget_licznik, wziete + "/" + plan);
        // Overdue doses switch the counter to the orange background and text, and the title to
        // singular for exactly one dose, plural for more.
        if (zalegle > 0) {
            wid.setInt(
                R.id.widget_licznik,
                "setBackgroundResource",
                R.drawable.widget_licznik_tlo_zalegle
            );
            wid.setTextColor(
                R.id.widget_licznik,
                barwa(context, R.color.widget_pomarancz)
            );
            wid.setTextViewText(
                R.id.widget_tytul,
                zalegle == 1 ? "ZALEGŁA DAWKA" : "ZALEGŁE DAWKI"
            );
        } else {
            wid.setInt(R.id.widget_licznik, "setBackgroundResource", R.drawable.widget_licznik_tlo);
            wid.setTextColor(R.id.widget_licznik, barwa(context, R.color.widget_granat));
            // With nothing overdue, the title reads as done only when the taken count equals the
            // plan; otherwise it shows the plain day label.
            wid.setTextViewText(
                R.id.widget_tytul,
                wziete == plan ? "PLAN WYKONANY" : "DZIŚ"
            );
        }

        // Wszystkie dawki wzięte — zamiast listy sam komunikat.
        if (wziete == plan) {
            // Null title and counter keep the values set just above, so the counter still shows
            // e.g. 4/4.
            pokazKomunikat(wid, "Wszystko na dziś wzięte", null, null, true);
            manager.updateAppWidget(widgetId, wid);
            return;
        }

        // Hidden explicitly because this RemoteViews is new and only the message paths make the
        // message visible.
        wid.setViewVisibility(R.id.widget_komunikat, View.GONE);
        int wiersze = ileWierszy(manager.getAppWidgetOptions(widgetId));
        // The window starts at the first unmarked dose, so already handled morning doses scroll
        // off; the loop also stops at the end of the array.
        int pierwszy = pierwszyDoPokazania(pozycje, wiersze);
        for (int i = pierwszy; i < pozycje.length() && i < pierwszy + wiersze; i++) {
            JSONObject pozycja = pozycje.optJSONObject(i);
            // Non-object entries are skipped without taking the place of a row, so such a window
            // shows fewer rows.
            if (pozycja == null) {
                continue;
            }
            wid.addView(R.id.widget_wiersze, zbudujWiersz(context, pozycja, teraz));
        }
        manager.updateAppWidget(widgetId, wid);
    }

    /** Pojedynczy wiersz dawki: godzina, nazwa, opis i znak statusu. */
    private RemoteViews zbudujWiersz(Context context, JSONObject pozycja, int teraz) {
        // Each row is a separate RemoteViews added into the widget_wiersze container.
        RemoteViews wiersz = new RemoteViews(context.getPackageName(), R.layout.widget_wiersz);
        String status = status(pozycja);
        String godzina = pozycja.optString("czas", "");
        boolean zaliczone = "taken".equals(status);
        boolean pominieto = "skipped".equals(status);
        // A row with no status and a time earlier than now is overdue; a dose due at 14:20 is not
        // yet overdue at 14:20.
        boolean zalegle = status.isEmpty() && minutyZCzasu(godzina) < teraz;

        wiersz.setTextViewText(R.id.wiersz_czas, godzina);
        wiersz.setTextViewText(R.id.wiersz_nazwa, pozycja.optString("nazwa", ""));
        String moc = pozycja.optString("moc", "");
        String ile = pozycja.optString("ile", "");
        // Strength and amount are joined with a middle dot; with no strength, only the amount is
        // shown.
        wiersz.setTextViewText(
            R.id.wiersz_opis,
            moc.isEmpty() ? ile : (moc + " · " + ile)
        );
        // Tints the colour dot; a missing or unparseable colour falls back to the same default
        // blue.
        wiersz.setInt(
            R.id.wiersz_kropka,
            "setColorFilter",
            parsujKolor(pozycja.optString("kolor", "#2E6BA8"))
        );

        // Taken and skipped rows are greyed out, overdue rows get an orange time, and upcoming
        // rows use the normal ink colour; each state has its own icon.
        if (zaliczone) {
            wiersz.setImageViewResource(R.id.wiersz_znak, R.drawable.widget_znak_wziety);
            wiersz.setTextColor(R.id.wiersz_czas, barwa(context, R.color.widget_mgla));
            wiersz.setTextColor(R.id.wiersz_nazwa, barwa(context, R.color.widget_mgla));
        } else if (pominieto) {
            wiersz.setImageViewResource(R.id.wiersz_znak, R.drawable.widget_znak_pominiety);
            wiersz.setTextColor(R.id.wiersz_czas, barwa(context, R.color.widget_mgla));
            wiersz.setTextColor(R.id.wiersz_nazwa, barwa(context, R.color.widget_mgla));
        } else if (zalegle) {
            wiersz.setImageViewResource(R.id.wiersz_znak, R.drawable.widget_znak_zalegly);
            wiersz.setTextColor(R.id.wiersz_czas, barwa(context, R.color.widget_pomarancz));
            wiersz.setTextColor(R.id.wiersz_nazwa, barwa(context, R.color.widget_atrament));
        } else {
            wiersz.setImageViewResource(R.id.wiersz_znak, R.drawable.widget_znak_pusty);
            wiersz.setTextColor(R.id.wiersz_czas, barwa(context, R.color.widget_atrament));
            wiersz.setTextColor(R.id.wiersz_nazwa, barwa(context, R.color.widget_atrament));
        }

        // Tap w znak przełącza oznaczenie dawki.
        wiersz.setOnClickPendingIntent(
            R.id.wiersz_znak,
            zamiarOznaczenia(
                context,
                pozycja.optString("lekId", ""),
                godzina,
                zaliczone
            )
        );
        // The tap intent carries the row's current taken flag and the receiver inverts it, so a
        // skipped or empty row becomes taken and a taken row becomes unmarked.
        return wiersz;
    }

    /**
     * Shows the centred message; a null title or counter leaves whatever those views already
     * display.
     */
    private void pokazKomunikat(
        RemoteViews wid,
        String komunikat,
        String tytul,
        String licznik,
        boolean podstawowiec
    ) {
        wid.setViewVisibility(R.id.widget_komunikat, View.VISIBLE);
        wid.setTextViewText(R.id.widget_komunikat, komunikat);
        if (tytul != null) {
            wid.setTextViewText(R.id.widget_tytul, tytul);
        }
        if (licznik != null) {
            wid.setTextViewText(R.id.widget_licznik, licznik);
        }
    }

    // ---------- DANE ----------

    static SharedPreferences magazyn(Context context) {
        // Private mode; every method reads the file fresh through this helper instead of keeping a
        // cached copy.
        return context.getSharedPreferences(MAGAZYN, Context.MODE_PRIVATE);
    }

    /** Podsumowanie dnia zapisane przez aplikację; null gdy brak lub niepoprawne. */
    static JSONObject wczytajPodsumowanie(Context context) {
        // A missing key and JSON that does not parse both give null, which rysuj shows as the
        // open-the-app prompt.
        String tekst = magazyn(context).getString(KLUCZ_WIDGETU, null);
        if (tekst == null) {
            return null;
        }
        try {
            return new JSONObject(tekst);
        } catch (Exception e) {
            return null;
        }
    }

    /** Czy podsumowanie dotyczy dzisiejszej daty. */
    static boolean dzisiejsza(JSONObject dane) {
        // Compares against the local date as yyyy-MM-dd; a summary without "data" never matches.
        return dzisiejszaData().equals(dane.optString("data", ""));
    }

    /**
     * Oznacza dawkę jako wziętą albo cofa oznaczenie w zapisanym stanie aplikacji,
     * koryguje zapas leku i podsumowanie widgetu.
     */
    private void przestawDawke(
        Context context,
        String lekId,
        String czas,
        boolean wzieta
    ) {
        // Works only on existing state; if the app has never saved it, the tap changes nothing
        // locally and the summary is left alone too.
        SharedPreferences magazyn = magazyn(context);
        String tekst = magazyn.getString(KLUCZ_STANU, null);
        if (tekst == null) {
            return;
        }
        try {
            JSONObject stan = new JSONObject(tekst);
            String dzien = dzisiejszaData();
            // Log entries are keyed by medicine id and dose time joined with "|", grouped under
            // the date in "dziennik".
            String klucz = lekId + "|" + czas;
            JSONObject dziennik = stan.optJSONObject("dziennik");
            if (dziennik == null) {
                dziennik = new JSONObject();
                stan.put("dziennik", dziennik);
            }
            JSONObject dzienDziennika = dziennik.optJSONObject(dzien);
            if (dzienDziennika == null) {
                dzienDziennika = new JSONObject();
                dziennik.put(dzien, dzienDziennika);
            }
            JSONObject aktualny = dzienDziennika.optJSONObject(klucz);
            boolean byloWzieta = aktualny != null && "taken".equals(aktualny.optString("status", ""));
            // Returns early when the dose is already in the wanted state, so a repeated tap or an
            // old intent cannot change the stock twice.
            if (byloWzieta == wzieta) {
                return;
            }
            JSONObject nowy = new JSONObject();
            // Un-marking stores a JSON null status and an empty taken time rather than removing
            // the entry; "z" records the change time in UTC.
            nowy.put("status", wzieta ? "taken" : JSONObject.NULL);
            nowy.put("o", wzieta ? aktualnaGodzina() : "");
            nowy.put("z", znacznikISO());
            dzienDziennika.put(klucz, nowy);

            // Skoryguj zapas leku o jedną dawkę.
            JSONArray leki = stan.optJSONArray("leki");
            // Stock changes by one dose of at least 1 unit: with zapas 5 and naDawke 2, taking
            // leaves 3 and un-marking gives 7. Taking never goes below 0, and only the first
            // medicine with that id changes.
            if (leki != null) {
                for (int i = 0; i < leki.length(); i++) {
                    JSONObject lek = leki.optJSONObject(i);
                    if (lek != null && lekId.equals(lek.optString("id", ""))) {
                        int dawka = Math.max(1, lek.optInt("naDawke", 1));
                        int zapas = lek.optInt("zapas", 0);
                        lek.put(
                            "zapas",
                            wzieta ? Math.max(0, zapas - dawka) : (zapas + dawka)
                        );
                        lek.put("zmieniono", znacznikISO());
                        break;
                    }
                }
            }
            // The full state is written back first, and only then is the widget summary brought in
            // line with it.
            stan.put("zapisano", System.currentTimeMillis());
            magazyn.edit().putString(KLUCZ_STANU, stan.toString()).apply();
            zaktualizujPodsumowanie(context, lekId, czas, wzieta);
        } catch (Exception e) {
            // Uszkodzony stan — pomiń.
        }
    }

    /** Aktualizuje status pozycji i licznik wziętych w podsumowaniu widgetu. */
    private void zaktualizujPodsumowanie(
        Context context,
        String lekId,
        String czas,
        boolean wzieta
    ) {
        // Keeps the summary consistent with the state just saved, so a redraw shows the new status
        // without the app.
        SharedPreferences magazyn = magazyn(context);
        String tekst = magazyn.getString(KLUCZ_WIDGETU, null);
        if (tekst == null) {
            return;
        }
        try {
            JSONObject dane = new JSONObject(tekst);
            JSONArray pozycje = dane.optJSONArray("pozycje");
            if (pozycje == null) {
                return;
            }
            int wziete = 0;
            for (int i = 0; i < pozycje.length(); i++) {
                JSONObject pozycja = pozycje.optJSONObject(i);
                if (pozycja == null) {
                    continue;
                }
                // Un-marking writes an empty string, which status() reads the same as no status.
                if (lekId.equals(pozycja.optString("lekId", ""))
                        && czas.equals(pozycja.optString("czas", ""))) {
                    pozycja.put("status", wzieta ? "taken" : "");
                }
                // The taken count is recounted over all entries rather than bumped by one, so it
                // always equals the number of entries marked taken; "plan" is left unchanged.
                if ("taken".equals(status(pozycja))) {
                    wziete++;
                }
            }
            dane.put("wziete", wziete);
            dane.put("odswiezono", System.currentTimeMillis());
            magazyn.edit().putString(KLUCZ_WIDGETU, dane.toString()).apply();
        } catch (Exception e) {
            // Uszkodzone podsumowanie — pomiń.
        }
    }

    // ---------- ZAMIARY ----------

    /** Zamiar otwarcia aplikacji. */
    static PendingIntent zamiarAplikacji(Context context) {
        // CLEAR_TOP with NEW_TASK brings an existing activity forward instead of stacking another
        // copy on top.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /** Zamiar przełączenia oznaczenia dawki z poziomu widgetu. */
    private PendingIntent zamiarOznaczenia(
        Context context,
        String lekId,
        String czas,
        boolean wziete
    ) {
        // An explicit intent to this provider, so the tap reaches onReceive with AKCJA_OZNACZ.
        Intent intent = new Intent(context, WidgetHarmonogramu.class);
        intent.setAction(AKCJA_OZNACZ);
        intent.putExtra("lekId", lekId);
        intent.putExtra("czas", czas);
        intent.putExtra("wzieta", wziete);
        // Unikalne dane, żeby zamiary różnych dawek się nie nadpisywały.
        intent.setData(
            Uri.parse("appteczka://dawka/" + lekId + "/" + czas + "/" + wziete)
        );
        // Request code 0 is shared by every row; the data URI alone keeps the pending intents
        // apart, because extras do not count when matching intents.
        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE
        );
    }

    // ---------- PUBLICZNE API ----------

    /** Planuje dogrywki przypomnień i przerysowuje wszystkie widgety. */
    public static void odswiezWszystkie(Context context) {
        // Reminder follow-ups are planned before the no-widget check, so they still happen when no
        // widget is placed.
        PrzypomnienieDawki.zaplanujDogrywki(context);
        int[] identyfikatory =
            AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, WidgetHarmonogramu.class)
            );
        if (identyfikatory == null || identyfikatory.length == 0) {
            return;
        }
        // Redraws go through a broadcast to this provider instead of direct calls, so they pass
        // through onUpdate, which also sets the next alarm.
        Intent intent = new Intent(context, WidgetHarmonogramu.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, identyfikatory);
        context.sendBroadcast(intent);
    }

    /** Budzik na odświeżenie widgetu w najbliższej porze dawki. */
    public static void zaplanujNajblizszeOdswiezenie(Context context) {
        // Sets the one alarm that drives refreshes; each call replaces the previous one.
        AlarmManager menager =
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (menager == null) {
            return;
        }
        Intent intent = new Intent(context, WidgetHarmonogramu.class);
        intent.setAction(AKCJA_ODSWIEZ);
        // Request code 1 and its own action keep this alarm's intent separate from the row and app
        // intents.
        PendingIntent zamiar = PendingIntent.getBroadcast(
            context,
            1,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        long kiedy = najblizszaPora(context);
        // The old alarm is cancelled and a new one set for the computed time; RTC does not wake
        // the device, so the alarm fires when the device next wakes.
        menager.cancel(zamiar);
        menager.set(AlarmManager.RTC, kiedy, zamiar);
    }

    /**
     * Najbliższa dzisiejsza pora dawki bez statusu; gdy takiej nie ma —
     * minuta po najbliższej północy.
     */
    private static long najblizszaPora(Context context) {
        // Fallback time: tomorrow at 00:01:00, reached whenever no upcoming unmarked dose is found
        // or the summary cannot be read.
        Calendar jutro = Calendar.getInstance();
        jutro.add(Calendar.DATE, 1);
        jutro.set(Calendar.HOUR_OF_DAY, 0);
        jutro.set(Calendar.MINUTE, 1);
        jutro.set(Calendar.SECOND, 0);
        long poPolnocy = jutro.getTimeInMillis();
        try {
            String tekst = magazyn(context).getString(KLUCZ_WIDGETU, null);
            if (tekst == null) {
                return poPolnocy;
            }
            JSONObject dane = new JSONObject(tekst);
            JSONArray pozycje = dane.optJSONArray("pozycje");
            if (pozycje == null) {
                return poPolnocy;
            }
            int teraz = aktualneMinuty();
            int najblizszaMinuta = Integer.MAX_VALUE;
            for (int i = 0; i < pozycje.length(); i++) {
                JSONObject pozycja = pozycje.optJSONObject(i);
                if (pozycja == null) {
                    continue;
                }
                // Tylko dawki bez statusu.
                if (!status(pozycja).isEmpty()) {
                    continue;
                }
                int minuty = minutyZCzasu(pozycja.optString("czas", ""));
                // Only times strictly after the current minute count; e.g. at 14:20, with unmarked
                // doses at 14:20 and 18:30, the alarm goes to 18:30:05.
                if (minuty > teraz && minuty < najblizszaMinuta) {
                    najblizszaMinuta = minuty;
                }
            }
            if (najblizszaMinuta != Integer.MAX_VALUE) {
                Calendar kiedy = Calendar.getInstance();
                kiedy.set(Calendar.HOUR_OF_DAY, najblizszaMinuta / 60);
                kiedy.set(Calendar.MINUTE, najblizszaMinuta % 60);
                // Fires a few seconds into the minute, so aktualneMinuty already equals the dose
                // minute and the redraw sees the new time.
                kiedy.set(Calendar.SECOND, 5);
                return kiedy.getTimeInMillis();
            }
        } catch (Exception e) {
        }
        return poPolnocy;
    }

    /**
     * Without an options bundle, three rows are shown.
     */
    private static int ileWierszy(Bundle opcje) {
        if (opcje == null) {
            return 3;
        }
        int maksWysokosc = opcje.getInt(
            AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
            0
        );
        // If the launcher gives no max height, the min height is used, defaulting to 110 dp, which
        // gives one row.
        if (maksWysokosc <= 0) {
            maksWysokosc = opcje.getInt(
                AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
                110
            );
        }
        // Po odjęciu nagłówka reszta wysokości idzie na wiersze po ~42 dp.
        int wysokoscWierszy = maksWysokosc - 40;
        // For example, 180 dp leaves 140 dp, which is 3 rows; 300 dp would give 6, capped at 5; 60
        // dp would give 0, raised to 1.
        int wierszy = wysokoscWierszy / 42;
        return Math.max(1, Math.min(MAKS_WIERSZY, wierszy));
    }

    /**
     * Indeks pierwszej pozycji bez statusu, cofnięty tak, żeby lista
     * wypełniała wszystkie wiersze widgetu.
     */
    private static int pierwszyDoPokazania(
        JSONArray pozycje,
        int wierszy
    ) {
        // If every entry already has a status, this stays 0 and the window starts at the top.
        int pierwszyBezStatusu = 0;
        for (int i = 0; i < pozycje.length(); i++) {
            JSONObject pozycja = pozycje.optJSONObject(i);
            if (pozycja != null && status(pozycja).isEmpty()) {
                pierwszyBezStatusu = i;
                break;
            }
        }
        // The window is pulled back so it stays full: with 7 entries, 3 rows and the first
        // unmarked dose at index 5, it starts at 4 and shows 4 to 6; with fewer entries than rows,
        // it starts at 0.
        return Math.max(0, Math.min(pierwszyBezStatusu, pozycje.length() - wierszy));
    }

    /** Liczba dawek bez statusu, których godzina już minęła. */
    private static int policzZalegle(JSONArray pozycje, int teraz) {
        // Counts the same overdue rule that zbudujWiersz applies per row, but over every entry,
        // not just the visible ones.
        int zalegle = 0;
        for (int i = 0; i < pozycje.length(); i++) {
            JSONObject pozycja = pozycje.optJSONObject(i);
            if (pozycja == null) {
                continue;
            }
            if (status(pozycja).isEmpty()
                    && minutyZCzasu(pozycja.optString("czas", "")) < teraz) {
                zalegle++;
            }
        }
        return zalegle;
    }

    /**
     * Turns "HH:mm" into minutes since midnight, e.g. "08:30" gives 510; a missing or malformed
     * time gives 0, which counts as overdue from 00:01 on.
     */
    static int minutyZCzasu(String godzina) {
        try {
            String[] czesci = godzina.split(":");
            return Integer.parseInt(czesci[0]) * 60 + Integer.parseInt(czesci[1]);
        } catch (Exception e) {
            return 0;
        }
    }

    private static int aktualneMinuty() {
        Calendar teraz = Calendar.getInstance();
        return teraz.get(Calendar.HOUR_OF_DAY) * 60 + teraz.get(Calendar.MINUTE);
    }

    private static String dzisiejszaData() {
        // A new formatter per call; the local yyyy-MM-dd is compared with the summary's "data" and
        // used as the dose log key.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static String aktualnaGodzina() {
        // Local clock time stored as the moment a dose was taken.
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
    }

    private static String znacznikISO() {
        SimpleDateFormat format = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.US
        );
        // Formatted in UTC, so the literal 'Z' suffix matches the time zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static int parsujKolor(String wartosc) {
        try {
            return Color.parseColor(wartosc);
        } catch (Exception e) {
            // Falls back to the same default blue used when the entry has no colour.
            return Color.parseColor("#2E6BA8");
        }
    }

    /**
     * Kolor z zasobów w wariancie dziennym/nocnym zgodnym z bieżącym
     * trybem systemu.
     */
    private static int barwa(Context context, int idKoloru) {
        // Copies the app's configuration but takes the night-mode bits from the system
        // configuration, so widget colours follow the system's light or dark mode even when the
        // app context's own night setting differs.
        Configuration forced = new Configuration(
            context.getResources().getConfiguration()
        );
        forced.uiMode =
            (forced.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) |
            (Resources.getSystem()
                    .getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK);
        Context kopia = context.createConfigurationContext(forced);
        return kopia.getResources().getColor(idKoloru, kopia.getTheme());
    }
}
