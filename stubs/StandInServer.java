// Stand-in for the institution's Skillsfolio web server, which can't be had here. It does only the
// parts the app calls: the LAN discovery reply and /api/app_notifications.php, plus a plain page
// with a session cookie for every other path, as the web app's own pages would give.
// Run: java stubs/StandInServer.java PORT NAME NOTIFICATIONS_FILE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class StandInServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String name = args[1];
        Path notifications = Path.of(args[2]);

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/app_notifications.php")) {
                if (exchange.getRequestHeaders().getFirst("Cookie") == null) {
                    answer(exchange, 401, "text/plain", "Sign in first\n");
                } else {
                    answer(exchange, 200, "application/json", Files.readString(notifications));
                }
            } else {
                exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=standin" + System.nanoTime() + "; Path=/");
                answer(exchange, 200, "text/plain", name + ": " + path + "\n");
            }
        });
        http.start();
        System.out.println("HTTP on 127.0.0.1:" + port + ", discovery on UDP 45678");

        String reply = "{\"magic\":\"SKILLSFOLIO-SERVER-V1\",\"name\":\"" + name.replace("\\", "\\\\").replace("\"", "\\\"")
            + "\",\"port\":" + port + ",\"running\":true}";
        byte[] replyBytes = reply.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket udp = new DatagramSocket(45678)) {
            byte[] buffer = new byte[512];
            while (true) {
                DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                udp.receive(probe);
                String text = new String(probe.getData(), 0, probe.getLength(), StandardCharsets.UTF_8);
                if (!text.equals("SKILLSFOLIO-DISCOVER-V1")) continue;
                udp.send(new DatagramPacket(replyBytes, replyBytes.length, probe.getSocketAddress()));
                System.out.println("probe from " + probe.getSocketAddress() + " answered");
            }
        }
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
    }
}
