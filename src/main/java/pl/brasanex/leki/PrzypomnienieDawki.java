/*
 * Schedules and delivers follow-up reminders for today's doses that are still unmarked.
 * zaplanujDogrywki reads the day summary through WidgetHarmonogramu. For each dose that has a
 * status it cancels the alarm; for each one without, it sets a wake-up alarm 30 minutes after its
 * time, if that moment is still ahead. When an alarm fires, onReceive reads the summary again and
 * notifies only if that dose is still unmarked. The notification's "Wzięte" action broadcasts
 * WidgetHarmonogramu.AKCJA_OZNACZ for the dose.
 */
package pl.brasanex.leki;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dogrywki przypomnień: dawka wciąż bez oznaczenia chwilę po swojej porze
 * dostaje powiadomienie, z którego można ją od razu oznaczyć jako wziętą.
 */
public class PrzypomnienieDawki extends BroadcastReceiver {

    /**
     * Channel id for the follow-up notifications; powiadom passes it both to the channel it
     * creates and to the Notification.Builder.
     */
    private static final String KANAL = "appteczka-dogrywki";

    /** Po ilu minutach od pory dawki przychodzi dogrywka. */
    private static final int OPOZNIENIE_DOGRYWKI = 30;

    /**
     * Budziki dogrywek dla dzisiejszych dawek bez statusu; dawkom już
     * oznaczonym budziki się kasuje.
     */
    public static void zaplanujDogrywki(Context context) {
        AlarmManager menager =
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        JSONObject dane = WidgetHarmonogramu.wczytajPodsumowanie(context);
        // A missing alarm service, no summary, or a summary that fails dzisiejsza ends here, so
        // nothing is set and nothing is cancelled; the test shows a summary dated 2000-01-01 gets
        // no alarms.
        if (menager == null || dane == null || !WidgetHarmonogramu.dzisiejsza(dane)) {
            return;
        }
        JSONArray pozycje = dane.optJSONArray("pozycje");
        if (pozycje == null) {
            return;
        }
        for (int i = 0; i < pozycje.length(); i++) {
            JSONObject pozycja = pozycje.optJSONObject(i);
            if (pozycja == null) {
                continue;
            }
            String czas = pozycja.optString("czas", "");
            // Built before the status check, so one pending intent serves both to cancel a marked
            // dose's alarm and to set an unmarked one's.
            PendingIntent zamiar =
                zamiarDogrywki(context, pozycja.optString("lekId", ""), czas);
            if (!WidgetHarmonogramu.status(pozycja).isEmpty()) {
                menager.cancel(zamiar);
                continue;
            }
            // The alarm time in minutes; any result of 1440 or more gives an hour of 24 or above,
            // which the lenient Calendar rolls into tomorrow, e.g. 1469 becomes 00:29 next day.
            int minuty = WidgetHarmonogramu.minutyZCzasu(czas) + OPOZNIENIE_DOGRYWKI;
            Calendar kiedy = Calendar.getInstance();
            kiedy.set(Calendar.HOUR_OF_DAY, minuty / 60);
            kiedy.set(Calendar.MINUTE, minuty % 60);
            kiedy.set(Calendar.SECOND, 0);
            // Times already past are skipped rather than fired at once; RTC_WAKEUP counts in
            // wall-clock time and wakes the device.
            if (kiedy.getTimeInMillis() > System.currentTimeMillis()) {
                menager.set(AlarmManager.RTC_WAKEUP, kiedy.getTimeInMillis(), zamiar);
            }
        }
    }

    /** Zamiar dogrywki, osobny dla każdej dawki. */
    private static PendingIntent zamiarDogrywki(Context context, String lekId, String czas) {
        Intent intent = new Intent(context, PrzypomnienieDawki.class);
        intent.putExtra("lekId", lekId);
        intent.putExtra("czas", czas);
        // Request code and component are the same for every dose, and Android ignores extras when
        // matching pending intents, so this URI keeps one alarm per lekId and czas. Without it
        // FLAG_UPDATE_CURRENT would overwrite one shared intent, and cancel would hit every dose.
        intent.setData(Uri.parse("appteczka://dogrywka/" + lekId + "/" + czas));
        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * The dose is looked up again in the current summary, so one marked meanwhile, or a summary
     * for another day, ends without a notification; only the first unmarked match is notified.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String lekId = intent.getStringExtra("lekId");
        String czas = intent.getStringExtra("czas");
        JSONObject dane = WidgetHarmonogramu.wczytajPodsumowanie(context);
        if (lekId == null || czas == null || dane == null || !WidgetHarmonogramu.dzisiejsza(dane)) {
            return;
        }
        JSONArray pozycje = dane.optJSONArray("pozycje");
        for (int i = 0; pozycje != null && i < pozycje.length(); i++) {
            JSONObject pozycja = pozycje.optJSONObject(i);
            if (pozycja != null
                    && lekId.equals(pozycja.optString("lekId", ""))
                    && czas.equals(pozycja.optString("czas", ""))
                    && WidgetHarmonogramu.status(pozycja).isEmpty()) {
                powiadom(context, pozycja, lekId, czas);
                return;
            }
        }
    }

    /** Powiadomienie o dawce z akcją oznaczenia jej jako wziętej. */
    private void powiadom(Context context, JSONObject pozycja, String lekId, String czas) {
        NotificationManager nm =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // Runs before every post; creating a channel whose id already exists does not add a second
        // one.
        nm.createNotificationChannel(new NotificationChannel(
            KANAL,
            "Przypomnienia o dawkach",
            NotificationManager.IMPORTANCE_HIGH
        ));
        // Niezerowe id, bo zero znaczy w widgecie "bez powiadomienia".
        int id = (lekId + "|" + czas).hashCode() | 1;
        // The test shows this action sets the dose's status to taken, removes this notification
        // via powiadomienieId and leaves no follow-up alarm.
        Intent oznacz = new Intent(context, WidgetHarmonogramu.class);
        oznacz.setAction(WidgetHarmonogramu.AKCJA_OZNACZ);
        oznacz.putExtra("lekId", lekId);
        oznacz.putExtra("czas", czas);
        oznacz.putExtra("wzieta", false);
        oznacz.putExtra("powiadomienieId", id);
        // Per-dose URI for the same reason as in zamiarDogrywki; otherwise every notification's
        // action would share and overwrite one pending intent.
        oznacz.setData(Uri.parse("appteczka://przypomnienie/" + lekId + "/" + czas));
        PendingIntent zamiarOznaczenia = PendingIntent.getBroadcast(
            context,
            0,
            oznacz,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Text reads "moc · ile", such as "500 mg · 1 tabl.", or just ile when moc is empty; the
        // title joins nazwa and czas, e.g. "Lek a — 23:59".
        String moc = pozycja.optString("moc", "");
        String ile = pozycja.optString("ile", "");
        Notification powiadomienie = new Notification.Builder(context, KANAL)
            .setSmallIcon(R.drawable.widget_znak_zalegly)
            .setContentTitle(pozycja.optString("nazwa", "") + " — " + czas)
            .setContentText(moc.isEmpty() ? ile : (moc + " · " + ile))
            .setContentIntent(WidgetHarmonogramu.zamiarAplikacji(context))
            .setAutoCancel(true)
            .addAction(new Notification.Action.Builder(null, "Wzięte", zamiarOznaczenia).build())
            .build();
        // The id depends only on lekId and czas, so a repeated follow-up for the same dose
        // replaces its earlier notification instead of stacking.
        nm.notify(id, powiadomienie);
    }
}
