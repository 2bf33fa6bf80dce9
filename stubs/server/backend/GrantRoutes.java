// Part of the stand-in for the DGJ app's backend (tests and the launch example): room grants — an
// owner grants the room or approves a request, lists, deletes and changes grants; a resident's
// request is checked against the room's owner; the address chain cell → building → unit → floor →
// room (SQFragment, SQCXFragment, RoomUserAdapter, ModifyTime, ApplyAuth, ChooseCell, AccreditMessage).
package backend;

import java.text.SimpleDateFormat;
import java.util.*;

public class GrantRoutes extends Routes {
    /** The key SQCXFragment decrypts the grants with. */
    static final String KEY = "DES3_KEY_PLACEHOLDER";
    static final List<String> TYPES = Arrays.asList("家人", "租客", "其他");

    @Override
    protected void register() {
        route("regControllerApp.do?applyAuthorization", this::grant);
        route("regControllerApp.do?queryAuthorization", this::grants);
        route("regControllerApp.do?deleteAuthorization", this::delete);
        route("regControllerApp.do?updateEffectiveTime", this::expiry);
        route("regControllerApp.do?Validation", this::validation);
        openRoute("regControllerApp.do?applyAuthorizationUser", this::registerAndApply);
        route("regControllerApp.do?getAllCell", c -> children(c, state.cells, null));
        route("BillApp.do?getRidgetpole", c -> children(c, state.buildings, "cell_id"));
        route("BillApp.do?getUnit", c -> children(c, state.units, "building_id"));
        route("BillApp.do?getFloor", c -> children(c, state.floors, "unit_id"));
        route("BillApp.do?getRoomByUnit", c -> children(c, state.rooms, "floor_id"));
    }

