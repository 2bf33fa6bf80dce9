// Part of the stand-in for the DGJ app's backend (tests and the launch example): accounts —
// login and sessions, profile, SMS codes, registration, passwords, phone change, app version and
// the user agreement page.
package backend;

import com.fenlenia.dgj.util.DES3Util;
import java.util.*;

public class AccountRoutes extends Routes {
    /** The key LoginforAppTask/LoginforAppTask2 decrypt the login obj with. */
    static final String LOGIN_KEY = "RESPONSE_KEY_PLACEHOLDER";
    /** How long a checked SMS code allows register / new_pass / updateUsername. */
    static final long VERIFIED_MILLIS = 30 * 60 * 1000L;

    @Override
    protected void register() {
        route("regControllerApp.do?loginforapp", this::login);
        route("index.php/user/user/hx_user", this::profile);
        route("index.php/widgets/send/verify", this::sendCode);
        route("index.php/user/user/check_code", this::checkCode);
        route("index.php/user/user/register", this::registerUser);
        route("index.php/user/user/new_pass", this::newPass);
        route("regControllerApp.do?updatePwd", this::updatePwd);
        route("regControllerApp.do?updateUserMsg", this::updateUserMsg);
        route("regControllerApp.do?updateUsername", this::updateUsername);
        route("index.php/widgets/version", this::version);
        route("protocol.html", c -> {
            Map<String, String> p = State.find(state.pages, "path", "protocol.html");
            if (p == null) c.status(404); else c.html(p.get("html"));
        });
    }

    /** True when the sent password is the user's, plain or DES3-encrypted the way the app stores it. */
    static boolean passwordMatches(Map<String, String> u, String sent) {
        if (sent == null || sent.isEmpty()) return false;
        if (sent.equals(u.get("password"))) return true;
        for (String k : BackendServer.PASSWORD_KEYS) {
            try {
                if (DES3Util.decrypt1(sent, k).equals(u.get("password"))) return true;
            } catch (Exception ignored) { }
        }
        return false;
    }

