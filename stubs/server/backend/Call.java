// Part of the stand-in for the DGJ app's backend (tests and the launch example): one request to
// the stub server, its parsed form (urlencoded or multipart, UTF-8) and the reply being built.
package backend;

import com.fenlenia.dgj.util.DES3Util;
import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reply styles: index.php routes use {@link #ok(Object)} / {@link #fail(int)}
 * ({"status":..,"msg":..,"result":..}); ".do" routes use {@link #success(String, Object, String)} /
 * {@link #failure(String)} ({"success":..,"msg":..,"obj":..}, obj DES3-encrypted with the key the
 * app's caller passes to DES3Util.decrypt1, or plain when the key is null). A result/obj may be a
 * String, a Map, a List (of maps), a JSONObject or JSONArray.
 */
public class Call {
    /** Messages for the status codes that ActivitySupport.showErrorToast knows. */
    static final Map<Integer, String> MESSAGES = new HashMap<>();
    static {
        String[] m = {"1000", "缺少必要的参数", "1004", "系统故障请联系管理员", "1005", "令牌不存在或者已过期",
            "1006", "非法用户禁止访问", "1007", "你输入的接口地址有误", "1008", "你输入的查询条件有误",
            "1009", "没有找到相关记录或者记录待审核", "1011", "认证没通过", "1012", "实名认证待审核",
            "1013", "实名认证未通过", "1014", "未进行实名认证或实名认证未成功", "2000", "设备编号不正确",
            "3004", "原始密码不正确", "3006", "验证码不正确或者已过期", "3007", "没有找到会员相关信息",
            "3008", "头像上传失败(只允许上传JPG/PNG/GIF这三种图片文件)", "3009", "你输入的手机号码还未注册",
            "3011", "此手机号已注册", "3012", "姓名或身份证错误", "5000", "手机号码格式有误",
            "5001", "你发送短信的频率过于频繁请稍侯再试", "5002", "短信发送失败"};
        for (int i = 0; i < m.length; i += 2) MESSAGES.put(Integer.parseInt(m[i]), m[i + 1]);
    }

    /** An uploaded file part. */
    public static final class Upload {
        public final String name, filename, contentType;
        public final byte[] data;
        Upload(String name, String filename, String contentType, byte[] data) {
            this.name = name; this.filename = filename; this.contentType = contentType; this.data = data;
        }
    }

    public final BackendServer server;
    public final HttpExchange exchange;
    /** The route key, e.g. "index.php/user/user/hx_user" or "regControllerApp.do?loginforapp". */
    public final String key;
    /** The JSESSIONID the request carried, or null. */
    public final String sessionId;
    /** The live session, or null (set by the core). */
    BackendServer.Session session;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, Upload> files = new LinkedHashMap<>();
    private int status = 200;
    private String contentType = "application/json;charset=UTF-8";
    private byte[] body = new byte[0];
    private final Map<String, String> headers = new LinkedHashMap<>();

    Call(BackendServer server, HttpExchange ex) throws Exception {
        this.server = server;
        this.exchange = ex;
        String q = ex.getRequestURI().getRawQuery();
        key = BackendServer.routeKey(ex.getRequestURI().getPath(), q);
        if (q != null && q.contains("=")) parseForm(q);
        byte[] in = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.toLowerCase().startsWith("multipart/form-data")) parseMultipart(in, ct);
        else if (in.length > 0) parseForm(new String(in, StandardCharsets.ISO_8859_1));
        String sid = null;
        for (String cookie : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("JSESSIONID")) sid = kv[1];
            }
        sessionId = sid;
    }

    // ---------------------------------------------------------------- request

    /** A form field (first value), or null. */
    public String param(String name) { return params.get(name); }
    public String param(String name, String def) { String v = params.get(name); return v == null ? def : v; }
    public boolean has(String name) { return params.containsKey(name); }
    /** True when the field is missing or blank. */
    public boolean empty(String name) { String v = params.get(name); return v == null || v.trim().isEmpty(); }
    public Map<String, String> params() { return params; }
    /** An uploaded file part, or null. */
    public Upload file(String name) { return files.get(name); }
    /** The user row of the live session, or null. */
    public Map<String, String> user() { return session == null ? null : server.state.userById(session.userId); }

    private void parseForm(String s) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            params.putIfAbsent(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private void parseMultipart(byte[] in, String ct) {
        String boundary = null;
        for (String p : ct.split(";")) {
            p = p.trim();
            if (p.startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(in, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < in.length && in[start] == '-' && in[start + 1] == '-') break;
            start += 2; // CRLF
            int next = indexOf(in, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(in, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(in, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(in, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = null, filename = null, type = null;
            for (String line : head.split("\r\n")) {
                String l = line.toLowerCase();
                if (l.startsWith("content-disposition:")) {
                    name = attr(line, "name");
                    filename = attr(line, "filename");
                } else if (l.startsWith("content-type:")) type = line.substring(13).trim();
            }
            if (name != null) {
                if (filename != null) files.put(name, new Upload(name, filename, type, data));
                else params.putIfAbsent(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String line, String a) {
        int i = line.indexOf(" " + a + "=\"");
        if (i < 0) i = line.indexOf(";" + a + "=\"");
        if (i < 0) return null;
        int s = i + a.length() + 3;
        return line.substring(s, line.indexOf('"', s));
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- replies

    /** index.php success: {"status":0,"msg":"success","result":result} (null result → ""). */
    public void ok(Object result) {
        json(jo("status", 0, "msg", "success", "result", wrap(result)));
    }

    /** index.php refusal with the status's usual message. */
    public void fail(int status) { fail(status, MESSAGES.getOrDefault(status, "error")); }

    public void fail(int status, String msg) {
        json(jo("status", status, "msg", msg, "result", ""));
    }

    /** .do success; obj is DES3-encrypted (as JSON text, or the String itself) with desKey, or sent plain when desKey is null. */
    public void success(String msg, Object obj, String desKey) throws Exception {
        Object o = wrap(obj);
        if (desKey != null) o = DES3Util.desCrypto(o.toString().getBytes(StandardCharsets.UTF_8), desKey);
        else if (!(o instanceof String)) o = o.toString();
        json(jo("success", true, "msg", msg, "obj", o));
    }

    /** .do refusal: {"success":false,"msg":msg,"obj":""}; msg "timeout" means "no session". */
    public void failure(String msg) {
        json(jo("success", false, "msg", msg, "obj", ""));
    }

    public void json(Object o) {
        text("application/json;charset=UTF-8", o.toString());
    }

    public void html(String html) { text("text/html;charset=UTF-8", html); }

    public void text(String type, String s) { bytes(type, s.getBytes(StandardCharsets.UTF_8)); }

    public void bytes(String type, byte[] data) {
        contentType = type;
        body = data;
    }

    /** A bare HTTP status with no body (e.g. 404, 1111). */
    public void status(int code) {
        status = code;
        body = new byte[0];
    }

    public void header(String name, String value) { headers.put(name, value); }

    /** Converts maps and lists (also nested) to org.json values; null → "". */
    @SuppressWarnings("unchecked")
    public static Object wrap(Object o) {
        if (o == null) return "";
        if (o instanceof JSONObject || o instanceof JSONArray || o instanceof String || o instanceof Number || o instanceof Boolean) return o;
        if (o instanceof Map) {
            List<Object> kv = new ArrayList<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) { kv.add(e.getKey()); kv.add(wrap(e.getValue())); }
            return jo(kv.toArray());
        }
        if (o instanceof Collection) {
            JSONArray a = new JSONArray();
            for (Object x : (Collection<Object>) o) a.put(wrap(x));
            return a;
        }
        return o.toString();
    }

    /** A JSONObject from key, value, key, value, ... */
    public static JSONObject jo(Object... kv) {
        try {
            JSONObject j = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
            return j;
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    void send() throws Exception {
        for (Map.Entry<String, String> h : headers.entrySet()) exchange.getResponseHeaders().add(h.getKey(), h.getValue());
        if (body.length > 0) exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }
}