    /** The id and name of each row whose parent column is the id sent as cellid (all rows when parent is null), obj plain. */
    void children(Call c, List<Map<String, String>> t, String parent) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> r : parent == null ? t : State.where(t, parent, c.param("cellid", "")))
            rows.add(State.pick(r, "id", "name"));
        c.success("success", rows, null);
    }

    /** The member row of the user in the room, or null. */
    private Map<String, String> member(String roomId, String userId) {
        for (Map<String, String> m : State.where(state.members, "room_id", roomId))
            if (m.get("user_id").equals(userId)) return m;
        return null;
    }

    /** True when the session user is the room's owner. */
    private boolean owner(Call c, String roomId) {
        Map<String, String> m = member(roomId, c.user().get("id"));
        return m != null && "户主".equals(m.get("role"));
    }

    /** "yyyy-M-d" after today → "yyyy-MM-dd", else null. */
    static String futureDay(String s) {
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-M-d");
            in.setLenient(false);
            String day = new SimpleDateFormat("yyyy-MM-dd").format(in.parse(s));
            return day.compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) > 0 ? day : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** username (grantee), name, type, effectivetime, roomid, flag ("0" grant, "1" approve a request) → a member of the room. */
    void grant(Call c) throws Exception {
        String roomId = c.param("roomid", "");
        if (!owner(c, roomId)) { c.failure("只有户主才能授权"); return; }
        Map<String, String> u = state.user(c.param("username", ""));
        if (u == null) { c.failure("该手机号尚未注册大管家"); return; }
        if (u.get("id").equals(c.user().get("id"))) { c.failure("不能对自己授权"); return; }
        if (!TYPES.contains(c.param("type", ""))) { c.failure("授权类型有误"); return; }
        String day = futureDay(c.param("effectivetime", ""));
        if (day == null) { c.failure("授权期限必须在今天之后"); return; }
        if (member(roomId, u.get("id")) != null) { c.failure("该用户已是该房间成员"); return; }
        State.insert(state.members, "room_id", roomId, "user_id", u.get("id"), "role", c.param("type"),
            "effectivetime", day, "time", now(), "name", c.param("name", ""));
        if ("1".equals(c.param("flag")))
            for (Map<String, String> g : State.where(state.grants, "room_id", roomId))
                if (g.get("user_id").equals(u.get("id")) && "0".equals(g.get("state"))) { g.put("state", "1"); g.put("effectivetime", day); }
        c.success("授权成功", "", null);
    }

    /** roomid → the room's grants (id, name, type, phone, effectivetime), for its owner. */
    void grants(Call c) throws Exception {
        String roomId = c.param("roomid", "");
        if (!owner(c, roomId)) { c.failure("只有户主才能查看授权"); return; }
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> m : State.where(state.members, "room_id", roomId)) {
            if ("户主".equals(m.get("role"))) continue;
            Map<String, String> u = state.userById(m.get("user_id"));
            String name = m.getOrDefault("name", "");
            if (name.isEmpty()) name = u.get("realname").isEmpty() ? u.get("nickname") : u.get("realname");
            Map<String, String> o = State.pick(m, "id", "role:type", "effectivetime");
            o.put("name", name);
            o.put("phone", u.get("username"));
            rows.add(o);
        }
        if (rows.isEmpty()) c.failure("暂无授权信息");
        else c.success("success", rows, KEY);
    }

    /** The grant (member row) named by id when the session user owns its room, else null (refusal sent). */
    private Map<String, String> ownGrant(Call c) {
        Map<String, String> m = State.find(state.members, "id", c.param("id", ""));
        if (m == null || "户主".equals(m.get("role"))) { c.failure("授权记录不存在"); return null; }
        if (!owner(c, m.get("room_id"))) { c.failure("只有户主才能修改授权"); return null; }
        return m;
    }

    /** id → the grant is withdrawn. */
    void delete(Call c) throws Exception {
        Map<String, String> m = ownGrant(c);
        if (m == null) return;
        state.members.remove(m);
        c.success("删除成功", "", null);
    }

    /** id, time (yyyy-M-d, after today) → the grant's new expiry. */
    void expiry(Call c) throws Exception {
        Map<String, String> m = ownGrant(c);
        if (m == null) return;
        String day = futureDay(c.param("time", ""));
        if (day == null) { c.failure("授权期限必须在今天之后"); return; }
        m.put("effectivetime", day);
        c.success("更改成功", "", null);
    }

    /** The owner row of the room when its user has that phone and that name, else null. */
    private Map<String, String> roomOwner(String roomId, String masterName, String tel) {
        for (Map<String, String> m : State.where(state.members, "room_id", roomId)) {
            Map<String, String> u = state.userById(m.get("user_id"));
            if ("户主".equals(m.get("role")) && u.get("username").equals(tel)
                && (u.get("realname").equals(masterName) || u.get("nickname").equals(masterName))) return u;
        }
        return null;
    }

    /** userName, masterName, roomid, tel → the named owner and phone are the room's; the request is recorded. */
    void validation(Call c) throws Exception {
        String roomId = c.param("roomid", "");
        Map<String, String> o = roomOwner(roomId, c.param("masterName", ""), c.param("tel", ""));
        if (o == null) { c.failure("户主姓名或手机号与该房间不符"); return; }
        Map<String, String> me = c.user();
        if (member(roomId, me.get("id")) != null) { c.failure("您已是该房间成员"); return; }
        State.insert(state.grants, "room_id", roomId, "user_id", me.get("id"), "name", "", "phone", me.get("username"),
            "type", "", "master_name", c.param("masterName"), "master_phone", c.param("tel"), "state", "0",
            "effectivetime", "", "time", now());
        c.success("验证成功", "", null);
    }

    /** A new account (userName, pwd, name) that asks the room's owner (masterName, phone) for the room (roomid, type). */
    void registerAndApply(Call c) throws Exception {
        String mobile = c.param("userName", "");
        if (!isMobile(mobile)) { c.failure("手机号码格式有误"); return; }
        if (state.user(mobile) != null) { c.failure("此手机号已注册"); return; }
        if (c.empty("pwd")) { c.failure("密码不能为空"); return; }
        if (!TYPES.contains(c.param("type", ""))) { c.failure("授权类型有误"); return; }
        String roomId = c.param("roomid", "");
        if (roomOwner(roomId, c.param("masterName", ""), c.param("phone", "")) == null) { c.failure("户主姓名或手机号与该房间不符"); return; }
        Map<String, String> u = State.insert(state.users, "username", mobile, "password", c.param("pwd"), "nickname", c.param("name", ""),
            "realname", c.param("name", ""), "sex", "0", "sign", "", "avatar", "", "integralnumber", "0", "idcard", "",
            "verify", "0", "admin_cell", "");
        server.xmppAccount(mobile, c.param("pwd"));
        State.insert(state.grants, "room_id", roomId, "user_id", u.get("id"), "name", c.param("name", ""), "phone", mobile,
            "type", c.param("type"), "master_name", c.param("masterName"), "master_phone", c.param("phone"), "state", "0",
            "effectivetime", "", "time", now());
        c.success("注册成功", "", null);
    }
}
