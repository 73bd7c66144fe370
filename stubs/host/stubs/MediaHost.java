// Stand-in for the remote media hosts the playlists point at: a plain file host (remote audio
// files, the podcast feed and its image), and a Shoutcast-style live stream (/stream) with its
// v1 status page (/7.html). Not part of the app; run it with
//   java stubs/host/stubs/MediaHost.java 8089 stubs/media
// or start it in-process from a test with MediaHost.start(0, new File("stubs/media")).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaHost {
    /** The file /stream plays in a loop. */
    static final String STREAM_FILE = "stream.mp3";
    /** Listener slots of the stream, as /7.html reports them. */
    static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final byte[] streamAudio;   // stream.mp3 without its ID3 tag
    private final String songTitle;     // "artist - title" from the ID3 tag
    private final int bitrate;          // kbit/s, from the first MPEG frame header
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private volatile boolean running = true;

    private MediaHost(int port, File folder) throws IOException {
        this.folder = folder;
        byte[] stream = Files.readAllBytes(new File(folder, STREAM_FILE).toPath());
        int tagEnd = stream.length >= 10 && stream[0] == 'I' && stream[1] == 'D' && stream[2] == '3'
                ? 10 + syncsafe(stream, 6) : 0;
        String title = id3Text(stream, tagEnd, "TIT2"), artist = id3Text(stream, tagEnd, "TPE1");
        songTitle = title == null ? STREAM_FILE : artist == null ? title : artist + " - " + title;
        streamAudio = Arrays.copyOfRange(stream, tagEnd, stream.length);
        bitrate = frameBitrate(streamAudio);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static MediaHost start(int port, File folder) throws IOException {
        return new MediaHost(port, folder);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/host/stubs/MediaHost.java PORT FOLDER");
            System.exit(2);
        }
        MediaHost host = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("MediaHost serving " + args[1] + " on http://127.0.0.1:" + host.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/stream")) {
                stream(ex);
            } else if (path.equals("/7.html")) {
                int current, peak, unique;
                synchronized (this) {
                    current = currentListeners;
                    peak = peakListeners;
                    unique = uniqueListeners.size();
                }
                String body = "<html><body>" + current + "," + (running ? 1 : 0) + "," + peak + ","
                        + MAX_LISTENERS + "," + unique + "," + bitrate + "," + songTitle + "</body></html>";
                send(ex, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(folder, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                byte[] data = Files.readAllBytes(file.toPath());
                if (file.getName().endsWith(".xml")) {
                    data = new String(data, StandardCharsets.UTF_8).replace("${host}", "127.0.0.1:" + port())
                            .getBytes(StandardCharsets.UTF_8);
                }
                send(ex, 200, contentType(file.getName()), data);
            }
        }
    }

    private void stream(HttpExchange ex) throws IOException {
        String listener = ex.getRemoteAddress().getAddress().getHostAddress() + " "
                + ex.getRequestHeaders().getFirst("User-Agent");
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(listener);
        }
        try {
            // A Shoutcast server replies with an ICY status and icy- headers, and it interleaves
            // song titles when a client sends Icy-MetaData. This stream sends only plain
            // audio/mpeg bytes, so the title is reported only on /7.html.
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            int chunk = bitrate > 0 ? bitrate * 1000 / 8 / 10 : 4096;   // a tenth of a second of audio
            for (int pos = 0, n; running; pos = (pos + n) % streamAudio.length) {
                n = Math.min(chunk, streamAudio.length - pos);
                out.write(streamAudio, pos, n);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener disconnected or the host stopped
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "m4a": return "audio/mp4";
            case "xml": return "application/rss+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "html": return "text/html";
            default: return "application/octet-stream";
        }
    }

    private static int syncsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    /** The text of an ID3v2.3/2.4 text frame such as TIT2, or null. */
    private static String id3Text(byte[] b, int tagEnd, String id) {
        int version = tagEnd > 0 ? b[3] : 0;
        for (int at = 10; at + 10 <= tagEnd && b[at] != 0; ) {
            int size = version >= 4 ? syncsafe(b, at + 4)
                    : (b[at + 4] & 0xff) << 24 | (b[at + 5] & 0xff) << 16 | (b[at + 6] & 0xff) << 8 | (b[at + 7] & 0xff);
            if (new String(b, at, 4, StandardCharsets.ISO_8859_1).equals(id) && size > 1) {
                int enc = b[at + 10];
                String text = new String(b, at + 11, size - 1, enc == 0 ? StandardCharsets.ISO_8859_1
                        : enc == 1 ? StandardCharsets.UTF_16 : enc == 2 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8);
                return text.replace("\0", "");
            }
            at += 10 + size;
        }
        return null;
    }

    /** Bitrate in kbit/s of the first MPEG audio layer III frame. */
    private static int frameBitrate(byte[] b) {
        int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        for (int i = 0; i + 2 < b.length; i++) {
            if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xe6) == 0xe2) {   // sync, layer III
                int index = (b[i + 2] & 0xf0) >> 4;
                if (index > 0 && index < 15) {
                    return ((b[i + 1] & 0x18) == 0x18 ? mpeg1 : mpeg2)[index];
                }
            }
        }
        return 0;
    }
}
