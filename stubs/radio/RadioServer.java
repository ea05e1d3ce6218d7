/*
 * Stand-in for the station's radio server, on this machine. It serves what the app's playlist
 * points at:
 *   /stream       the live stream: live.mp3 played in a loop, paced at its bitrate;
 *   /7.html       the SHOUTcast-style status page, computed from the server's own state:
 *                 "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,title";
 *   /files/NAME   the remote audio files in files/.
 * Start it with: java stubs/radio/RadioServer.java [--port 8053] [--max-listeners 32]
 *                [--title "Umah Khoir Live"] [--file-rate BYTES_PER_SECOND (0: unlimited)]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class RadioServer {

    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private final Path folder = Paths.get(System.getProperty("radio.folder", "stubs/radio"));
    private final byte[] live;
    private final int bitrate;
    private final Map<String, Integer> listeners = new HashMap<>();
    private int current;
    private int peak;

    RadioServer() throws IOException {
        live = Files.readAllBytes(folder.resolve("live.mp3"));
        bitrate = bitrateOf(live);
    }

    /**
     * The bitrate in kbps of the first MPEG layer III frame.
     */
    static int bitrateOf(byte[] mp3) {
        for (int i = 0; i + 2 < mp3.length; i++) {
            if ((mp3[i] & 0xFF) == 0xFF && (mp3[i + 1] & 0xE6) == 0xE2) {
                int index = (mp3[i + 2] & 0xF0) >> 4;
                return (mp3[i + 1] & 0x18) == 0x18 ? MPEG1_KBPS[index % 15] : MPEG2_KBPS[index % 15];
            }
        }
        throw new IllegalArgumentException("no MPEG layer III frame");
    }

    private synchronized void join(String address) {
        listeners.merge(address, 1, Integer::sum);
        peak = Math.max(peak, ++current);
    }

    private synchronized void leave(String address) {
        listeners.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
        current--;
    }

    private synchronized String status(int maxListeners, String title) {
        // The second field is fixed at 1, so the page always reports a connected source, unlike a
        // SHOUTcast server, which reports 0 while no source is feeding it.
        return current + ",1," + peak + "," + maxListeners + "," + listeners.size() + "," + bitrate + "," + title;
    }

    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // No icy-* headers are sent and no metadata is mixed into the audio, so clients get the
        // title only from the status page, unlike a SHOUTcast server.
        exchange.sendResponseHeaders(200, 0);
        // The listener limit only appears on the status page: every listener is let in here,
        // whereas a SHOUTcast server turns listeners away once it is full.
        join(address);
        int chunk = bitrate * 1000 / 8 / 4;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0; ; at = (at + chunk) % live.length) {
                out.write(live, at, Math.min(chunk, live.length - at));
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            leave(address);
        }
    }

    private void file(HttpExchange exchange, int bytesPerSecond) throws IOException {
        Path file = folder.resolve("files").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, Files.size(file));
        byte[] buffer = new byte[bytesPerSecond > 0 ? Math.max(bytesPerSecond / 10, 1) : 65536];
        try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
                if (bytesPerSecond > 0) {
                    Thread.sleep(100);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        int port = Integer.parseInt(options.getOrDefault("--port", "8053"));
        int maxListeners = Integer.parseInt(options.getOrDefault("--max-listeners", "32"));
        String title = options.getOrDefault("--title", "Umah Khoir Live");
        int fileRate = Integer.parseInt(options.getOrDefault("--file-rate", "0"));
        RadioServer radio = new RadioServer();

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/stream", radio::stream);
        server.createContext("/files/", exchange -> radio.file(exchange, fileRate));
        server.createContext("/7.html", exchange -> {
            byte[] page = ("<html><body>" + radio.status(maxListeners, title) + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        System.out.println("Radio stand-in on http://localhost:" + port + "/ (" + radio.bitrate + " kbps)");
    }
}
