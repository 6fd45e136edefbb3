// Stand-in for APPteczka's sync server, which can't be had here: it listens on 127.0.0.1 only,
// keeps each marking POSTed to it and gives them all back, as a JSON array, on a GET.
// Start: java -cp target/classes serwer.SerwerSynchronizacji PORT
package serwer;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SerwerSynchronizacji {

    public static HttpServer uruchom(int port) throws IOException {
        List<String> oznaczenia = new ArrayList<>();
        HttpServer serwer = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
            0
        );
        serwer.createContext("/", wymiana -> {
            byte[] odpowiedz = new byte[0];
            synchronized (oznaczenia) {
                if ("POST".equals(wymiana.getRequestMethod())) {
                    oznaczenia.add(
                        new String(wymiana.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    );
                } else {
                    odpowiedz = ("[" + String.join(",", oznaczenia) + "]")
                        .getBytes(StandardCharsets.UTF_8);
                }
            }
            wymiana.getResponseHeaders().set("Content-Type", "application/json");
            wymiana.sendResponseHeaders(200, odpowiedz.length == 0 ? -1 : odpowiedz.length);
            try (OutputStream wyjscie = wymiana.getResponseBody()) {
                wyjscie.write(odpowiedz);
            }
        });
        serwer.start();
        return serwer;
    }

    public static void main(String[] args) throws IOException {
        HttpServer serwer = uruchom(Integer.parseInt(args[0]));
        System.out.println("http://127.0.0.1:" + serwer.getAddress().getPort() + "/");
    }
}
