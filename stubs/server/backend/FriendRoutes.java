// Part of the stand-in for the DGJ app's backend (tests and the launch example): friends, their
// remarks and the rooms a user grants a friend (index.php/friends/friends/*).
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The caller is the session's user; the "username" or "uid" the app sends must name them (else
 * 1006). Friendship is two rows of friends (state "1"), one each way. A room granted to a friend is
 * a row of friend_grants (id, user_id, friend_id, room_id, member_id, time) and the friend's row of
 * members (role 其他) it added, so the friend may use the room; only the room's 户主 may grant it.
 */
public class FriendRoutes extends Routes {

    @Override
    protected void register() {
        route("index.php/friends/friends/search", this::search);
        route("index.php/friends/friends/contacts", this::contacts);
        route("index.php/friends/friends/confirm", this::confirm);
        route("index.php/friends/friends/friends_list", this::friendsList);
        route("index.php/friends/friends/remark", this::remark);
        route("index.php/friends/friends/get_remark", this::getRemark);
        route("index.php/friends/friends/info", this::info);
        route("index.php/friends/friends/rooms", this::rooms);
        route("index.php/friends/friends/authorize", this::authorize);
        route("index.php/friends/friends/delete_authorize", this::deleteAuthorize);
    }

    /** The session's user when the sent username / uid (if any) are theirs; else null. */
    private Map<String, String> me(Call c) {
        Map<String, String> u = c.user();
        if (u == null || c.has("username") && !u.get("username").equals(c.param("username"))
                || c.has("uid") && !u.get("id").equals(c.param("uid"))) {
            c.fail(1006);
            return null;
        }
        return u;
    }

    private Map<String, String> link(String userId, String friendId) {
        for (Map<String, String> f : State.where(state.friends, "user_id", userId)) {
            if (f.get("friend_id").equals(friendId)) return f;
        }
        return null;
    }

    private boolean isFriend(String userId, String friendId) {
        Map<String, String> f = link(userId, friendId);
        return f != null && "1".equals(f.get("state"));
    }

    private Map<String, String> userRow(Map<String, String> me, Map<String, String> u) {
        Map<String, String> r = State.pick(u, "id", "username", "nickname", "avatar");
        r.put("is_friend", isFriend(me.get("id"), u.get("id")) ? "1" : "0");
        return r;
    }

