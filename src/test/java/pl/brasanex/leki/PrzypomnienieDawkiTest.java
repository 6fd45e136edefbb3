/*
 * Runs the follow-up cycle under Robolectric: a refresh schedules the alarms, firing one posts a
 * notification, and the notification's action marks the dose taken. The action also clears both
 * the notification and the alarm. Fixtures and helpers come from WidgetHarmonogramuTest.
 */
package pl.brasanex.leki;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pl.brasanex.leki.WidgetHarmonogramuTest.*;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class PrzypomnienieDawkiTest {

    /**
     * Of all alarms the shadow alarm manager holds, keeps those whose intent targets
     * PrzypomnienieDawki, so the widget's refresh alarm is left out.
     */
    static List<ScheduledAlarm> dogrywki() {
        List<ScheduledAlarm> dogrywki = new ArrayList<>();
        for (ScheduledAlarm budzik : shadowOf(kontekst().getSystemService(AlarmManager.class))
                .getScheduledAlarms()) {
            if (shadowOf(budzik.operation).getSavedIntent().getComponent().getClassName()
                    .equals(PrzypomnienieDawki.class.getName())) {
                dogrywki.add(budzik);
            }
        }
        return dogrywki;
    }

    @Test
    public void dogrywkaPrzypominaIOznaczaDawke() throws Exception {
        zapisz("2000-01-01", 0, pozycja("a", "23:59", ""));
        odswiez();
        assertEquals(0, dogrywki().size());
        // In a summary for today, only dose a (23:59, no status) should get an alarm, since dose b
        // already has status taken.
        zapisz(DZIS, 1, pozycja("a", "23:59", ""), pozycja("b", "00:00", "taken"));
        odswiez();
        assertEquals(1, dogrywki().size());
        assertEquals("a", shadowOf(dogrywki().get(0).operation).getSavedIntent().getStringExtra("lekId"));

        // Sending the pending intent stands in for the alarm firing; idling the main looper lets
        // the broadcast reach onReceive.
        dogrywki().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = kontekst().getSystemService(NotificationManager.class);
        Notification powiadomienie = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Lek a — 23:59", powiadomienie.extras.getString(Notification.EXTRA_TITLE));

        powiadomienie.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("taken", odczytaj("pora-stan-v1").getJSONObject("dziennik")
            .getJSONObject(DZIS).getJSONObject("a|23:59").getString("status"));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertEquals(0, dogrywki().size());
    }
}
