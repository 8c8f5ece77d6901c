// A plain stand-in for the game hall's server, written from the client's calls (GameConnection):
// not the real server. State lives in memory.
//
// Run: java stubs/GameServerStub.java [port]   (JDK 17 single-file launch, port 6661 by default)
// It binds 127.0.0.1 only. Paths: POST /movegame/gameServlet1, POST /movegame/gp1,
// GET /128_127/ID.png.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class GameServerStub {
    static final String HOST = "127.0.0.1";
    // The client always reaches gp1 on port 6661, so the lists name that port.
    static final String GAME_PORT = "6661";
    static final String GAME_KEY = "match3";
    static final String MATCH_ID = "M3";
    static final int MATCH_GAMES = 3;
    static final int TABLES = 50;
    static final int SEATS = 4;
    static final long DROP_MILLIS = 12000;
    static final long ONLINE_MILLIS = 30000;

    static final Object LOCK = new Object();
    static final Hashtable users = new Hashtable();
    static final Room[] rooms = new Room[5];
    static final Vector adminMessages = new Vector();
    static final Random random = new Random();
    static final Hashtable imageSizes = new Hashtable();

    // status: 0 none, 1 in a room, 2 seated, 3 hand raised, 4 playing, 5 disconnected, 6 watching.
    static class User {
        String id, pass, nick;
        int sex = 1, head, score = 100, games, wins, losses, disconnects;
        Hashtable relations = new Hashtable(); // id -> "0" friend, "1" blocked, "2" close friend
        Vector offline = new Vector();
        Vector queue = new Vector();
        boolean loggedIn, matchJoined;
        long lastSeen;
        int room, table, seat, status, matchPlayed, matchWins, matchPoints;
    }

    // A table plays from the raised hands until fewer than two players stay; rounds run within.
    static class Table {
        String[] seats = new String[SEATS + 1];
        boolean[] ready = new boolean[SEATS + 1];
        int[] scores = new int[SEATS + 1];
        int[] wins = new int[SEATS + 1];
        Vector spectators = new Vector();
        boolean playing, round;
        int roundCount;
    }

    static class Room {
        int id, max;
        String name, match;
        Table[] tables = new Table[TABLES + 1];

        Room(int id, String name, int max, String match) {
            this.id = id;
            this.name = name;
            this.max = max;
            this.match = match;
            for (int t = 1; t <= TABLES; t++) {
                tables[t] = new Table();
            }
        }
    }

    static {
        rooms[1] = new Room(1, "Room 1", TABLES * SEATS, null);
        rooms[2] = new Room(2, "Room 2", TABLES * SEATS, null);
        rooms[3] = new Room(3, "Match room", TABLES * SEATS, MATCH_ID);
        rooms[4] = new Room(4, "Room 4 (full)", 0, null);
        int[][] sizes = {
            {2, 46, 24}, {4, 33, 19}, {7, 128, 127}, {8, 128, 127}, {13, 128, 127}, {10, 175, 35},
            {11, 96, 16}, {12, 336, 25}, {192, 22, 12}, {210, 10, 10}, {229, 495, 15}, {701, 104, 4},
            {702, 128, 19}, {703, 5, 108}, {704, 19, 124}, {706, 12, 12}, {707, 4, 4}, {708, 8, 8},
            {709, 44, 11}, {819, 50, 10}
        };
        for (int i = 0; i < sizes.length; i++) {
            imageSizes.put("" + sizes[i][0], new int[] {sizes[i][1], sizes[i][2]});
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6661;
        start(port);
        System.out.println("GameServerStub listening on " + HOST + ":" + port);
        System.out.flush();
    }

    public static HttpServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Timer timer = new Timer("drop-check", true);
        timer.schedule(new TimerTask() {
            public void run() {
                checkDrops();
            }
        }, 1000, 1000);
        return server;
    }

    // ---- transport ----

    // Gateway requests (X-Online-Host) reach the same paths, so the header needs nothing.
    static void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/movegame/gameServlet1")) {
                String msg = readText(ex.getRequestBody());
                String reply;
                synchronized (LOCK) {
                    reply = hall(msg);
                }
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                new DataOutputStream(buf).writeUTF(new String(reply.getBytes(StandardCharsets.UTF_8),
                                                              StandardCharsets.ISO_8859_1));
                send(ex, 200, "application/octet-stream", buf.toByteArray());
            } else if (path.equals("/movegame/gp1")) {
                String body = readText(ex.getRequestBody());
                String line;
                synchronized (LOCK) {
                    line = game(body);
                }
                send(ex, 200, "application/octet-stream", (line + "\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/128_127/") && path.endsWith(".png")) {
                int[] size = (int[]) imageSizes.get(path.substring(9, path.length() - 4));
                if (size == null) {
                    send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "image/png", blankPng(size[0], size[1]));
                }
            } else {
                send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            send(ex, 400, "text/plain", "bad request\n".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "error\n".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // No kept-alive connections: a POST retried on a stale one would lose its answer.
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(code, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    // One writeUTF string; text the client re-encoded (one UTF-8 byte a char) is decoded back.
    static String readText(InputStream in) throws IOException {
        String s = new DataInputStream(in).readUTF();
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0xFF) {
                return s;
            }
            bytes[i] = (byte) s.charAt(i);
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return s;
        }
    }

    static byte[] blankPng(int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(160, 160, 160));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- messages ----

    // The fields after the four-digit code: "?k=v&k=v", also "k=v&..", "&k=v" and a trailing "&".
    static Hashtable fields(String msg) {
        Hashtable f = new Hashtable();
        String s = msg.length() > 4 ? msg.substring(4) : "";
        if (s.startsWith("?")) {
            s = s.substring(1);
        }
        int pos = 0;
        while (pos < s.length()) {
            int end = s.indexOf('&', pos);
            if (end == -1) {
                end = s.length();
            }
            int eq = s.indexOf('=', pos);
            if (eq > pos && eq < end && !f.containsKey(s.substring(pos, eq))) {
                f.put(s.substring(pos, eq), s.substring(eq + 1, end));
            }
            pos = end + 1;
        }
        return f;
    }

    static String get(Hashtable f, String key) {
        String v = (String) f.get(key);
        return v == null ? "" : v;
    }

    static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    static int code(String msg) {
        return msg.length() < 4 ? -1 : toInt(msg.substring(0, 4), -1);
    }

    // ---- gameServlet1: one message in, one out ----

    static String hall(String msg) {
        Hashtable f = fields(msg);
        long now = System.currentTimeMillis();
        switch (code(msg)) {
        case 5001: {
            User u = user(get(f, "u"));
            if (u == null || !u.pass.equals(get(f, "p"))) {
                return "9002";
            }
            Table t = tableOf(u);
            if (t != null && t.playing && (u.status == 4 || u.status == 5)) {
                u.loggedIn = true;
                u.lastSeen = now;
                deliverOffline(u);
                return "9026?s=1&g=" + HOST + "&p=" + GAME_PORT + "&gn=" + GAME_KEY;
            }
            // A session is on while its client asks (gp1): the login alone opens none, as the
            // client logs out (5008) only once it is connected.
            if (u.loggedIn && now - u.lastSeen < ONLINE_MILLIS) {
                return "9003";
            }
            // A place kept from an earlier session that ended without a goodbye is given up.
            leaveRoom(u);
            u.loggedIn = true;
            u.queue.removeAllElements();
            deliverOffline(u);
            return "9000" + now;
        }
        case 5030: {
            String id = get(f, "u");
            if (id.equals("") || get(f, "p").equals("") || users.get(id) != null) {
                return "9041";
            }
            User u = new User();
            u.id = id;
            u.pass = get(f, "p");
            u.nick = get(f, "n").equals("") ? id : get(f, "n");
            u.sex = clamp(toInt(get(f, "s"), 1), 1, 2);
            u.head = clamp(toInt(get(f, "h"), 0), 0, 4);
            users.put(id, u);
            return "9042";
        }
        case 5002: {
            int online = 0;
            for (int r = 1; r < rooms.length; r++) {
                online += roomUsers(r).size();
            }
            StringBuffer sb = new StringBuffer("9004?");
            sb.append(server("1", GAME_KEY, online, 100, "Match-3 hall")).append('&');
            sb.append(server("2", "other", 0, 100, "Another game")).append('&');
            sb.append(server("3", GAME_KEY, 0, 0, "Match-3 hall 2 (full)"));
            return sb.toString();
        }
        case 5003: {
            if (!get(f, "s").equals("1")) {
                return "9006";
            }
            StringBuffer sb = new StringBuffer("9006?");
            for (int r = 1; r < rooms.length; r++) {
                if (r > 1) {
                    sb.append('&');
                }
                sb.append("r=" + r + "&o=" + roomUsers(r).size() + "&m=" + rooms[r].max + "&s=1&dn=" + rooms[r].name);
            }
            return sb.toString();
        }
        case 5029: {
            User u = user(get(f, "u"));
            StringBuffer sb = new StringBuffer();
            for (Enumeration e = u == null ? new Vector().elements() : u.relations.keys(); e.hasMoreElements();) {
                String id = (String) e.nextElement();
                User v = user(id);
                if (v == null || !v.loggedIn || u.relations.get(id).equals("1")) {
                    continue;
                }
                String room = v.room > 0 ? rooms[v.room].name : "";
                sb.append(sb.length() == 0 ? "?" : "&");
                sb.append("u=" + v.id + "&n=" + v.nick + "&g=" + (v.room > 0 ? "Match-3" : "") + "&s="
                          + (v.room > 0 ? "Match-3 hall" : "") + "&r=" + room + "&h=" + v.head);
            }
            return "9039" + sb;
        }
        case 5063: {
            int online = 0;
            int inRoom = 0;
            User best = null;
            for (Enumeration e = users.elements(); e.hasMoreElements();) {
                User u = (User) e.nextElement();
                online += u.loggedIn ? 1 : 0;
                inRoom += u.room > 0 ? 1 : 0;
                if (best == null || u.score > best.score) {
                    best = u;
                }
            }
            int roomsUsed = 0;
            int playing = 0;
            for (int r = 1; r < rooms.length; r++) {
                roomsUsed += roomUsers(r).size() > 0 ? 1 : 0;
                for (int t = 1; t <= TABLES; t++) {
                    playing += rooms[r].tables[t].playing ? 1 : 0;
                }
            }
            String news = "5063?f=1&n=Hall&m=Registered players: " + users.size() + ", online: " + online
                          + ", in rooms: " + inRoom + "&q=0&f=2&n=Rooms&m=Rooms in use: " + roomsUsed
                          + ", tables playing: " + playing + "&q=0";
            if (best != null) {
                news += "&f=3&n=Top&m=Top score: " + best.nick + " (" + best.score + ")&q=0";
            }
            return news;
        }
        default:
            return "";
        }
    }

    static String server(String s, String key, int online, int max, String name) {
        return "g=" + HOST + "&p=" + GAME_PORT + "&s=" + s + "&o=" + online + "&m=" + max + "&gn=" + key
               + "&st=1&dn=" + name;
    }

    static int clamp(int v, int low, int high) {
        return v < low ? low : (v > high ? high : v);
    }

    static void deliverOffline(User u) {
        for (int i = 0; i < u.offline.size(); i++) {
            u.queue.addElement(u.offline.elementAt(i));
        }
        u.offline.removeAllElements();
    }

    // ---- gp1: "SEQNmsg~SEQNmsg&who=U" in, one line of "SEQNmsg~..." out ----

    static String game(String body) {
        int w = body.lastIndexOf("&who=");
        String who = "";
        if (w != -1) {
            who = body.substring(w + 5).trim();
            body = body.substring(0, w);
            while (who.endsWith("~")) {
                who = who.substring(0, who.length() - 1);
            }
        }
        User u = user(who);
        if (u == null) {
            return "";
        }
        u.lastSeen = System.currentTimeMillis();
        Vector out = new Vector();
        int pos = 0;
        while (pos < body.length()) {
            int end = body.indexOf('~', pos);
            if (end == -1) {
                end = body.length();
            }
            String command = body.substring(pos, end).trim();
            if (command.length() >= 8) {
                command(u, command.substring(0, 4), command.substring(4), out);
            }
            pos = end + 1;
        }
        for (int i = 0; i < u.queue.size(); i++) {
            out.addElement(new String[] {"0000", (String) u.queue.elementAt(i)});
        }
        u.queue.removeAllElements();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < out.size(); i++) {
            String[] m = (String[]) out.elementAt(i);
            // The client drops any part of 8 characters or fewer: a bare code gets its "?".
            sb.append(i == 0 ? "" : "~").append(m[0]).append(m[1]).append(m[1].length() == 4 ? "?" : "");
        }
        return sb.toString();
    }

    static void reply(Vector out, String seq, String msg) {
        out.addElement(new String[] {seq, msg});
    }

    static void command(User u, String seq, String msg, Vector out) {
        Hashtable f = fields(msg);
        Room room = u.room > 0 ? rooms[u.room] : null;
        Table t = tableOf(u);
        switch (code(msg)) {
        case 5004:
            reply(out, seq, "9043");
            break;
        case 5005: {
            Room r = roomOf(get(f, "r"));
            if (r == null || (u.room != r.id && roomUsers(r.id).size() >= r.max)) {
                reply(out, seq, "9016?m=This room is full");
                break;
            }
            if (u.room != r.id) {
                leaveRoom(u);
                u.room = r.id;
                u.status = 1;
                pushRoom(r.id, "9029?" + row(u), u, 0);
            }
            reply(out, seq, "9009?r=" + r.id);
            break;
        }
        case 5009: {
            Room r = roomOf(get(f, "r"));
            reply(out, seq, "9010?" + rows(r == null ? new Vector() : roomUsers(r.id)));
            break;
        }
        case 5010: {
            Room r = roomOf(get(f, "r"));
            reply(out, seq, "9011?" + (r == null ? "" : seatRecords(r, 1, TABLES, false)));
            break;
        }
        case 5058: {
            User v = user(get(f, "u"));
            v = v == null ? u : v;
            reply(out, seq, "5058?n=" + v.nick + "&s=" + v.sex + "&h=" + v.head);
            break;
        }
        case 5064:
        case 5065: {
            Room r = roomOf(get(f, "r"));
            if (r == null || r.match == null) {
                break;
            }
            if (code(msg) == 5065) {
                u.matchJoined = true;
            }
            if (!u.matchJoined) {
                int joined = 0;
                for (Enumeration e = users.elements(); e.hasMoreElements();) {
                    joined += ((User) e.nextElement()).matchJoined ? 1 : 0;
                }
                reply(out, seq, "5064?m=" + r.match + "&s=1&i=A match of " + MATCH_GAMES + " games, "
                      + joined + " players joined so far");
            } else {
                reply(out, seq, "5064?m=" + r.match + "&s=0&g=" + MATCH_GAMES + "&n=" + u.matchPlayed
                      + "&v=1&w=" + u.matchWins + "&b=0&c=" + u.matchPoints);
            }
            break;
        }
        case 5011: {
            Room r = roomOf(get(f, "r"));
            int tn = toInt(get(f, "t"), 0);
            int p = toInt(get(f, "p"), 0);
            if (r == null || u.room != r.id || tn < 1 || tn > TABLES || p < 1 || p > SEATS) {
                reply(out, seq, "9016?m=No such seat");
                break;
            }
            Table target = r.tables[tn];
            if (u.table == tn && u.seat == p) {
                reply(out, seq, "9015?t=" + tn + "&p=" + p);
            } else if (target.playing) {
                reply(out, seq, "9016?m=This table is playing");
            } else if (target.seats[p] != null || (u.status >= 4 && u.status <= 5)) {
                reply(out, seq, "9016?m=This seat is taken");
            } else {
                leaveTable(u, false, true);
                target.seats[p] = u.id;
                target.ready[p] = false;
                target.wins[p] = 0;
                u.table = tn;
                u.seat = p;
                u.status = 2;
                reply(out, seq, "9015?t=" + tn + "&p=" + p);
                tellStatus(u);
                pushRoom(r.id, "9021?" + seatRecord(r, tn, p), u, 0);
            }
            break;
        }
        case 5012:
            if (t != null && u.seat > 0 && u.status <= 3) {
                leaveTable(u, false, false);
                reply(out, seq, "9017");
            } else {
                reply(out, seq, "9016?m=You cannot stand up now");
            }
            break;
        case 5013:
            if (t != null && u.seat > 0 && !t.playing && (u.status == 2 || u.status == 3)) {
                u.status = 3;
                reply(out, seq, "9019");
                tellStatus(u);
                pushRoom(room.id, "9021?" + seatRecord(room, u.table, u.seat), u, 0);
                checkHands(room, u.table, t);
            } else {
                reply(out, seq, "9016?m=Sit down first");
            }
            break;
        case 5061: {
            Room r = roomOf(get(f, "r"));
            int tn = toInt(get(f, "t"), 0);
            boolean ok = r != null && tn >= 1 && tn <= TABLES;
            reply(out, seq, "9082?" + (ok ? seatRecords(r, tn, tn, true) : ""));
            break;
        }
        case 5023: {
            int tn = toInt(get(f, "t"), 0);
            int p = toInt(get(f, "p"), 0);
            User v = t != null && u.seat > 0 && u.table == tn && p >= 1 && p <= SEATS ? user(t.seats[p]) : null;
            if (v == null || v == u || v.status >= 4) {
                reply(out, seq, "9016?m=Nobody to ask at that seat");
                break;
            }
            leaveTable(v, false, true);
            push(v, "9035?u=" + u.nick);
            break;
        }
        case 5025: {
            User v = user(get(f, "u"));
            int free = 0;
            for (int p = SEATS; t != null && p >= 1; p--) {
                free = t.seats[p] == null ? p : free;
            }
            if (v == null || u.seat == 0 || t.playing || v.room != u.room || v.status >= 3 || free == 0) {
                reply(out, seq, "9016?m=Cannot invite this player now");
                break;
            }
            push(v, "5025?r=" + room.id + "&p=" + free + "&t=" + u.table + "&rn=" + room.name + "&u=" + u.nick
                    + "&gn=Match-3");
            break;
        }
        case 5028: {
            Room r = roomOf(get(f, "r"));
            int tn = toInt(get(f, "t"), 0);
            if (r == null || u.room != r.id || tn < 1 || tn > TABLES || !r.tables[tn].playing
                || (u.status >= 3 && u.status <= 5)) {
                reply(out, seq, "9016?m=That table is not playing");
                break;
            }
            leaveTable(u, false, true);
            r.tables[tn].spectators.addElement(u.id);
            u.table = tn;
            u.seat = 0;
            u.status = 6;
            reply(out, seq, "9037?t=" + tn + "&p=1");
            break;
        }
        case 5020: {
            User v = user(get(f, "u"));
            String type = get(f, "t");
            String old = v == null ? null : (String) u.relations.get(v.id);
            if (v == null || v == u) {
                reply(out, seq, relations(u));
            } else if ("2".equals(old) && !type.equals("0")) {
                reply(out, seq, "9058");
            } else {
                if (type.equals("-1")) {
                    u.relations.remove(v.id);
                } else if ((type.equals("0") && !"2".equals(old)) || type.equals("1")) {
                    u.relations.put(v.id, type);
                }
                reply(out, seq, relations(u));
                if (type.equals("0") && "0".equals(v.relations.get(u.id))) {
                    push(v, "9060?u=" + u.id);
                }
            }
            break;
        }
        case 9060: {
            User v = user(get(f, "u"));
            if (v != null && v != u && get(f, "a").equals("1") && v.relations.get(u.id) != null
                && !v.relations.get(u.id).equals("1")) {
                u.relations.put(v.id, "2");
                v.relations.put(u.id, "2");
                push(v, relations(v));
                reply(out, seq, relations(u));
            }
            break;
        }
        case 5059: {
            if (!get(f, "p").equals("")) {
                u.pass = get(f, "p");
            }
            if (!get(f, "n").equals("")) {
                u.nick = get(f, "n");
            }
            u.sex = clamp(toInt(get(f, "s"), u.sex), 1, 2);
            u.head = clamp(toInt(get(f, "h"), u.head), 0, 4);
            reply(out, seq, "9080?n=" + u.nick + "&s=" + u.sex + "&h=" + u.head);
            if (room != null) {
                pushRoom(room.id, "9024?" + row(u), u, 0);
            }
            break;
        }
        case 5062:
            reply(out, seq, ranks(u, get(f, "o").equals("1")));
            break;
        case 2012:
            chat(u, f, seq, out);
            break;
        case 2021:
            ready(u);
            break;
        case 2005:
            if (get(f, "r").equals("1")) {
                ready(u);
            } else if (t != null && u.seat > 0 && !t.round) {
                for (int p = 1; p <= SEATS; p++) {
                    if (t.ready[p]) {
                        push(user(t.seats[p]), "2005?r=0&n=" + get(f, "n"));
                    }
                    t.ready[p] = false;
                }
            }
            break;
        case 2002: {
            // Sent on a time-out: always answered, with no score; the score goes to the others at
            // the table, kept only while a round runs.
            int n = toInt(get(f, "n"), 0);
            if (t != null && u.seat > 0 && t.round) {
                t.scores[u.seat] = n;
                pushTable(t, "2002?n=" + n + "&p=" + u.seat, u);
            }
            reply(out, seq, "2002");
            break;
        }
        case 2006:
            if (t != null && u.seat > 0 && t.round) {
                endRound(room, t, u.seat);
            }
            break;
        case 5017:
            reply(out, seq, "9024?" + rows(t == null ? new Vector() : players(t)));
            break;
        case 5026:
            reply(out, seq, "2010?s=" + (t != null && t.round ? 1 : 0) + winText(t));
            break;
        case 5027:
            reply(out, seq, "2011");
            break;
        case 2008:
            if (t != null) {
                boolean penalty = get(f, "o").equals("0") && t.round && u.seat > 0;
                leaveTable(u, penalty, true);
                reply(out, seq, "2001?s=1&m=" + (penalty ? "You left a running game: -20" : "Back in the room"));
                reply(out, seq, "9036");
            } else if (room != null) {
                leaveRoom(u);
            }
            break;
        case 2009:
            if (t != null && t.playing && u.seat > 0 && (u.status == 4 || u.status == 5)) {
                u.status = 4;
                pushTable(t, "2009?u=" + u.id + "&p=" + u.seat, u);
            }
            break;
        case 5018:
            if (t != null && t.playing && u.seat > 0 && (u.status == 4 || u.status == 5)) {
                reply(out, seq, "9027?r=" + room.id + "&t=" + u.table + "&p=" + u.seat);
            } else {
                command(u, seq, "5010?r=" + u.room, out);
            }
            break;
        case 5008:
            leaveRoom(u);
            u.loggedIn = false;
            u.queue.removeAllElements();
            break;
        default:
            // 5014, 5016, 5019, 5031, 9029, 9030 and anything unknown: nothing to answer.
            break;
        }
    }

    // ---- state helpers ----

    static User user(String id) {
        return id == null ? null : (User) users.get(id);
    }

    static Room roomOf(String r) {
        int n = toInt(r, 0);
        return n >= 1 && n < rooms.length ? rooms[n] : null;
    }

    static Table tableOf(User u) {
        return u.room > 0 && u.table > 0 ? rooms[u.room].tables[u.table] : null;
    }

    static Vector roomUsers(int r) {
        Vector list = new Vector();
        for (Enumeration e = users.elements(); e.hasMoreElements();) {
            User u = (User) e.nextElement();
            if (u.loggedIn && u.room == r) {
                list.addElement(u);
            }
        }
        return list;
    }

    // 13 values: id, nick, score, games, wins, win %, level, status, disconnects, disconnect %,
    // sex, head, match.
    static String row(User u) {
        String match = u.matchJoined ? MATCH_ID + " " + u.matchPlayed + "/" + MATCH_GAMES : "";
        return u.id + "|" + u.nick + "|" + u.score + "|" + u.games + "|" + u.wins + "|"
               + (u.games == 0 ? 0 : u.wins * 100 / u.games) + "|" + (u.score / 100) + "|" + u.status + "|"
               + u.disconnects + "|" + (u.games == 0 ? 0 : u.disconnects * 100 / u.games) + "|" + u.sex + "|"
               + u.head + "|" + match;
    }

    static String rows(Vector list) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            sb.append(i == 0 ? "" : "|").append(row((User) list.elementAt(i)));
        }
        return sb.toString();
    }

    // Seat records of tables from..to: every seat, or only the occupied ones.
    static String seatRecords(Room r, int from, int to, boolean all) {
        StringBuffer sb = new StringBuffer();
        for (int tn = from; tn <= to; tn++) {
            for (int p = 1; p <= SEATS; p++) {
                if (all || r.tables[tn].seats[p] != null) {
                    sb.append(sb.length() == 0 ? "" : "&").append(seatRecord(r, tn, p));
                }
            }
        }
        return sb.toString();
    }

    static String seatRecord(Room r, int tn, int p) {
        User u = user(r.tables[tn].seats[p]);
        return "t=" + tn + "&p=" + p + "&u=" + (u == null ? "" : u.id) + "&s=" + (u == null ? 0 : u.status);
    }

    static String relations(User u) {
        StringBuffer sb = new StringBuffer();
        for (Enumeration e = u.relations.keys(); e.hasMoreElements();) {
            String id = (String) e.nextElement();
            sb.append(sb.length() == 0 ? "?" : "&").append("u=" + id + "&t=" + u.relations.get(id));
        }
        return sb.length() == 0 ? "9032" : "9031" + sb;
    }

    static String winText(Table t) {
        StringBuffer sb = new StringBuffer();
        for (int p = 1; p <= SEATS; p++) {
            sb.append("&w" + p + "=" + (t == null ? 0 : t.wins[p]));
        }
        return sb.toString();
    }

    // A user's changed row to everyone in the room, the user included (9024).
    static void tellStatus(User u) {
        pushRoom(u.room, "9024?" + row(u), null, 0);
    }

    static void push(User u, String msg) {
        if (u != null && u.loggedIn) {
            u.queue.addElement(msg);
        }
    }

    // To the room's users but except and, when skipTable > 0, the players seated at that table.
    static void pushRoom(int r, String msg, User except, int skipTable) {
        Vector list = roomUsers(r);
        for (int i = 0; i < list.size(); i++) {
            User v = (User) list.elementAt(i);
            if (v != except && !(skipTable > 0 && v.table == skipTable && v.seat > 0)) {
                push(v, msg);
            }
        }
    }

    // To a table's players and spectators but except.
    static void pushTable(Table t, String msg, User except) {
        for (int p = 1; p <= SEATS; p++) {
            User v = user(t.seats[p]);
            if (v != except) {
                push(v, msg);
            }
        }
        for (int i = 0; i < t.spectators.size(); i++) {
            User v = user((String) t.spectators.elementAt(i));
            if (v != except) {
                push(v, msg);
            }
        }
    }

    static Vector players(Table t) {
        Vector list = new Vector();
        for (int p = 1; p <= SEATS; p++) {
            if (t.seats[p] != null) {
                list.addElement(user(t.seats[p]));
            }
        }
        return list;
    }

    // Frees u's seat or spectator place; u stays in the room with status 1.
    static boolean leaveTable(User u, boolean penalty, boolean tellSelf) {
        Table t = tableOf(u);
        if (t == null) {
            return false;
        }
        Room room = rooms[u.room];
        int tn = u.table;
        int p = u.seat;
        u.table = 0;
        u.seat = 0;
        u.status = 1;
        tellStatus(u);
        if (p == 0) {
            t.spectators.removeElement(u.id);
            return true;
        }
        t.seats[p] = null;
        t.ready[p] = false;
        t.scores[p] = 0;
        t.wins[p] = 0;
        if (penalty) {
            u.score = Math.max(1, u.score - 20);
            u.games++;
            u.losses++;
        }
        pushRoom(room.id, "9021?" + seatRecord(room, tn, p), tellSelf ? null : u, 0);
        if (t.playing && players(t).size() < 2) {
            if (t.round) {
                endRound(room, t, 0);
            }
            t.playing = false;
            for (int i = 0; i < t.spectators.size(); i++) {
                User v = user((String) t.spectators.elementAt(i));
                v.table = 0;
                v.status = 1;
                push(v, "2001?s=1&m=The game at this table has ended");
            }
            t.spectators.removeAllElements();
        } else {
            checkReady(t);
        }
        return true;
    }

    static void leaveRoom(User u) {
        if (u.room == 0) {
            return;
        }
        int r = u.room;
        leaveTable(u, false, false);
        u.room = 0;
        u.status = 0;
        pushRoom(r, "9030?u=" + u.id, u, 0);
    }

    // Every seated player (two or more) has raised a hand: the table plays.
    static void checkHands(Room room, int tn, Table t) {
        Vector list = players(t);
        if (t.playing || list.size() < 2) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            int s = ((User) list.elementAt(i)).status;
            if (s != 3 && s != 4) {
                return;
            }
        }
        t.playing = true;
        t.round = false;
        for (int p = 1; p <= SEATS; p++) {
            t.ready[p] = false;
            t.wins[p] = 0;
        }
        for (int i = 0; i < list.size(); i++) {
            User v = (User) list.elementAt(i);
            v.status = 4;
            tellStatus(v);
            push(v, "9023");
        }
        for (int p = 1; p <= SEATS; p++) {
            if (t.seats[p] != null) {
                pushRoom(room.id, "9021?" + seatRecord(room, tn, p), null, tn);
            }
        }
    }

    static void ready(User u) {
        Table t = tableOf(u);
        if (t == null || u.seat == 0 || t.round || u.status != 4) {
            return;
        }
        t.ready[u.seat] = true;
        pushTable(t, "2021?p=" + u.seat, null);
        for (int p = 1; t.playing && p <= SEATS; p++) {
            User v = user(t.seats[p]);
            if (v != null && !t.ready[p] && v.status == 4) {
                push(v, "2004");
            }
        }
        checkReady(t);
    }

    // Every seated player (two or more) of a playing table is ready: a round begins.
    static void checkReady(Table t) {
        Vector list = players(t);
        if (!t.playing || t.round || list.size() < 2) {
            return;
        }
        for (int p = 1; p <= SEATS; p++) {
            if (t.seats[p] != null && !t.ready[p]) {
                return;
            }
        }
        t.round = true;
        t.roundCount = list.size();
        for (int p = 1; p <= SEATS; p++) {
            t.ready[p] = false;
            t.scores[p] = 0;
        }
        String n = "" + random.nextInt(10);
        for (int i = 0; i < list.size(); i++) {
            User v = (User) list.elementAt(i);
            push(v, "2010?s=0" + winText(t));
            push(v, "2005?r=1&n=" + n);
        }
        for (int i = 0; i < t.spectators.size(); i++) {
            push(user((String) t.spectators.elementAt(i)), "2010?s=1" + winText(t));
        }
    }

    // The one who passed the target wins; the others rank by their last score. Pays out and tells
    // the table. The players stay at the playing table, status 4.
    static void endRound(Room room, Table t, int passer) {
        if (passer > 0) {
            t.scores[passer] = Integer.MAX_VALUE; // its own last score may still be on the way
        }
        int[] rank = new int[SEATS + 1];
        int[] delta = new int[SEATS + 1];
        int count = Math.max(t.roundCount, players(t).size());
        StringBuffer sb = new StringBuffer("2006?");
        for (int p = 1; p <= SEATS; p++) {
            User u = user(t.seats[p]);
            if (u != null) {
                rank[p] = 1;
                for (int q = 1; q <= SEATS; q++) {
                    boolean first = q == passer || (p != passer && q < p);
                    if (q != p && t.seats[q] != null
                        && (t.scores[q] > t.scores[p] || (t.scores[q] == t.scores[p] && first))) {
                        rank[p]++;
                    }
                }
            }
        }
        for (int p = 1; p <= SEATS; p++) {
            User u = user(t.seats[p]);
            if (u != null) {
                delta[p] = rank[p] == 1 ? 10 * (count - 1) : -5 * (rank[p] - 1);
                u.score = Math.max(1, u.score + delta[p]);
                u.games++;
                if (rank[p] == 1) {
                    u.wins++;
                    t.wins[p]++;
                } else {
                    u.losses++;
                }
                if (room.match != null && u.matchJoined && u.matchPlayed < MATCH_GAMES) {
                    u.matchPlayed++;
                    u.matchWins += rank[p] == 1 ? 1 : 0;
                    u.matchPoints += delta[p];
                }
            }
            sb.append(p == 1 ? "" : "&").append("w=" + rank[p] + "&s=" + delta[p]);
        }
        t.round = false;
        for (int p = 1; p <= SEATS; p++) {
            t.ready[p] = false;
        }
        pushTable(t, sb.toString(), null);
    }

    static void chat(User u, Hashtable f, String seq, Vector out) {
        String to = get(f, "t");
        String text = get(f, "m");
        int q = toInt(get(f, "q"), 0);
        String head = "2012?u=" + u.id + "&m=" + text + "&l=";
        String tail = "&n=" + u.nick;
        if (q == 0 && to.indexOf(';') == -1) {
            User v = user(to);
            if (to.equals("admin")) {
                adminMessages.addElement(u.id + ": " + text);
                reply(out, seq, "2013?r=1");
            } else if (v == null) {
                reply(out, seq, "2013?r=0");
            } else if (v.loggedIn) {
                push(v, head + "0" + tail);
                reply(out, seq, "2013?r=1");
            } else {
                v.offline.addElement(head + "0" + tail);
                reply(out, seq, "2013?r=3");
            }
            return;
        }
        if (q <= 1) {
            int pos = 0;
            while (pos < to.length()) {
                int end = to.indexOf(';', pos);
                end = end == -1 ? to.length() : end;
                User v = user(to.substring(pos, end));
                if (v != null && v != u) {
                    push(v, head + "1" + tail);
                }
                pos = end + 1;
            }
        } else if (q == 2 && u.room > 0) {
            pushRoom(u.room, head + "2" + tail, u, 0);
        } else if (q == 3 && tableOf(u) != null) {
            pushTable(tableOf(u), head + "1" + tail, u);
        }
        reply(out, seq, "2013?r=1");
    }

    // 9083: six values a row, best first, then the asker's own row "id|place|score|||".
    static String ranks(User u, boolean match) {
        Vector list = new Vector();
        for (Enumeration e = users.elements(); e.hasMoreElements();) {
            User v = (User) e.nextElement();
            if (match && v.matchPlayed == 0) {
                continue;
            }
            int i = 0;
            while (i < list.size() && points((User) list.elementAt(i), match) >= points(v, match)) {
                i++;
            }
            list.insertElementAt(v, i);
        }
        StringBuffer sb = new StringBuffer("9083?");
        for (int i = 0; i < list.size() && i < 10; i++) {
            User v = (User) list.elementAt(i);
            int won = match ? v.matchWins : v.wins;
            int lost = match ? v.matchPlayed - v.matchWins : v.losses;
            sb.append(v.id + "|" + v.nick + "|" + v.head + "|" + points(v, match) + "|" + won + "|" + lost + "|");
        }
        int place = list.indexOf(u) + 1;
        sb.append(u.id + "|" + (place == 0 ? "-" : "" + place) + "|" + points(u, match) + "|||");
        return sb.toString();
    }

    static int points(User u, boolean match) {
        return match ? u.matchPoints : u.score;
    }

    // A player of a playing table not heard from for a while is marked disconnected, once.
    static void checkDrops() {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            for (Enumeration e = users.elements(); e.hasMoreElements();) {
                User u = (User) e.nextElement();
                Table t = tableOf(u);
                if (u.loggedIn && t != null && t.playing && u.seat > 0 && u.status == 4
                    && now - u.lastSeen > DROP_MILLIS) {
                    u.status = 5;
                    u.disconnects++;
                    for (int p = 1; p <= SEATS; p++) {
                        User v = user(t.seats[p]);
                        if (v != u) {
                            push(v, "2007?u=" + u.id);
                        }
                    }
                }
            }
        }
    }
}
