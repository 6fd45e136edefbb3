/*
 * Checks that tapping a dose's mark on the widget posts that dose's log entry to a sync server on
 * a loopback port. The first tap must send status taken; the second, with the status cleared.
 */
package pl.brasanex.leki;

import static org.junit.Assert.assertEquals;
import static pl.brasanex.leki.WidgetHarmonogramuTest.*;

import com.sun.net.httpserver.HttpServer;

import java.net.URL;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import serwer.SerwerSynchronizacji;

@RunWith(RobolectricTestRunner.class)
public class SynchronizacjaWidgetuTest {

    /** Oznaczenia na serwerze, gdy dojdzie ich tyle, ile trzeba (do 5 s). */
    static JSONArray oznaczenia(String adres, int ile) throws Exception {
        JSONArray odebrane = new JSONArray();
        for (int proba = 0; proba < 50 && odebrane.length() < ile; proba++) {
            Thread.sleep(100);
            odebrane = new JSONArray(new String(new URL(adres).openStream().readAllBytes(), "UTF-8"));
        }
        return odebrane;
    }

    @Test
    public void tapniecieWysylaOznaczenieNaSerwer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        HttpServer serwer = SerwerSynchronizacji.uruchom(0);
        try {
            String adres = "http://127.0.0.1:" + serwer.getAddress().getPort() + "/";
            zapisz(DZIS, 0, pozycja("a", "23:58", ""), pozycja("b", "23:59", ""));
            WidgetHarmonogramu.magazyn(kontekst()).edit().putString("appteczka-serwer", adres).commit();
            int id = postawWidget();
            ustawWysokosc(id, 130);
            tapnijZnak(id, 0);
            JSONArray odebrane = oznaczenia(adres, 1);
            assertEquals("a", odebrane.getJSONObject(0).getString("lekId"));
            assertEquals("23:58", odebrane.getJSONObject(0).getString("czas"));
            assertEquals(DZIS, odebrane.getJSONObject(0).getString("dzien"));
            assertEquals("taken", odebrane.getJSONObject(0).getString("status"));
            tapnijZnak(id, 0);
            // The second tap toggles dose a back, so the second marking arrives with a null
            // status.
            assertEquals(true, oznaczenia(adres, 2).getJSONObject(1).isNull("status"));
        } finally {
            serwer.stop(0);
        }
    }
}
