/*
 * StandInServer: a plain stand-in for the game's server, which can't be had.
 *
 * It keeps everything in memory (accounts, rooms, desks, hands, queues; nothing is saved) and speaks the
 * client's protocol: HTTP POST of one line "MODULE,COMMAND,p0,...,pn" to any path (e.g. /game?uid=<id>), every
 * field percent-encoded UTF-8; the reply is one or more such lines, or "LOBBY,NOP". Each user has an outgoing
 * queue that any request or LOBBY,POLL from that user flushes after the request's own reply lines.
 * It plays by the rules (a shuffled wall, robot players), not from a script of messages.
 *
 * Run:   java stubs/server/StandInServer.java [port] [seed]      (default port 8800, 127.0.0.1 only;
 *        the seed of the wall shuffle defaults to the time and is printed)
 * Props: -Dstandin.delay=<ms>         fixed robot delay (default: random 300-800 ms)
 *        -Dstandin.claimTimeout=<ms>  server-side auto-pass of a claim offer (default 25000)
 *        -Dstandin.robotsWin=false    robots never win (hands then end by the user's win or a drawn game)
 *        -Dstandin.quiet=true         do not log the traffic
 * Admin (GET, for tests and tries only):
 *        /admin/subscribe?uid=<id>                            mark an account subscribed (new ones are not)
 *        /admin/ctrl?uid=<id>&kind=1|2&text=<text>&code=<n>   queue a CTRL message for that user
 *        /admin/replies?uid=<id>                              the user's CTRL replies, one line each
 *        /admin/expstate?uid=<id>&who=<id>&state=0|1|2        tell that user a player's status (clear, 通话中, 断线)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StandInServer {
    static final Object L = new Object();                 // one lock for all state
    static final Map<String, Account> ACCOUNTS = new LinkedHashMap<>();
    static final List<Room> ROOMS = new ArrayList<>();
    static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor();
    static final long DELAY = Long.getLong("standin.delay", -1);
    static final long CLAIM_TIMEOUT = Long.getLong("standin.claimTimeout", 25000);
    static final boolean QUIET = Boolean.getBoolean("standin.quiet");
    static final boolean ROBOTS_WIN = !"false".equals(System.getProperty("standin.robotsWin"));
    static final Random JITTER = new Random();
    static Random shuffle;
    static int nextId = 10001, ctrlCount = 0;

    static final int DEAL = 0, PLAY = 1, CLAIM = 2, OVER = 3;
    static final String[] NOTICES = {
        "N1001", "系统", "2006-05-01", "欢迎来到麻将在线", "欢迎来到麻将在线！新用户请先到新手房熟悉规则，祝您游戏愉快。",
        "N1002", "客服", "2006-05-08", "新手房开放", "新手房已全天开放，积分不限，欢迎各位雀友前来切磋。",
        "N1003", "系统", "2006-05-15", "服务器维护通知", "本周四凌晨2点至4点服务器例行维护，届时将暂停服务，敬请谅解。"};
    static final String[] ROBOT_NAMES = {"东方不败", "小龙女", "阿福", "老顽童", "雀神", "小美", "王老五", "周大侠"};
    static final String[] ROBOT_CHAT = {"你好！", "加油", "哈哈，手气不错", "快点出牌吧", "初来乍到，多多关照"};
    static final String RULES = "每人13张牌，庄家14张；可吃、碰、杠、胡；花牌补花。胡牌须四组加一对（七对、十三幺亦可）。";

    // ------------------------------------------------------------------ model

    static class Account {
        String id, pwd, nick, key = Long.toHexString(JITTER.nextLong() & 0xffffffffL);
        int gender = 1, head = 0, score = 0, wealth = 1000, stage = 0, match = 0, hands = 0;
        boolean subscribed;
        Room room;
        Desk desk;
        final List<String> queue = new ArrayList<>(), replies = new ArrayList<>();
        Account(String id, String pwd) { this.id = id; this.pwd = pwd; this.nick = "玩家" + id; }
    }

    static class Room {
        int no, cap, type;
        String name;
        Desk[] desks;
        Room(int no, String name, int cap, int type, String... init) {
            this.no = no; this.name = name; this.cap = cap; this.type = type;
            desks = new Desk[init.length];
            for (int i = 0; i < init.length; i++) desks[i] = new Desk(this, i + 1, init[i]);
        }
        int players() {
            int n = 0;
            for (Desk d : desks) for (Player p : d.p) if (p != null) n++;
            for (Account a : ACCOUNTS.values()) if (a.room == this && a.desk == null) n++;
            return n;
        }
    }

    static class Desk {
        final Room room;
        final int no;
        final String init;               // seats at start: '0' empty, '1' robot waiting, '2' robot playing
        final Player[] p = new Player[4];
        Game game;
        int step, dealer, hands;
        Desk(Room room, int no, String init) { this.room = room; this.no = no; this.init = init; reset(); }
        void reset() {
            for (int s = 0; s < 4; s++) {
                p[s] = init.charAt(s) == '0' ? null : robot(this, s);
                if (p[s] != null) p[s].ready = init.charAt(s) == '2';
            }
            game = null;
            step++;
        }
        String seats() {
            StringBuilder b = new StringBuilder();
            for (Player q : p) b.append(q == null ? '0' : q.ready || game != null && game.phase != OVER ? '2' : '1');
            return b.toString();
        }
        Player human() { for (Player q : p) if (q != null && q.acc != null) return q; return null; }
        int seatOf(Player q) { for (int s = 0; s < 4; s++) if (p[s] == q) return s; return -1; }
    }

    static class Player {
        final String id, nick;
        final Account acc;             // null for a robot
        boolean ready;
        int total;
        final List<Integer> hand = new ArrayList<>(), flowers = new ArrayList<>();
        final List<int[]> melds = new ArrayList<>();     // tiles; a concealed kong is {t,t,t,t,0}
        Player(String id, String nick, Account acc) { this.id = id; this.nick = nick; this.acc = acc; }
        int total() { return acc != null ? acc.score : total; }
    }

    static class Game {
        final Desk d;
        final List<Integer> wall = new ArrayList<>();
        int phase = DEAL, turn, discSeat = -1, discTile, lastDraw, userP5 = 255;
        boolean drew, afterKong;
        Game(Desk d) { this.d = d; }
    }

    static Player robot(Desk d, int s) {
        Player r = new Player(String.valueOf(90000 + d.room.no * 1000 + d.no * 10 + s + 1),
                ROBOT_NAMES[(d.room.no * 5 + d.no * 4 + s) % ROBOT_NAMES.length], null);
        r.ready = true;
        return r;
    }

    // ------------------------------------------------------------------ wire helpers

    static String enc(String s) {
        // Unlike URLEncoder.encode, which turns a space into '+', this gives "%20" for a space.
        // Both keep letters, digits and "-_.*" as they are and write every other UTF-8 byte as an
        // upper-case %XX escape.
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
            int c = x & 0xff;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) >= 0) b.append((char) c);
            else b.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                    .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
        }
        return b.toString();
    }

    /**
     * Unlike URLDecoder.decode, this leaves '+' as '+' rather than a space. A '%' that is not
     * followed by two hex digits is kept as literal text, where URLDecoder throws
     * IllegalArgumentException.
     */
    static String dec(String s) {
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                o.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                o.write(b, 0, b.length);
            }
        }
        return o.toString(StandardCharsets.UTF_8);
    }

    static boolean isHex(char c) { return Character.digit(c, 16) >= 0; }

    /** A line with n params; kv holds (index, value) pairs, the other params are "". */
    static String msg(String module, String cmd, int n, Object... kv) {
        String[] p = new String[n];
        Arrays.fill(p, "");
        for (int i = 0; i + 1 < kv.length; i += 2) p[(Integer) kv[i]] = kv[i + 1] == null ? "" : String.valueOf(kv[i + 1]);
        return line(module, cmd, p);
    }

    static String line(String module, String cmd, String[] p) {
        StringBuilder b = new StringBuilder(enc(module)).append(',').append(enc(cmd));
        for (String s : p) b.append(',').append(enc(s == null ? "" : s));
        return b.toString();
    }

    static String arg(String[] p, int i) { return i < p.length && p[i] != null ? p[i] : ""; }

    static int num(String s, int dflt) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return dflt; }
    }

    static String tiles(Collection<Integer> ts) {
        StringBuilder b = new StringBuilder();
        for (int t : ts) b.append(t);
        return b.toString();
    }

    static List<Integer> parseTiles(String s) {
        List<Integer> r = new ArrayList<>();
        for (int i = 0; i + 1 < s.length(); i += 2) r.add(num(s.substring(i, i + 2), 0));
        return r;
    }

    static int level(int score) { return score < 100 ? 1 : score < 500 ? 2 : score < 2000 ? 3 : 4; }

    static String title(int score) { return new String[]{"雀仔", "雀士", "雀王", "雀神"}[level(score) - 1]; }

    static long delay() { return DELAY >= 0 ? DELAY : 300 + JITTER.nextInt(501); }

    static void log(String s) { if (!QUIET) System.out.println(s); }

    /** Runs r later under the lock, unless the desk has moved on (any step change) meanwhile. */
    static void later(Desk d, long ms, Runnable r) {
        int step = d.step;
        TIMER.schedule(() -> {
            synchronized (L) {
                if (d.step != step) return;
                try { r.run(); } catch (RuntimeException e) { e.printStackTrace(); }
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    static void toHumans(Desk d, String line) { for (Player q : d.p) if (q != null && q.acc != null) q.acc.queue.add(line); }

    // ------------------------------------------------------------------ tile rules

    static boolean isFlower(int t) { return t > 50; }

    static int count(List<Integer> h, int t) { int n = 0; for (int x : h) if (x == t) n++; return n; }

    static List<Integer> plus(List<Integer> h, int t) { List<Integer> r = new ArrayList<>(h); r.add(t); return r; }

    static void remove(List<Integer> h, int t, int n) { for (int i = 0; i < n; i++) h.remove((Integer) t); }

    static int[] counts(List<Integer> h) { int[] c = new int[60]; for (int t : h) if (t > 0 && t < 60) c[t]++; return c; }

    /** Win over the concealed tiles: 4 sets (minus the exposed melds) + 1 pair; also seven pairs and thirteen orphans. */
    static boolean isWin(List<Integer> h) {
        if (h.size() % 3 != 2) return false;
        for (int t : h) if (isFlower(t)) return false;
        int[] c = counts(h);
        if (h.size() == 14 && (sevenPairs(c) || orphans(c))) return true;
        for (int t = 11; t < 48; t++) {
            if (c[t] >= 2) {
                c[t] -= 2;
                boolean ok = sets(c);
                c[t] += 2;
                if (ok) return true;
            }
        }
        return false;
    }

    static boolean sets(int[] c) {
        int t = 11;
        while (t < 48 && c[t] == 0) t++;
        if (t >= 48) return true;
        if (c[t] >= 3) {
            c[t] -= 3;
            boolean ok = sets(c);
            c[t] += 3;
            if (ok) return true;
        }
        if (t < 40 && c[t + 1] > 0 && c[t + 2] > 0) {
            c[t]--; c[t + 1]--; c[t + 2]--;
            boolean ok = sets(c);
            c[t]++; c[t + 1]++; c[t + 2]++;
            return ok;
        }
        return false;
    }

    static boolean sevenPairs(int[] c) {
        for (int x : c) if (x % 2 != 0) return false;
        return true;
    }

    static final int[] ORPHANS = {11, 19, 21, 29, 31, 39, 41, 42, 43, 44, 45, 46, 47};

    static boolean orphans(int[] c) {
        int n = 0;
        for (int t : ORPHANS) { if (c[t] == 0) return false; n += c[t]; }
        return n == 14;
    }

    static boolean canChow(List<Integer> h, int t) {
        if (t > 40) return false;
        int[] c = counts(h);
        return c[t + 1] > 0 && c[t + 2] > 0 || t > 11 && c[t - 1] > 0 && c[t + 1] > 0 || t > 12 && c[t - 2] > 0 && c[t - 1] > 0;
    }

    /** Robot discard: the tile with the fewest partners (same tile, neighbours in its suit). */
    static int chooseDiscard(List<Integer> h) {
        int[] c = counts(h);
        int best = h.get(h.size() - 1), bestScore = Integer.MAX_VALUE;
        for (int t : new TreeSet<>(h)) {
            int s = (c[t] - 1) * 4;
            if (t < 40) for (int dd = -2; dd <= 2; dd++) if (dd != 0 && (t + dd) / 10 == t / 10 && c[t + dd] > 0) s += Math.abs(dd) == 1 ? 3 : 1;
            if (t > 40 && c[t] == 1) s -= 1;
            if (s < bestScore) { bestScore = s; best = t; }
        }
        return best;
    }

    /** Fan items {name, fan} for a winning hand (conc = concealed tiles including the winning tile). */
    static List<Object[]> fans(Game g, Player p, List<Integer> conc, boolean self) {
        List<Object[]> f = new ArrayList<>();
        f.add(new Object[]{"底番", 1});
        if (self) f.add(new Object[]{"自摸", 1});
        boolean exposed = false, allPungs = true;
        for (int[] m : p.melds) { if (m.length != 5) exposed = true; if (m[0] != m[1]) allPungs = false; }
        if (!exposed) f.add(new Object[]{"门前清", 1});
        int[] c = counts(conc);
        if (conc.size() == 14 && orphans(c)) f.add(new Object[]{"十三幺", 13});
        else if (conc.size() == 14 && sevenPairs(c)) f.add(new Object[]{"七对", 4});
        else {
            int pairs = 0;
            for (int x : c) { if (x == 2) pairs++; else if (x != 0 && x != 3) allPungs = false; }
            if (allPungs && pairs == 1) f.add(new Object[]{"碰碰胡", 3});
        }
        Set<Integer> suits = new TreeSet<>();
        List<Integer> all = new ArrayList<>(conc);
        for (int[] m : p.melds) for (int i = 0; i < 4 && i < m.length; i++) all.add(m[i]);
        for (int t : all) suits.add(t / 10);
        boolean honours = suits.remove(4);
        if (suits.isEmpty()) f.add(new Object[]{"字一色", 8});
        else if (suits.size() == 1) f.add(honours ? new Object[]{"混一色", 3} : new Object[]{"清一色", 6});
        for (int t = 45; t <= 47; t++) {
            boolean pung = c[t] >= 3;
            for (int[] m : p.melds) if (m[0] == t) pung = true;
            if (pung) f.add(new Object[]{"箭刻", 1});
        }
        if (self && g.afterKong) f.add(new Object[]{"杠上开花", 1});
        if (self && g.wall.isEmpty()) f.add(new Object[]{"海底捞月", 1});
        if (!p.flowers.isEmpty()) f.add(new Object[]{"花牌", p.flowers.size()});
        return f;
    }

    // ------------------------------------------------------------------ the hand

    static void startHand(Desk d) {
        Game g = new Game(d);
        d.game = g;
        d.step++;
        d.hands++;
        for (Player q : d.p) { q.hand.clear(); q.flowers.clear(); q.melds.clear(); q.ready = false; }
        for (int s = 1; s <= 3; s++) for (int r = 1; r <= 9; r++) for (int k = 0; k < 4; k++) g.wall.add(s * 10 + r);
        for (int t = 41; t <= 47; t++) for (int k = 0; k < 4; k++) g.wall.add(t);
        for (int t = 51; t <= 58; t++) g.wall.add(t);
        Collections.shuffle(g.wall, shuffle);
        for (int k = 0; k < 4; k++) for (int i = 0; i < 13; i++) d.p[(d.dealer + k) % 4].hand.add(g.wall.remove(0));
        d.p[d.dealer].hand.add(g.wall.remove(0));
        for (int k = 0; k < 4; k++) {                       // flowers are put aside and replaced from the back
            Player q = d.p[(d.dealer + k) % 4];
            for (int i = 0; i < q.hand.size(); i++) {
                if (isFlower(q.hand.get(i))) {
                    q.flowers.add(q.hand.get(i));
                    q.hand.set(i, g.wall.remove(g.wall.size() - 1));
                    i--;
                }
            }
        }
        List<Integer> dh = d.p[d.dealer].hand;
        g.lastDraw = dh.get(dh.size() - 1);                 // the dealer's 14th tile
        g.turn = d.dealer;
        int round = (d.hands - 1) / 4 % 4 + 1;
        toHumans(d, msg("LOBBY", "GAMESTART", 8, 0, d.room.no, 1, d.no, 2, d.hands, 3, round, 4, d.dealer + 1, 5, 0, 6, 0, 7, 0));
        log("# desk " + d.room.no + "/" + d.no + " hand " + d.hands + ", dealer seat " + (d.dealer + 1) + ", wall " + g.wall.size());
    }

    /** DESK: the players, and the deal if it is still due. */
    static void onDesk(Account a, List<String> out) {
        Desk d = a.desk;
        if (d == null) return;
        String[] pi = new String[20];
        String[] du = new String[3 + 13 * 4];
        Arrays.fill(du, "");
        du[0] = String.valueOf(d.room.no);
        du[1] = String.valueOf(d.no);
        du[2] = "4";
        for (int s = 0; s < 4; s++) {
            Player q = d.p[s];
            pi[4 * s] = q.id;
            pi[4 * s + 1] = q.nick;
            pi[4 * s + 2] = "true";
            pi[4 * s + 3] = String.valueOf(q.total());
            pi[16 + s] = String.valueOf(level(q.total()));
            int b = 3 + 13 * s;
            Account qa = q.acc;
            String[] blk = {String.valueOf(s + 1), q.id, q.nick, "0", String.valueOf(qa == null ? 1 : qa.gender),
                String.valueOf(qa == null ? s : qa.head), String.valueOf(level(q.total())), String.valueOf(q.total()),
                String.valueOf(qa == null ? d.hands : qa.hands), String.valueOf(qa == null ? 1000 : qa.wealth), "0", "0", "广东"};
            System.arraycopy(blk, 0, du, b, 13);
        }
        out.add(line("LOBBY", "PLAYERINFO", pi));
        out.add(line("LOBBY", "DESKUSERINFO", du));
        Game g = d.game;
        if (g == null || g.phase != DEAL) return;
        Player me = d.human();
        int ms = d.seatOf(me);
        List<Integer> h = new ArrayList<>(me.hand);
        String fourteenth = "";
        if (ms == d.dealer) { h.remove((Integer) g.lastDraw); fourteenth = String.valueOf(g.lastDraw); }
        Collections.sort(h);
        List<Integer> fl = new ArrayList<>(me.flowers);
        Collections.sort(fl);
        int wind = (ms - d.dealer + 4) % 4 + 1;
        out.add(msg("MJ", "MAKECARD", 5, 0, me.id, 1, tiles(h) + tiles(fl), 2, wind, 3, d.p[d.dealer].id, 4, fourteenth));
        g.phase = PLAY;
        g.drew = true;
        d.step++;
        if (d.p[d.dealer].acc == null) later(d, delay(), () -> robotTurn(g));
    }

    /** A robot whose turn it is: wins if it can after a draw, otherwise discards. */
    static void robotTurn(Game g) {
        Desk d = g.d;
        Player r = d.p[g.turn];
        if (g.phase != PLAY || r.acc != null) return;
        if (ROBOTS_WIN && g.drew && isWin(r.hand)) { win(g, g.turn, -1, g.lastDraw); return; }
        discard(g, g.turn, chooseDiscard(r.hand));
    }

    static void discard(Game g, int s, int t) {
        Desk d = g.d;
        Player p = d.p[s];
        p.hand.remove((Integer) t);
        g.discSeat = s;
        g.discTile = t;
        g.afterKong = false;
        g.drew = false;
        Player h = d.human();
        int hs = d.seatOf(h);
        if (h != null && hs != s) {
            boolean win = isWin(plus(h.hand, t)), kong = count(h.hand, t) == 3 && !g.wall.isEmpty(),
                    pong = count(h.hand, t) >= 2, chow = hs == (s + 1) % 4 && canChow(h.hand, t);
            if (win || kong || pong || chow) {
                announce(g, s, t);
                toHumans(d, msg("MJ", "QUERY", 7, 1, p.id, 2, t, 3, win ? 1 : 0, 4, kong ? 1 : 0, 5, pong ? 1 : 0, 6, chow ? 1 : 0));
                g.phase = CLAIM;
                d.step++;
                later(d, CLAIM_TIMEOUT, () -> { log("# claim timeout: auto-pass"); react(g, true); });
                return;
            }
        }
        react(g, false);
    }

    static void announce(Game g, int s, int t) {
        toHumans(g.d, msg("MJ", "PRESSCARD", 6, 1, g.d.p[s].id, 2, t, 5, g.wall.size()));
    }

    /** After a discard nobody human claims: a robot may win or pong it, else the next seat draws. */
    static void react(Game g, boolean announced) {
        Desk d = g.d;
        int s = g.discSeat, t = g.discTile;
        for (int k = 1; k <= 3 && d.p[s].acc != null; k++) {      // robots win on a discard only on the user's
            Player q = d.p[(s + k) % 4];
            if (ROBOTS_WIN && q.acc == null && isWin(plus(q.hand, t))) {
                if (!announced) announce(g, s, t);
                win(g, (s + k) % 4, s, t);
                return;
            }
        }
        for (int k = 1; k <= 3; k++) {
            int r = (s + k) % 4;
            Player q = d.p[r];
            if (q.acc == null && count(q.hand, t) == 2 && (t > 40 || !canChow(q.hand, t))) {  // a pair not in a run
                if (!announced) announce(g, s, t);
                remove(q.hand, t, 2);
                q.melds.add(new int[]{t, t, t});
                toHumans(d, msg("MJ", "ACTION", 6, 0, q.id, 1, 3, 2, 1, 3, t, 5, "" + t + t + t));
                g.phase = PLAY;
                g.turn = r;
                g.drew = false;
                d.step++;
                later(d, delay(), () -> robotTurn(g));
                return;
            }
        }
        draw(g, (s + 1) % 4, announced ? -1 : s, false);
    }

    /** Seat s draws (from the back for a replacement); pendSeat >= 0 means its discard is announced with the draw. */
    static void draw(Game g, int s, int pendSeat, boolean back) {
        Desk d = g.d;
        Player p = d.p[s];
        String pid = pendSeat >= 0 ? d.p[pendSeat].id : "", ptile = pendSeat >= 0 ? String.valueOf(g.discTile) : "";
        int t = 0;
        while (true) {
            if (g.wall.isEmpty()) {
                if (pendSeat >= 0) announce(g, pendSeat, g.discTile);
                drawnGame(g);
                return;
            }
            t = back ? g.wall.remove(g.wall.size() - 1) : g.wall.remove(0);
            if (p.acc != null || !isFlower(t)) break;
            p.flowers.add(t);                            // a robot's flower: put aside, replaced from the back
            back = true;
        }
        p.hand.add(t);
        g.lastDraw = t;
        g.drew = true;
        g.turn = s;
        g.phase = PLAY;
        d.step++;
        if (p.acc != null) {
            g.userP5 = Math.min(g.wall.size(), g.userP5 - 1);  // must fall at each own draw (the client's filter)
            toHumans(d, msg("MJ", "PRESSCARD", 6, 1, pid, 2, ptile, 3, p.id, 4, t, 5, g.userP5));
        } else {
            toHumans(d, msg("MJ", "PRESSCARD", 6, 1, pid, 2, ptile, 3, p.id, 5, g.wall.size()));
            later(d, delay(), () -> robotTurn(g));
        }
    }

    /**
     * Gets the client out of a refused own-turn claim into its discard state, without a tile. Sent twice: a client
     * that still has its "just claimed" flag set eats the first one; the second is then dropped in the discard state.
     */
    static void nudge(Game g, Player me) {
        for (int i = 0; i < 2; i++) {
            g.userP5 = Math.min(g.wall.size(), g.userP5 - 1);
            toHumans(g.d, msg("MJ", "PRESSCARD", 6, 3, me.id, 5, g.userP5));
        }
    }

    static void win(Game g, int w, int loser, int t) {
        Desk d = g.d;
        Player p = d.p[w];
        List<Integer> conc = new ArrayList<>(p.hand);
        if (loser >= 0) conc.add(t);
        List<Object[]> f = fans(g, p, conc, loser < 0);
        int total = 0;
        for (Object[] x : f) total += (Integer) x[1];
        if (p.acc == null) toHumans(d, msg("MJ", "ACTION", 6, 0, p.id, 1, loser < 0 ? 9 : 1, 2, 1, 3, t, 5, t));
        List<Integer> rest = new ArrayList<>(conc);
        rest.remove((Integer) t);
        Collections.sort(rest);
        StringBuilder melds = new StringBuilder();
        for (int[] m : p.melds) for (int i = 0; i < 4 && i < m.length; i++) melds.append(m[i]);
        String[] pol = new String[8 + 4 * f.size()];
        Arrays.fill(pol, "");
        pol[0] = loser < 0 ? "1" : "2";
        pol[1] = p.id;
        pol[2] = loser < 0 ? "" : d.p[loser].id;
        pol[3] = tiles(rest);
        pol[4] = String.valueOf(t);
        pol[5] = String.valueOf(total);
        pol[6] = melds.toString();
        pol[7] = String.valueOf(f.size());
        for (int j = 0; j < f.size(); j++) { pol[8 + 4 * j] = (String) f.get(j)[0]; pol[11 + 4 * j] = String.valueOf(f.get(j)[1]); }
        int[] delta = new int[4];
        for (int s = 0; s < 4; s++) {
            if (s == w) continue;
            int pay = loser < 0 ? 10 * total : s == loser ? 20 * total : 0;
            delta[s] -= pay;
            delta[w] += pay;
        }
        log("# " + p.nick + (loser < 0 ? " self-drawn win" : " wins on a discard") + ", " + total + " fan");
        finish(g, line("MJ", "POLICY", pol), delta, w);
    }

    static void drawnGame(Game g) {
        log("# wall empty: drawn game");
        finish(g, msg("MJ", "POLICY", 8, 0, 3, 7, 0), new int[4], -1);
    }

    static void finish(Game g, String policy, int[] delta, int winner) {
        Desk d = g.d;
        String[] go = new String[16];
        for (int s = 0; s < 4; s++) {
            Player q = d.p[s];
            if (q.acc != null) {
                q.acc.score += delta[s];
                q.acc.wealth += delta[s];
                q.acc.stage += delta[s];
                q.acc.hands++;
            } else {
                q.total += delta[s];
            }
            q.ready = q.acc == null;
            go[4 * s] = q.id;
            go[4 * s + 1] = "0";
            go[4 * s + 2] = String.valueOf(delta[s]);
            go[4 * s + 3] = String.valueOf(q.total());
        }
        toHumans(d, policy);
        toHumans(d, line("MJ", "GAMEOVER", go));
        g.phase = OVER;
        d.step++;
        if (winner != d.dealer) d.dealer = (d.dealer + 1) % 4;
    }

    // ------------------------------------------------------------------ the user's game requests

    static void onPlayCard(Account a, String[] p) {
        Desk d = a.desk;
        Game g = d == null ? null : d.game;
        if (g == null) return;
        Player me = d.human();
        int ms = d.seatOf(me), t = num(arg(p, 1), 0);
        if (g.phase != PLAY || g.turn != ms || !me.hand.contains(t) || isFlower(t)) {
            log("! PLAYCARD " + t + " refused (phase " + g.phase + ", turn " + (g.turn + 1) + ", hand " + tiles(me.hand) + ")");
            return;
        }
        discard(g, ms, t);
    }

    static void onAction(Account a, String[] p) {
        Desk d = a.desk;
        Game g = d == null ? null : d.game;
        if (g == null) return;
        Player me = d.human();
        int ms = d.seatOf(me), code = num(arg(p, 1), -1), t = num(arg(p, 3).length() >= 2 ? arg(p, 3).substring(0, 2) : "", 0);
        boolean yes = "1".equals(arg(p, 2));
        if (g.phase == CLAIM) {
            int dt = g.discTile;
            if (!yes) { react(g, true); return; }
            if (code == 1 && isWin(plus(me.hand, dt))) {
                win(g, ms, g.discSeat, dt);
            } else if (code == 3 && count(me.hand, dt) >= 2) {
                remove(me.hand, dt, 2);
                me.melds.add(new int[]{dt, dt, dt});
                g.phase = PLAY; g.turn = ms; g.drew = false; d.step++;
            } else if (code == 41 && count(me.hand, dt) >= 3 && !g.wall.isEmpty()) {
                remove(me.hand, dt, 3);
                me.melds.add(new int[]{dt, dt, dt, dt});
                g.afterKong = true;
                draw(g, ms, -1, true);
            } else if (code == 2 && ms == (g.discSeat + 1) % 4) {
                List<Integer> two = parseTiles(arg(p, 5));
                two.remove((Integer) dt);
                List<Integer> run = new ArrayList<>(two);
                run.add(dt);
                Collections.sort(run);
                boolean ok = two.size() == 2 && run.get(2) < 40 && run.get(1) == run.get(0) + 1 && run.get(2) == run.get(1) + 1
                        && me.hand.contains(two.get(0)) && me.hand.contains(two.get(1));
                if (!ok) { log("! chow " + arg(p, 5) + " refused"); react(g, true); return; }
                remove(me.hand, two.get(0), 1);
                remove(me.hand, two.get(1), 1);
                me.melds.add(new int[]{run.get(0), run.get(1), run.get(2)});
                g.phase = PLAY; g.turn = ms; g.drew = false; d.step++;
            } else {
                log("! claim " + code + " refused, play goes on");
                react(g, true);
            }
            return;
        }
        if (g.phase != PLAY || g.turn != ms || !yes) return;
        if (code == 44 && isFlower(t) && me.hand.contains(t)) {
            me.hand.remove((Integer) t);
            me.flowers.add(t);
            draw(g, ms, -1, true);
        } else if (code == 9) {
            if (g.drew && isWin(me.hand)) win(g, ms, -1, g.lastDraw);
            else { log("! self-drawn win refused"); nudge(g, me); }
        } else if (code == 43 && count(me.hand, t) == 4 && !g.wall.isEmpty()) {
            remove(me.hand, t, 4);
            me.melds.add(new int[]{t, t, t, t, 0});
            g.afterKong = true;
            draw(g, ms, -1, true);
        } else if (code == 42 && me.hand.contains(t) && !g.wall.isEmpty() && extendPong(me, t)) {
            me.hand.remove((Integer) t);
            g.afterKong = true;
            draw(g, ms, -1, true);
        } else {
            log("! own-turn action " + code + " " + t + " refused");
            nudge(g, me);
        }
    }

    static boolean extendPong(Player me, int t) {
        for (int i = 0; i < me.melds.size(); i++) {
            int[] m = me.melds.get(i);
            if (m.length == 3 && m[0] == t && m[1] == t) { me.melds.set(i, new int[]{t, t, t, t}); return true; }
        }
        return false;
    }

    // ------------------------------------------------------------------ lobby

    static String[] roomInfo() {
        String[] p = new String[1 + 5 * ROOMS.size()];
        p[0] = String.valueOf(ROOMS.size());
        for (int i = 0; i < ROOMS.size(); i++) {
            Room r = ROOMS.get(i);
            p[5 * i + 1] = r.name;
            p[5 * i + 2] = String.valueOf(r.no);
            p[5 * i + 3] = String.valueOf(r.type);
            p[5 * i + 4] = String.valueOf(r.players());
            p[5 * i + 5] = String.valueOf(r.cap);
        }
        return p;
    }

    static String deskInfo(Room r) {
        String[] p = new String[2 + r.desks.length];
        p[0] = String.valueOf(r.no);
        p[1] = String.valueOf(r.desks.length);
        for (int i = 0; i < r.desks.length; i++) p[2 + i] = r.desks[i].seats();
        return line("LOBBY", "DESKINFO", p);
    }

    static void standUp(Account a) {
        Desk d = a.desk;
        if (d == null) return;
        a.desk = null;
        a.queue.removeIf(s -> !s.startsWith("LOBBY,CTRL,"));   // that desk's news (e.g. a GAMESTART) no longer concern him
        d.reset();                         // the hand (if any) is dropped; the desk goes back to its first seating
        log("# " + a.id + " leaves desk " + d.room.no + "/" + d.no);
    }

    static Room room(String s) {
        int n = num(s, 0);
        return n >= 1 && n <= ROOMS.size() ? ROOMS.get(n - 1) : null;
    }

    static void logon(String[] p, List<String> out) {
        String id = arg(p, 1), pw = arg(p, 2);
        Account a;
        if (id.equals("register")) {
            a = new Account(String.valueOf(nextId++), pw);
            ACCOUNTS.put(a.id, a);
            log("# registered " + a.id);
        } else {
            a = ACCOUNTS.get(id);
            int nak = a == null ? 6 : !a.pwd.equals(pw) ? 7 : !a.subscribed ? 8 : 0;
            if (nak != 0) { out.add(msg("LOBBY", "NAK", 3, 0, nak)); return; }
        }
        standUp(a);
        a.room = null;
        a.queue.clear();
        out.add(msg("LOBBY", "PROFILE", 11, 0, a.id, 1, a.nick, 2, a.gender, 3, a.head, 4, a.score, 5, a.wealth,
                6, level(a.score), 7, a.hands, 8, 0, 9, a.subscribed ? 1 : 0, 10, a.key));
        out.add(line("LOBBY", "ROOMINFO", roomInfo()));
    }

    /** One request line; returns nothing, adds the direct reply lines to out. */
    static void dispatch(Account a, String mod, String cmd, String[] p, List<String> out) {
        if (cmd.equals("LOGON")) { logon(p, out); return; }
        if (mod.equals("SERVICE")) { service(cmd, p, out); return; }
        if (cmd.equals("POLL")) return;
        if (a == null) a = ACCOUNTS.get(arg(p, 0));
        if (a == null) { log("! " + cmd + " from an unknown user"); return; }
        switch (cmd) {
            case "UPDATE" -> {
                if (!arg(p, 6).isEmpty() && !arg(p, 6).equals(a.pwd)) break;
                String nick = arg(p, 4).trim();
                if (!nick.isEmpty()) a.nick = nick;
                a.gender = num(arg(p, 8), a.gender);
                a.head = num(arg(p, 9), a.head);
            }
            case "ENTER" -> {
                Room r = room(arg(p, 1));
                if (r == null) out.add(msg("LOBBY", "NAK", 3, 0, 0));
                else if (!a.subscribed) out.add(msg("LOBBY", "NAK", 3, 0, 8));
                else if (a.room != r && r.players() >= r.cap) out.add(msg("LOBBY", "NAK", 3, 0, 1));
                else { standUp(a); a.room = r; out.add(deskInfo(r)); }
            }
            case "SIT" -> {
                Room r = room(arg(p, 1));
                int dn = num(arg(p, 2), 0);
                if (r == null || dn < 1 || dn > r.desks.length || a.room != r || !a.subscribed) {
                    out.add(msg("LOBBY", "NAK", 3, 0, 3, 2, "1111"));
                    break;
                }
                Desk d = r.desks[dn - 1];
                if (a.desk == d) { out.add(msg("LOBBY", "ACK", 1, 0, d.seatOf(d.human()) + 1)); break; }
                int free = -1;
                for (int s = 3; s >= 0; s--) if (d.p[s] == null) free = s;
                if (free < 0) { out.add(msg("LOBBY", "NAK", 3, 0, 3, 2, d.seats())); break; }
                standUp(a);
                Player me = new Player(a.id, a.nick, a);
                me.ready = true;
                d.p[free] = me;
                a.desk = d;
                for (int s = 0; s < 4; s++) if (d.p[s] == null) { d.p[s] = robot(d, s); d.p[s].ready = false; } // robots join waiting: "2222" would lock the sitter's keys (no 起身)
                d.dealer = 0;
                d.hands = 0;
                out.add(msg("LOBBY", "ACK", 1, 0, free + 1));
                out.add(msg("LOBBY", "SEATINFO", 3, 0, r.no, 1, d.no, 2, d.seats()));
                later(d, 2 * delay(), () -> startHand(d));
            }
            case "UP" -> {
                standUp(a);
                out.add(a.room != null ? deskInfo(a.room) : msg("LOBBY", "NAK", 3, 0, 0));
            }
            case "LEAVE" -> {
                standUp(a);
                a.room = null;
                out.add(msg("LOBBY", "ACK", 1));
            }
            case "READY" -> {
                Desk d = a.desk;
                if (d == null || d.game != null && d.game.phase != OVER) {
                    if (d == null) out.add(msg("LOBBY", "NAK", 3, 0, 2));
                    break;
                }
                d.human().ready = true;
                for (Player q : d.p) if (q.acc == null) q.ready = true;
                out.add(msg("LOBBY", "SEATINFO", 3, 0, d.room.no, 1, d.no, 2, d.seats()));
                d.step++;
                later(d, 2 * delay(), () -> startHand(d));
            }
            case "DESK" -> onDesk(a, out);
            case "PLAYCARD" -> onPlayCard(a, p);
            case "ACTION" -> onAction(a, p);
            case "CHAT" -> {
                Desk d = a.desk;
                if (d == null) break;
                for (Player q : d.p) if (q != null && q.acc != null && q.acc != a) q.acc.queue.add(msg("MJ", "CHAT", 2, 0, a.id, 1, arg(p, 1)));
                Player bot = null;
                for (Player q : d.p) if (q != null && q.acc == null) bot = q;
                if (bot == null) break;
                String who = bot.id, text = ROBOT_CHAT[JITTER.nextInt(ROBOT_CHAT.length)];
                Account me = a;
                TIMER.schedule(() -> {
                    synchronized (L) { if (me.desk == d) me.queue.add(msg("MJ", "CHAT", 2, 0, who, 1, text)); }
                }, 1500, TimeUnit.MILLISECONDS);
            }
            case "CTRL" -> {
                String r = "tag=" + arg(p, 4) + " kind=" + arg(p, 2) + " code=" + arg(p, 6) + " choice=" + arg(p, 7);
                a.replies.add(r);
                log("# CTRL reply from " + a.id + ": " + r);
            }
            default -> log("! unknown command " + mod + "," + cmd);
        }
    }

    static void service(String cmd, String[] p, List<String> out) {
        switch (cmd) {
            case "NTLIST" -> {
                int n = NOTICES.length / 5;
                String[] r = new String[1 + 5 * n];
                r[0] = String.valueOf(n);
                for (int i = 0; i < n; i++) {
                    for (int k = 0; k < 4; k++) r[5 * i + 1 + k] = NOTICES[5 * i + k];
                    r[5 * i + 5] = "";
                }
                out.add(line("SERVICE", "NTLISTRE", r));
            }
            case "NTINFO" -> {
                String text = "该公告已过期。";
                for (int i = 0; i < NOTICES.length; i += 5) if (NOTICES[i].equals(arg(p, 1))) text = NOTICES[i + 4];
                out.add(msg("SERVICE", "NTINFORE", 7, 0, 0, 1, arg(p, 1), 6, text));
            }
            case "TOPSCORE" -> out.add(topScore(num(arg(p, 0), 1), arg(p, 4)));
            case "ROOMDETAIL" -> {
                Room r = room(arg(p, 0));
                if (r == null) { out.add(msg("LOBBY", "NAK", 3, 0, 0)); break; }
                out.add(msg("SERVICE", "ROOMDETAILINFO", 11, 0, r.no, 1, r.name, 2, r.type, 3, RULES, 4, 100, 5, 80, 6, 1,
                        7, r.type == 8 ? "系统" : "", 8, r.players(), 9, r.cap,
                        10, r.name + "：" + r.desks.length + "张桌，可容纳" + r.cap + "人，现有" + r.players() + "人。"));
            }
            default -> log("! unknown service " + cmd);
        }
    }

    static int value(Account a, int kind) { return kind == 2 ? a.wealth : kind == 6 ? a.stage : kind == 5 ? a.match : a.score; }

    static String topScore(int kind, String uid) {
        List<Account> list = new ArrayList<>();
        for (Account a : ACCOUNTS.values())
            if (kind == 1 || kind == 2 || kind == 6 && a.hands > 0 || kind == 5 && a.match != 0) list.add(a);
        list.sort((x, y) -> value(y, kind) - value(x, kind));
        int n = Math.min(10, list.size()), own = 0;
        for (int i = 0; i < list.size(); i++) if (list.get(i).id.equals(uid)) own = i + 1;
        Account me = ACCOUNTS.get(uid);
        String[] r = new String[7 + 4 * n];
        r[0] = String.valueOf(kind);
        r[1] = "1";
        r[2] = String.valueOf(n);
        r[3] = String.valueOf(own);
        r[4] = me == null ? "" : me.nick;
        r[5] = me == null ? "" : title(me.score);
        r[6] = String.valueOf(me == null ? 0 : value(me, kind));
        for (int j = 0; j < n; j++) {
            Account a = list.get(j);
            r[7 + 4 * j] = a.id;
            r[8 + 4 * j] = a.nick;
            r[9 + 4 * j] = title(a.score);
            r[10 + 4 * j] = String.valueOf(value(a, kind));
        }
        return line("SERVICE", "TOPSCORERE", r);
    }

    // ------------------------------------------------------------------ HTTP

    static String game(String uid, String body) {
        synchronized (L) {
            List<String> out = new ArrayList<>();
            Account a = uid == null || uid.isEmpty() ? null : ACCOUNTS.get(uid);
            boolean poll = true;
            for (String ln : body.split("\n")) {
                ln = ln.trim();
                if (ln.isEmpty()) continue;
                String[] f = ln.split(",", -1);
                for (int i = 0; i < f.length; i++) f[i] = dec(f[i]);
                String mod = f[0], cmd = f.length > 1 ? f[1] : "";
                if (!cmd.equals("POLL")) { poll = false; log("> " + (uid == null ? "" : uid) + " " + String.join(",", f)); }
                dispatch(a, mod, cmd, Arrays.copyOfRange(f, Math.min(2, f.length), f.length), out);
            }
            if (a != null) { out.addAll(a.queue); a.queue.clear(); }
            if (out.isEmpty()) { out.add("LOBBY,NOP"); if (!poll) log("< LOBBY,NOP"); }
            else for (String s : out) log("< " + (uid == null ? "" : uid) + " " + dec(s));
            return String.join("\n", out);
        }
    }

    static String admin(String path, Map<String, String> q) {
        synchronized (L) {
            Account a = ACCOUNTS.get(q.getOrDefault("uid", ""));
            if (a == null) return null;
            switch (path) {
                case "/admin/subscribe":
                    a.subscribed = true;
                    log("# " + a.id + " subscribed");
                    return "OK " + a.id + " subscribed\n";
                case "/admin/ctrl": {
                    String tag = "c" + (++ctrlCount), kind = q.getOrDefault("kind", "1");
                    a.queue.add(msg("LOBBY", "CTRL", 7, 0, "system", 1, a.id, 2, kind, 3, "0", 4, tag,
                            5, q.getOrDefault("text", ""), 6, num(q.getOrDefault("code", "0"), 0)));
                    return "OK tag=" + tag + "\n";
                }
                case "/admin/expstate":
                    a.queue.add(msg("MJ", "EXPSTATE", 2, 0, q.getOrDefault("who", ""), 1, num(q.getOrDefault("state", "0"), 0)));
                    return "OK\n";
                case "/admin/replies": {
                    StringBuilder b = new StringBuilder();
                    for (String r : a.replies) b.append(r).append('\n');
                    return b.toString();
                }
                default:
                    return null;
            }
        }
    }

    /**
     * With plusIsSpace set, URLDecoder is used, so '+' becomes a space and a malformed escape
     * throws IllegalArgumentException. That is a RuntimeException, which handle catches and
     * answers with status 500 and "error,0". Without the flag, dec keeps both the '+' and the
     * malformed escape as text.
     */
    static Map<String, String> query(String raw, boolean plusIsSpace) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(k, plusIsSpace ? URLDecoder.decode(v, StandardCharsets.UTF_8) : dec(v));
        }
        return m;
    }

    static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            String path = ex.getRequestURI().getPath(), raw = ex.getRequestURI().getRawQuery();
            if (path.startsWith("/admin/")) {
                body = admin(path, query(raw, true));
                if (body == null) { code = 404; body = "no such account or call\n"; }
            } else if (ex.getRequestMethod().equals("POST")) {
                body = game(query(raw, false).get("uid"), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else {
                body = "StandInServer: POST one protocol line here\n";
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            body = "error,0";
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8800;
        long seed = args.length > 1 ? Long.parseLong(args[1]) : System.currentTimeMillis();
        shuffle = new Random(seed);
        ROOMS.add(new Room(1, "新手房(1)", 100, 0, "0000", "1100", "2222", "0000", "0000", "0000"));
        ROOMS.add(new Room(2, "休闲房(2)", 60, 0, "0000", "0000", "0000", "0000"));
        ROOMS.add(new Room(3, "高手房(3)", 8, 8, "2222", "2222"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/", ex -> {
            try { handle(ex); } finally { ex.close(); }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("StandInServer listening on http://127.0.0.1:" + port + "/game  seed=" + seed
                + "  delay=" + (DELAY >= 0 ? DELAY + "ms" : "300-800ms") + "  claimTimeout=" + CLAIM_TIMEOUT + "ms");
    }
}