    /** keyword (part of a mobile or nickname) → the matching users with is_friend; none → "". */
    void search(Call c) {
        Map<String, String> me = me(c);
        if (me == null) return;
        if (c.empty("keyword")) { c.fail(1000); return; }
        String k = c.param("keyword").trim();
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> u : state.users) {
            if (u.get("username").contains(k) || u.get("nickname").contains(k)) out.add(userRow(me, u));
        }
        c.ok(out.isEmpty() ? "" : out);
    }

    /** contacts (comma-joined mobiles) → those that are users (not me), with is_friend. */
    void contacts(Call c) {
        Map<String, String> me = me(c);
        if (me == null) return;
        if (c.empty("contacts")) { c.fail(1000); return; }
        List<Map<String, String>> out = new ArrayList<>();
        for (String phone : c.param("contacts").split(",")) {
            Map<String, String> u = state.user(phone.trim());
            if (u != null && !u.get("id").equals(me.get("id"))) out.add(userRow(me, u));
        }
        c.ok(out);
    }

    /** friend_id: makes the two users friends (accepting the friend's invitation). */
    void confirm(Call c) {
        Map<String, String> me = me(c);
        if (me == null) return;
        Map<String, String> friend = state.userById(c.param("friend_id"));
        if (friend == null || friend.get("id").equals(me.get("id"))) { c.fail(3007); return; }
        for (String[] pair : new String[][] {{me.get("id"), friend.get("id")}, {friend.get("id"), me.get("id")}}) {
            Map<String, String> f = link(pair[0], pair[1]);
            if (f == null) State.insert(state.friends, "user_id", pair[0], "friend_id", pair[1], "state", "1");
            else f.put("state", "1");
        }
        c.ok("");
    }

    private String remarkOf(String userId, String friendId) {
        for (Map<String, String> r : State.where(state.remarks, "user_id", userId)) {
            if (r.get("friend_id").equals(friendId)) return r.get("remark");
        }
        return "";
    }

    /** → my friends: id, username, nickname, avatar, sign, sex, remark (mine for them). */
    void friendsList(Call c) {
        Map<String, String> me = me(c);
        if (me == null) return;
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> f : State.where(state.friends, "user_id", me.get("id"))) {
            Map<String, String> u = state.userById(f.get("friend_id"));
            if (u == null || !"1".equals(f.get("state"))) continue;
            Map<String, String> r = State.pick(u, "id", "username", "nickname", "avatar", "sign", "sex");
            r.put("remark", remarkOf(me.get("id"), u.get("id")));
            out.add(r);
        }
        c.ok(out);
    }

    /** friend_id, remark ("" clears it): my remark for a friend. */
    void remark(Call c) {
        Map<String, String> me = me(c);
        if (me == null) return;
        String friendId = c.param("friend_id");
        if (!isFriend(me.get("id"), friendId)) { c.fail(1006); return; }
        state.remarks.removeIf(r -> r.get("user_id").equals(me.get("id")) && r.get("friend_id").equals(friendId));
        if (!c.empty("remark")) State.insert(state.remarks, "user_id", me.get("id"), "friend_id", friendId, "remark", c.param("remark").trim());
        c.ok("");
    }

    /** friend_id → {nickname, remark}. */
    void getRemark(Call c) {
        Map<String, String> me = me(c);
        if (me == null) return;
        Map<String, String> u = state.userById(c.param("friend_id"));
        if (u == null) { c.fail(3007); return; }
        Map<String, String> r = State.pick(u, "nickname");
        r.put("remark", remarkOf(me.get("id"), u.get("id")));
        c.ok(r);
    }

    private List<Map<String, String>> grants() { return state.table("friend_grants"); }

    /** friend_id → the rooms I granted them: id (room id), room_name, time. */
    void info(Call c) {
        Map<String, String> me = me(c);
        if (me == null) return;
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> g : State.where(grants(), "user_id", me.get("id"))) {
            if (!g.get("friend_id").equals(c.param("friend_id"))) continue;
            Map<String, String> r = State.pick(g, "room_id:id", "time");
            r.put("room_name", state.roomName(g.get("room_id")));
            out.add(r);
        }
        c.ok(out);
    }

    /** → the rooms I may grant (where I am 户主): id, room_name. */
    void rooms(Call c) {
        Map<String, String> me = me(c);
        if (me == null) return;
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : state.memberships(me.get("id"))) {
            if (!"户主".equals(m.get("role"))) continue;
            Map<String, String> r = State.pick(m, "room_id:id");
            r.put("room_name", state.roomName(m.get("room_id")));
            out.add(r);
        }
        c.ok(out);
    }

    /** friend_id, roomid: grants my room to a friend (1006: not a friend or not my room; 1008: already in it). */
    void authorize(Call c) {
        Map<String, String> me = me(c);
        if (me == null) return;
        String friendId = c.param("friend_id"), roomId = c.param("roomid");
        boolean owner = false;
        for (Map<String, String> m : state.memberships(me.get("id"))) {
            owner |= m.get("room_id").equals(roomId) && "户主".equals(m.get("role"));
        }
        if (!owner || !isFriend(me.get("id"), friendId)) { c.fail(1006); return; }
        for (Map<String, String> m : state.memberships(friendId)) {
            if (m.get("room_id").equals(roomId)) { c.fail(1008); return; }
        }
        Map<String, String> member = State.insert(state.members, "room_id", roomId, "user_id", friendId, "role", "其他",
            "effectivetime", "", "time", now());
        State.insert(grants(), "user_id", me.get("id"), "friend_id", friendId, "room_id", roomId, "member_id", member.get("id"),
            "time", now());
        c.ok("");
    }

    /** friend_id, roomid: takes back a room I granted (1009 when there is no such grant). */
    void deleteAuthorize(Call c) {
        Map<String, String> me = me(c);
        if (me == null) return;
        for (Map<String, String> g : State.where(grants(), "user_id", me.get("id"))) {
            if (g.get("friend_id").equals(c.param("friend_id")) && g.get("room_id").equals(c.param("roomid"))) {
                grants().remove(g);
                state.members.remove(State.find(state.members, "id", g.get("member_id")));
                c.ok("");
                return;
            }
        }
        c.fail(1009);
    }
}
