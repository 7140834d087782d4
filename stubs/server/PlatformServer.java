/*
 * Stand-in for the online platform's server (a game's server, not rebuilt here). It runs as its
 * own process on this machine (Java SE), bound to the loopback address. The client reaches it
 * through an HTTP proxy setting: the code's own URLs (placeholder hosts) go to the proxy, which is
 * this server.
 *
 * It takes the client's POSTs, decrypts the packet (QQ-style TEA, 16 rounds) with the client's own
 * key, reads the command (the URL path) and its parameters, keeps uploaded scores in memory, and
 * answers in the client's record grammar (unnamed.RecordParser): <tag name="value" .../>.
 *
 *   java -cp target/classes server.PlatformServer [port]      (default port 18091)
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class PlatformServer {
    /** The client's key: the literal that unnamed.ApiClient.encodePacket passes to TeaEncryptor. */
    static final byte[] KEY = "PLACEHOLDER_KEY!".getBytes(StandardCharsets.ISO_8859_1);

    /** One uploaded score. */
    public static final class Upload {
        public final String uid;
        public final int score;
        public final String dataValue;
        public final Map<String, String> params;

        Upload(String uid, int score, String dataValue, Map<String, String> params) {
            this.uid = uid;
            this.score = score;
            this.dataValue = dataValue;
            this.params = params;
        }
    }

    private final HttpServer http;
    private final List<Upload> uploads = new ArrayList<Upload>();
    private final List<String> commands = new ArrayList<String>();
    private int nextUid = 10001;

    private PlatformServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on the loopback port (0 picks a free one). */
    public static PlatformServer start(int port) throws IOException {
        PlatformServer server = new PlatformServer(port);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<Upload> getUploads() {
        return new ArrayList<Upload>(uploads);
    }

    /** The commands received so far, in order. */
    public synchronized List<String> getCommands() {
        return new ArrayList<String>(commands);
    }

    public static void main(String[] args) throws IOException {
        PlatformServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18091);
        System.out.println("platform stand-in on 127.0.0.1:" + server.getPort()
                + "; start the game with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        // Through a proxy the request line holds the full URL; the command is the path after the
        // client's base ".../game/" (or after the host when the base has no such part).
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        int base = path.indexOf("/game/");
        String command = base >= 0 ? path.substring(base + 6) : path.substring(1);
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query != null) {
            for (String kv : query.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    params.put(kv.substring(0, eq), kv.substring(eq + 1));
                }
            }
        }
        boolean readable = true;
        if ("POST".equals(ex.getRequestMethod())) {
            try {
                params.putAll(parsePacket(decrypt(body, KEY)));
            } catch (Exception e) {
                readable = false;
            }
        }
        String answer = answer(command, params, readable);
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + params + " -> " + answer);
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    synchronized String answer(String command, Map<String, String> p, boolean readable) {
        commands.add(command);
        String uid = p.containsKey("_uid") ? p.get("_uid") : "";
        if (command.equals("invoke/uploadData.m")) {
            if (!readable || !p.containsKey("_score")) {
                return rec("return", "id", "3", "code", "-1", "subCode", "0", "msg", "");
            }
            int score;
            try {
                score = Integer.parseInt(p.get("_score"));
            } catch (NumberFormatException e) {
                return rec("return", "id", "3", "code", "-1", "subCode", "0", "msg", "");
            }
            uploads.add(new Upload(uid, score, p.get("_dataValue"), p));
            return rec("return", "id", "3", "code", "0", "subCode", "0", "msg", "上传成功, 积分" + score + ", 排名第" + rank(score) + "名");
        }
        if (command.equals("invoke/getOppUserInfo.m")) {
            // The opponent: the latest hero uploaded by another player (any, where neither has a uid).
            Upload opp = null;
            for (Upload u : uploads) {
                if (u.dataValue != null && (uid.length() == 0 || u.uid.length() == 0 || !u.uid.equals(uid))) {
                    opp = u;
                }
            }
            if (opp == null) {
                return rec("return", "id", "8", "code", "1", "subCode", "0", "msg", "暂无对手");
            }
            return rec("struct", "id", "8", "uid", opp.uid, "nickName", opp.uid.length() > 0 ? opp.uid : "游客",
                    "score", String.valueOf(opp.score), "sex", "0", "dataValue", opp.dataValue)
                    + rec("return", "id", "8", "code", "0", "subCode", "0", "msg", "");
        }
        if (command.equals("invoke/getUserInfo.m")) {
            Upload best = best(uid);
            return rec("struct", "id", "8", "uid", uid, "nickName", uid.length() > 0 ? uid : "游客",
                    "score", best == null ? "0" : String.valueOf(best.score), "sex", "0",
                    "dataValue", best == null || best.dataValue == null ? "" : best.dataValue)
                    + rec("return", "id", "8", "code", "0", "subCode", "0", "msg", "");
        }
        if (command.equals("invoke/getRankData.m")) {
            StringBuilder b = new StringBuilder();
            for (Upload u : sorted()) {
                b.append(rec("struct", "id", "9", "uid", u.uid, "nickName", u.uid, "score", String.valueOf(u.score)));
            }
            return b + rec("return", "id", "9", "code", "0", "subCode", "0", "msg", "");
        }
        if (command.equals("login.m")) {
            String qq = p.containsKey("_qq") && p.get("_qq").length() > 0 ? p.get("_qq") : String.valueOf(nextUid++);
            // A page record too: an answer with nothing to lay out reads "busy" on the client.
            return rec("cache", "name", "_uid", "value", qq) + rec("cache", "name", "_sid", "value", "S" + qq)
                    + rec("a", "text", "QQ号 " + qq + " 已登录")
                    + rec("return", "id", "1", "code", "2", "subCode", "0", "msg", "登录成功");
        }
        if (command.equals("logout.m")) {
            // The client sends it when the user cancels a connection; the return closes its screen.
            return rec("cache", "name", "_sid", "value", "") + rec("return", "id", "102", "code", "0", "subCode", "0", "msg", "");
        }
        if (command.equals("verify.m")) {
            return rec("return", "id", "2", "code", "0", "subCode", "0", "msg", "");
        }
        boolean loggedIn = uid.length() > 0 && p.containsKey("_sid") && p.get("_sid").length() > 0;
        if (command.equals("loginInput.m") && !loggedIn) {
            return rec("a", "text", "QQ号:") + rec("input", "name", "_qq", "format", "2", "maxLength", "12", "value", "")
                    + rec("br") + rec("button", "text", "登录", "href", "login.m", "addField", "_qq");
        }
        if (command.equals("scoreTop.m")) {
            StringBuilder b = new StringBuilder(rec("a", "text", "积分排行")).append(rec("partline"));
            int i = 1;
            for (Upload u : sorted()) {
                b.append(rec("a", "text", i++ + ". " + (u.uid.length() > 0 ? u.uid : "游客") + "  " + u.score)).append(rec("br"));
            }
            return b + rec("partline") + rec("a", "text", "返回首页", "href", "index.m");
        }
        if (command.startsWith("invoke/pay.m")) {
            // Like the billing stand-in: nothing can be paid here.
            return rec("a", "text", "暂不能充值") + rec("br") + rec("a", "text", "返回首页", "href", "index.m");
        }
        // index.m and every other page (the login form too, once logged in)
        return rec("a", "text", "游戏中心") + rec("partline") + rec("a", "text", "积分排行", "href", "scoreTop.m")
                + rec("br") + rec("a", "text", "登录", "href", "loginInput.m") + rec("br")
                + rec("a", "text", "已上传 " + uploads.size() + " 次积分");
    }

    private int rank(int score) {
        int r = 1;
        for (Upload u : uploads) {
            if (u.score > score) {
                r++;
            }
        }
        return r;
    }

    private Upload best(String uid) {
        Upload best = null;
        for (Upload u : uploads) {
            if (u.uid.equals(uid) && (best == null || u.score > best.score)) {
                best = u;
            }
        }
        return best;
    }

    private List<Upload> sorted() {
        List<Upload> list = new ArrayList<Upload>(uploads);
        list.sort((a, b) -> b.score - a.score);
        return list;
    }

    /** One record: tag, then name/value pairs. */
    static String rec(String tag, String... nv) {
        StringBuilder b = new StringBuilder("<").append(tag);
        for (int i = 0; i + 1 < nv.length; i += 2) {
            b.append(' ').append(nv[i]).append("=\"").append(escape(nv[i + 1])).append('"');
        }
        return b.append("/>").toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Reads the plain packet: STX, length, 100, 4, 888888, two ids, server name, uuid, 0, command,
     * the parameters (short count; byte key length, key, short value length, value), ETX.
     */
    static Map<String, String> parsePacket(byte[] p) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(p));
        if (in.readByte() != 2 || in.readInt() != p.length || p[p.length - 1] != 3) {
            throw new IOException("not a packet");
        }
        in.readShort();
        in.readInt();
        in.readInt();
        in.readInt();
        in.readInt();
        in.skipBytes(in.readShort());
        in.skipBytes(in.readShort());
        in.readInt();
        in.readShort();
        Map<String, String> params = new LinkedHashMap<String, String>();
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            byte[] key = new byte[in.readByte()];
            in.readFully(key);
            byte[] value = new byte[in.readShort()];
            in.readFully(value);
            params.put(new String(key, StandardCharsets.UTF_8), new String(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /**
     * QQ-style TEA in its chained mode, the inverse of unnamed.TeaEncryptor.encrypt: the first
     * byte's low 3 bits give the padding, then 2 more random bytes, the data and 7 zero bytes.
     */
    static byte[] decrypt(byte[] c, byte[] key) throws IOException {
        if (c.length < 16 || c.length % 8 != 0) {
            throw new IOException("bad length");
        }
        int[] k = new int[4];
        for (int i = 0; i < 4; i++) {
            k[i] = readInt(key, i * 4);
        }
        byte[] plain = new byte[c.length];
        byte[] x = new byte[8];
        byte[] prevC = new byte[8];
        for (int off = 0; off < c.length; off += 8) {
            byte[] in = new byte[8];
            for (int i = 0; i < 8; i++) {
                in[i] = (byte) (c[off + i] ^ x[i]);
            }
            x = teaDecrypt(in, k);
            for (int i = 0; i < 8; i++) {
                plain[off + i] = (byte) (x[i] ^ prevC[i]);
            }
            System.arraycopy(c, off, prevC, 0, 8);
        }
        int pad = plain[0] & 7;
        int start = pad + 3;
        int end = plain.length - 7;
        for (int i = end; i < plain.length; i++) {
            if (plain[i] != 0) {
                throw new IOException("bad padding");
            }
        }
        if (end < start) {
            throw new IOException("bad length");
        }
        byte[] data = new byte[end - start];
        System.arraycopy(plain, start, data, 0, data.length);
        return data;
    }

    private static byte[] teaDecrypt(byte[] b, int[] k) {
        int v0 = readInt(b, 0);
        int v1 = readInt(b, 4);
        int delta = 0x9E3779B9;
        int sum = delta * 16;
        for (int i = 0; i < 16; i++) {
            v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
            v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
            sum -= delta;
        }
        byte[] out = new byte[8];
        writeInt(out, 0, v0);
        writeInt(out, 4, v1);
        return out;
    }

    private static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    private static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
