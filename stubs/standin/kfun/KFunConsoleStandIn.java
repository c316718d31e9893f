/*
 * Stand-in for the KFun song-request console (another machine in the room), used by
 * com.fenteria.TcpConnector / the *Action commands and the app's KFunDbDownloadController.
 * Binds 127.0.0.1 only:
 *  - TCP 9999: sends JSON lines, {"buttonstate":{...}} and {"selectsong":[...]}, whenever its state
 *    changes, and "{}" as a heartbeat every minute; never closes a connection itself.
 *  - HTTP 4777: the commands (/pannel?button=next|mute|pause|replay|musicup|musicdown,
 *    /selectsong?id=..&mode=append&type=song, /pselectsong?index=n, /deletesong?index=n) and
 *    /downloadfile?plat=4&path=shinektv.db, the song DB (a SQLite file with table version).
 * Its songs come from the song list file given at its start (a line each: id, name, singer, separated
 * by tabs); /selectsong queues the song of that id and refuses (404) an id not on the list.
 * Point the app at it with its "kfun" preference = 127.0.0.1. Run: java standin.kfun.KFunConsoleStandIn SONG_LIST
 */
package standin.kfun;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class KFunConsoleStandIn {
    public static final String DB_VERSION = "1";

    private static class QueuedSong {
        String id, name, singer;
    }

    private final Gson gson = new Gson();
    private final Map<String, QueuedSong> songs = new HashMap<>();
    private final List<QueuedSong> queue = new ArrayList<>();
    private final Map<String, String> state = new LinkedHashMap<>();
    private final List<OutputStream> clients = Collections.synchronizedList(new ArrayList<>());
    private final byte[] db = buildDb(DB_VERSION);
    private ServerSocket tcp;
    private HttpServer http;
    private ScheduledExecutorService heartbeat;
    private Thread accept;

    public KFunConsoleStandIn(File songList) throws IOException {
        for (String line : Files.readAllLines(songList.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields.length == 3) {
                QueuedSong song = new QueuedSong();
                song.id = fields[0];
                song.name = fields[1];
                song.singer = fields[2];
                songs.put(song.id, song);
            }
        }
        state.put("musicvolume", "10");
        state.put("micvolume", "10");
        state.put("tonevolume", "0");
        state.put("track", "0");
        state.put("play", "1");
        state.put("mute", "0");
        state.put("playingsong", "");
        state.put("nextsong", "");
    }

    public synchronized void start() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket(9999, 10, local);
        http = HttpServer.create(new InetSocketAddress(local, 4777), 0);
        http.createContext("/", this::handle);
        http.start();
        final ServerSocket server = tcp;
        accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    synchronized (this) {
                        clients.add(s.getOutputStream());
                        send(stateLine());
                        send(listLine());
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "kfun-standin-accept");
        accept.setDaemon(true);
        accept.start();
        heartbeat = Executors.newSingleThreadScheduledExecutor();
        heartbeat.scheduleAtFixedRate(() -> send("{}"), 1, 1, TimeUnit.MINUTES);
    }

    public synchronized void stop() {
        heartbeat.shutdownNow();
        http.stop(0);
        try {
            tcp.close();
            accept.join(2000); // the port is free only once accept() has returned
        } catch (IOException | InterruptedException ignored) {
        }
        synchronized (clients) {
            for (OutputStream out : clients) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            clients.clear();
        }
    }

    /** The song now playing, "" when none. */
    public synchronized String getPlayingSong() {
        return state.get("playingsong");
    }

    /** A value of the button state, e.g. "mute" or "musicvolume". */
    public synchronized String getButtonState(String key) {
        return state.get(key);
    }

    private String stateLine() {
        return "{\"buttonstate\":" + gson.toJson(state) + "}";
    }

    private String listLine() {
        return "{\"selectsong\":" + gson.toJson(queue) + "}";
    }

    private void send(String line) {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        synchronized (clients) {
            for (OutputStream out : new ArrayList<>(clients)) {
                try {
                    out.write(bytes);
                    out.flush();
                } catch (IOException e) {
                    clients.remove(out);
                }
            }
        }
    }

    /** Runs one command and sends what changed: the song list first, then the state (for next the other way). */
    private synchronized boolean command(String path, Map<String, String> q) {
        String oldState = stateLine(), oldList = listLine();
        boolean next = false, replay = false;
        try {
            switch (path) {
                case "/pannel":
                    String button = String.valueOf(q.get("button"));
                    int volume = Integer.parseInt(state.get("musicvolume"));
                    if (button.equals("next")) {
                        next = true;
                        state.put("playingsong", queue.isEmpty() ? "" : queue.remove(0).name);
                    } else if (button.equals("mute")) {
                        state.put("mute", "1".equals(state.get("mute")) ? "0" : "1");
                    } else if (button.equals("pause")) {
                        state.put("play", "1".equals(state.get("play")) ? "0" : "1");
                    } else if (button.equals("replay")) {
                        replay = true;
                    } else if (button.equals("musicup")) {
                        state.put("musicvolume", String.valueOf(volume + 1));
                    } else if (button.equals("musicdown")) {
                        state.put("musicvolume", String.valueOf(Math.max(0, volume - 1)));
                    } else {
                        return false;
                    }
                    break;
                case "/selectsong":
                    QueuedSong song = songs.get(q.get("id"));
                    if (song == null) {
                        return false;
                    }
                    queue.add(song);
                    break;
                case "/pselectsong":
                    queue.add(0, queue.remove(Integer.parseInt(q.get("index"))));
                    break;
                case "/deletesong":
                    queue.remove(Integer.parseInt(q.get("index")));
                    break;
                default:
                    return false;
            }
        } catch (RuntimeException e) {
            return false;
        }
        state.put("nextsong", queue.isEmpty() ? "" : queue.get(0).name);
        String newState = stateLine(), newList = listLine();
        boolean stateChanged = replay || !newState.equals(oldState);
        boolean listChanged = replay || !newList.equals(oldList);
        if (next && stateChanged) {
            send(newState);
            pause();
        }
        if (listChanged) {
            send(newList);
        }
        if (!next && stateChanged) {
            pause();
            send(newState);
        }
        return true;
    }

    private static void pause() {
        // the app dates each line on arrival, so keep the two lines of one change apart
        try {
            Thread.sleep(50);
        } catch (InterruptedException ignored) {
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String path = ex.getRequestURI().getPath();
        int code = 404;
        byte[] body = new byte[0];
        if (path.equals("/downloadfile")) {
            if ("shinektv.db".equals(q.get("path"))) {
                code = 200;
                body = db;
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            }
        } else if (command(path, q)) {
            code = 200;
            body = "ok".getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    /** A two-page SQLite 3 file holding CREATE TABLE version(version TEXT) and one row. */
    static byte[] buildDb(String version) {
        final int pageSize = 1024;
        byte[] file = new byte[pageSize * 2];
        byte[] magic = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(magic, 0, file, 0, magic.length);
        put16(file, 16, pageSize);
        file[18] = 1; // write version
        file[19] = 1; // read version
        file[21] = 64;
        file[22] = 32;
        file[23] = 32;
        put32(file, 24, 1); // change counter
        put32(file, 28, 2); // pages
        put32(file, 40, 1); // schema cookie
        put32(file, 44, 4); // schema format
        put32(file, 56, 1); // UTF-8
        put32(file, 92, 1); // version-valid-for
        put32(file, 96, 3046001);
        leaf(file, 0, 100, record("table", "version", "version", 2, "CREATE TABLE version(version TEXT)"));
        leaf(file, pageSize, 0, record(version));
        return file;
    }

    /** Writes a table b-tree leaf page with one cell (rowid 1) into the page at pageStart. */
    private static void leaf(byte[] file, int pageStart, int headerAt, byte[] payload) {
        ByteArrayOutputStream cell = new ByteArrayOutputStream();
        varint(cell, payload.length);
        varint(cell, 1);
        cell.write(payload, 0, payload.length);
        byte[] c = cell.toByteArray();
        // SQLite leaf pages can hold many cells behind a cell pointer array, but this one writes
        // exactly one cell, packed against the end of the 1024-byte page. So the content-area
        // start written at h+5 and the single cell pointer written at h+8 are the same offset, and
        // the cell count at h+3 is fixed at 1.
        int cellAt = 1024 - c.length;
        int h = pageStart + headerAt;
        file[h] = 0x0D;
        put16(file, h + 3, 1);
        put16(file, h + 5, cellAt);
        put16(file, h + 8, cellAt);
        System.arraycopy(c, 0, file, pageStart + cellAt, c.length);
    }

    /** A record of text and small integer (< 128) columns. */
    private static byte[] record(Object... values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Object v : values) {
            if (v instanceof Integer) {
                varint(types, 1);
                data.write((Integer) v);
            } else {
                byte[] s = ((String) v).getBytes(StandardCharsets.UTF_8);
                varint(types, 2L * s.length + 13);
                data.write(s, 0, s.length);
            }
        }
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        varint(rec, types.size() + 1);
        rec.write(types.toByteArray(), 0, types.size());
        rec.write(data.toByteArray(), 0, data.size());
        return rec.toByteArray();
    }

    /** SQLite varint, enough for values below 16384. */
    private static void varint(ByteArrayOutputStream out, long v) {
        // SQLite's own varint runs to nine bytes, while this one writes one byte for values up to
        // 127 and two bytes above that. The payloads here stay within that range: the schema
        // record comes to 60 bytes, and its longest text, 34 bytes, gets serial type 2*34+13 = 81.
        if (v > 127) {
            out.write((int) (0x80 | (v >> 7)));
        }
        out.write((int) (v & 0x7f));
    }

    private static void put16(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }

    private static void put32(byte[] b, int at, int v) {
        put16(b, at, v >> 16);
        put16(b, at + 2, v);
    }

    public static void main(String[] args) throws IOException {
        new KFunConsoleStandIn(new File(args[0])).start();
        System.out.println("KFun console stand-in on 127.0.0.1:9999 and http://127.0.0.1:4777");
    }
}
