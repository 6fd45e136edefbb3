package pl.brasanex.leki;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Wysyła na serwer synchronizacji aplikacji oznaczenie dawki zrobione na widgecie.
 */
public class SynchronizacjaWidgetu {

    /** Adres serwera synchronizacji, zapisany przez aplikację w CapacitorStorage. */
    private static final String KLUCZ_SERWERA = "appteczka-serwer";

    /** Limit czasu połączenia i odczytu w ms. */
    private static final int LIMIT_CZASU = 5000;

    /**
     * Wysyła bieżący wpis dziennika dawki (status, o, z) z lekId, czas i dzien.
     * Bez adresu serwera nic nie wysyła; błąd pomija — zmiana lokalna zostaje.
     */
    public static void wyslijOznaczenie(
        Context context,
        String lekId,
        String czas,
        String dzien
    ) {
        SharedPreferences magazyn = WidgetHarmonogramu.magazyn(context);
        String adres = magazyn.getString(KLUCZ_SERWERA, null);
        String tekst = magazyn.getString(WidgetHarmonogramu.KLUCZ_STANU, null);
        // Sending needs both the server address and the saved app state.
        if (adres == null || tekst == null) {
            return;
        }
        try {
            // A missing dziennik, day or dose key throws, and is dropped just like a network
            // error. The dose key is "lekId|czas", for example "a|23:58".
            JSONObject wpis = new JSONObject(tekst)
                .getJSONObject("dziennik")
                .getJSONObject(dzien)
                .getJSONObject(lekId + "|" + czas);
            wpis.put("lekId", lekId);
            wpis.put("czas", czas);
            wpis.put("dzien", dzien);
            // Blocks for up to 5 s to connect and up to 5 s to read.
            HttpURLConnection polaczenie = (HttpURLConnection) new URL(adres).openConnection();
            polaczenie.setConnectTimeout(LIMIT_CZASU);
            polaczenie.setReadTimeout(LIMIT_CZASU);
            polaczenie.setRequestMethod("POST");
            polaczenie.setRequestProperty("Content-Type", "application/json");
            polaczenie.setDoOutput(true);
            try (OutputStream wyjscie = polaczenie.getOutputStream()) {
                wyjscie.write(wpis.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code is what sends the buffered body and waits for the reply;
            // the body of the reply is never read.
            polaczenie.getResponseCode();
            polaczenie.disconnect();
        } catch (Exception e) {
            // Brak serwera albo błąd — pomiń, zmiana lokalna zostaje.
        }
    }
}