    /** imei, username, password → a new session (older ones of that user are replaced: HTTP 1111). */
    void login(Call c) throws Exception {
        if (c.empty("username")) { c.failure("用户名不能为空"); return; }
        Map<String, String> u = state.user(c.param("username"));
        if (u == null) { c.failure("该用户不存在"); return; }
        if (!passwordMatches(u, c.param("password"))) { c.failure("用户名或密码错误"); return; }
        String sid = server.openSession(u.get("id"));
        c.header("Set-Cookie", "JSESSIONID=" + sid + "; Path=/; HttpOnly");
        if (!c.empty("imei")) u.put("imei", c.param("imei"));
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> m : state.memberships(u.get("id"))) {
            Map<String, String> room = State.find(state.rooms, "id", m.get("room_id"));
            Map<String, String> cell = room == null ? null : State.find(state.cells, "id", room.get("cell_id"));
            Map<String, String> r = State.pick(u, "id:userid", "username", "nickname", "realname");
            r.put("roomid", m.get("room_id"));
            r.put("roomname", state.roomName(m.get("room_id")));
            r.put("cellid", cell == null ? "" : cell.get("id"));
            r.put("cellname", cell == null ? "" : cell.get("name"));
            r.put("role", m.get("role"));
            r.put("effectivetime", m.get("effectivetime"));
            rows.add(r);
        }
        c.success("登录成功", rows, LOGIN_KEY);
    }

    /** username → the profile LoginforHuanxin and PersonalInformationtwo read. */
    void profile(Call c) {
        Map<String, String> u = state.user(c.param("username"));
        if (u == null) { c.fail(3007); return; }
        c.ok(State.pick(u, "id", "username", "nickname", "realname", "sex", "avatar", "sign", "integralnumber"));
    }

    /** mobile, type ("1": must be new, "2": must be registered) → a code in the log. */
    void sendCode(Call c) {
        String mobile = c.param("mobile");
        if (c.empty("mobile")) { c.fail(1000); return; }
        if (!isMobile(mobile)) { c.fail(5000); return; }
        boolean known = state.user(mobile) != null;
        String type = c.param("type", "1");
        if ("1".equals(type) && known) { c.fail(3011); return; }
        if ("2".equals(type) && !known) { c.fail(3009); return; }
        server.newCode(mobile);
        c.ok("");
    }

    /** mobile, code, minutes → 3006 when wrong or older than minutes; on success the mobile counts as checked. */
    void checkCode(Call c) {
        if (c.empty("mobile") || c.empty("code")) { c.fail(1000); return; }
        BackendServer.Sms s = server.sms.get(c.param("mobile"));
        long minutes;
        try { minutes = Long.parseLong(c.param("minutes", "5").trim()); } catch (NumberFormatException e) { minutes = 5; }
        if (s == null || !s.code.equals(c.param("code").trim()) || System.currentTimeMillis() - s.time > minutes * 60000) {
            c.fail(3006);
            return;
        }
        s.verifiedAt = System.currentTimeMillis();
        c.ok("");
    }

    /** True once: the mobile's code was accepted by check_code within VERIFIED_MILLIS. */
    boolean takeVerified(String mobile) {
        BackendServer.Sms s = server.sms.get(mobile);
        if (s == null || s.verifiedAt == 0 || System.currentTimeMillis() - s.verifiedAt > VERIFIED_MILLIS) return false;
        server.sms.remove(mobile);
        return true;
    }

    /** username (mobile), nickname, password → a new account (and its XMPP account). */
    void registerUser(Call c) {
        String mobile = c.param("username");
        if (c.empty("username") || c.empty("password")) { c.fail(1000); return; }
        if (!isMobile(mobile)) { c.fail(5000); return; }
        if (state.user(mobile) != null) { c.fail(3011); return; }
        if (!takeVerified(mobile)) { c.fail(3006); return; }
        String nick = c.empty("nickname") ? mobile : c.param("nickname").trim();
        Map<String, String> u = State.insert(state.users, "username", mobile, "password", c.param("password"),
            "nickname", nick, "realname", "", "sex", "0", "sign", "", "avatar", "", "integralnumber", "0",
            "idcard", "", "verify", "0", "admin_cell", "");
        server.xmppAccount(mobile, u.get("password"));
        c.ok(State.pick(u, "id", "username", "nickname"));
    }

    /** username (mobile), new_pass → password reset after a checked code; the user's sessions end. */
    void newPass(Call c) {
        String mobile = c.param("username");
        if (c.empty("username") || c.empty("new_pass")) { c.fail(1000); return; }
        Map<String, String> u = state.user(mobile);
        if (u == null) { c.fail(3009); return; }
        if (!takeVerified(mobile)) { c.fail(3006); return; }
        setPassword(u, c.param("new_pass"));
        server.sessions.values().removeIf(s -> s.userId.equals(u.get("id")));
        c.ok("");
    }

    void setPassword(Map<String, String> u, String pwd) {
        u.put("password", pwd);
        server.xmppAccount(u.get("username"), pwd);
    }

    /** username, pwd (new, plain) → changed for the session's user. */
    void updatePwd(Call c) throws Exception {
        Map<String, String> u = sessionUser(c, "username");
        if (u == null) { c.failure("用户信息不符"); return; }
        String pwd = c.param("pwd", "");
        if (pwd.length() < 6 || pwd.length() > 16) { c.failure("密码长度应为6-16位"); return; }
        setPassword(u, pwd);
        c.success("修改成功", "", null);
    }

    /** username plus any of sex ("0"/"1"), realname, nickname, sign. */
    void updateUserMsg(Call c) throws Exception {
        Map<String, String> u = sessionUser(c, "username");
        if (u == null) { c.failure("用户信息不符"); return; }
        if (c.has("sex") && !"0".equals(c.param("sex")) && !"1".equals(c.param("sex"))) { c.failure("性别有误"); return; }
        if (c.has("nickname") && c.empty("nickname")) { c.failure("昵称不能为空"); return; }
        if (c.has("sign") && c.param("sign").length() > 30) { c.failure("签名不能超过30个字"); return; }
        boolean any = false;
        for (String k : new String[] {"sex", "realname", "nickname", "sign"}) {
            if (c.has(k)) { u.put(k, c.param(k).trim()); any = true; }
        }
        if (!any) { c.failure("没有要修改的信息"); return; }
        c.success("修改成功", "", null);
    }

    /** username (current), username1 (new mobile, checked by SMS code) → the login name changes. */
    void updateUsername(Call c) throws Exception {
        Map<String, String> u = sessionUser(c, "username");
        if (u == null) { c.failure("用户信息不符"); return; }
        String mobile = c.param("username1");
        if (!isMobile(mobile)) { c.failure("手机号码格式有误"); return; }
        if (state.user(mobile) != null) { c.failure("此手机号已注册"); return; }
        if (!takeVerified(mobile)) { c.failure("请先验证新手机号"); return; }
        u.put("username", mobile);
        server.xmppAccount(mobile, u.get("password"));
        c.success("修改成功", "", null);
    }

    /** version (the app's versionCode) → the newest version when it is newer, else 1009. */
    void version(Call c) {
        Map<String, String> newest = null;
        for (Map<String, String> v : state.versions)
            if (newest == null || Integer.parseInt(v.get("code")) > Integer.parseInt(newest.get("code"))) newest = v;
        int mine;
        try { mine = Integer.parseInt(c.param("version", "0").trim()); } catch (NumberFormatException e) { c.fail(1000); return; }
        if (newest == null || Integer.parseInt(newest.get("code")) <= mine) { c.fail(1009, "已经是最新版本了！"); return; }
        c.ok(State.pick(newest, "version", "content", "link_url", "compel"));
    }
}
