// Part of the stand-in for the DGJ app's backend (tests and the launch example): notices of the
// user's cells, the user's personal messages, and the media files that pushed notices name.
package backend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;

/**
 * Notices belong to a cell (table notices); a user sees those of the cells of their rooms. Personal
 * messages (table messages) belong to one user. Table "media" (path, file, type) of seed.json names
 * the files served at their path on every host (file relative to the seed's folder), e.g.
 * "files/notice/notice1.png", which pushed notices name in their "file" JSON.
 */
public class MessageRoutes extends Routes {

    @Override
    protected void register() {
        route("index.php/info/info/get_notice", this::notices);
        route("index.php/info/info/notice_detail", this::notice);
        route("index.php/info/info/personal_info", this::personal);
        route("index.php/info/info/del_info", this::delete);
        Path dir = Paths.get(System.getProperty("backend.seed", "stubs/server/seed.json")).getParent();
        for (Map<String, String> m : state.table("media")) {
            route(m.get("path"), c -> c.bytes(m.get("type"), Files.readAllBytes(dir.resolve(m.get("file")))));
        }
    }

    /** The ids of the cells where the user has a room. */
    private Set<String> cellsOf(String userId) {
        Set<String> out = new HashSet<>();
        for (Map<String, String> m : state.memberships(userId)) {
            Map<String, String> room = State.find(state.rooms, "id", m.get("room_id"));
            if (room != null) out.add(room.get("cell_id"));
        }
        return out;
    }

    private static List<Map<String, String>> newestFirst(List<Map<String, String>> rows) {
        List<Map<String, String>> out = new ArrayList<>(rows);
        out.sort((a, b) -> b.get("sendtime").compareTo(a.get("sendtime")));
        return out;
    }

    /** username, page (from 1), limit → that page of the notices of the user's cells, newest first. */
    void notices(Call c) {
        Map<String, String> u = state.user(c.param("username"));
        if (u == null) { c.fail(3007); return; }
        Set<String> cells = cellsOf(u.get("id"));
        List<Map<String, String>> all = new ArrayList<>();
        for (Map<String, String> n : state.notices) if (cells.contains(n.get("cell_id"))) all.add(n);
        int limit = Integer.parseInt(c.param("limit", "10"));
        int from = (Integer.parseInt(c.param("page", "1")) - 1) * limit;
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> n : newestFirst(all).subList(Math.min(from, all.size()), Math.min(from + limit, all.size())))
            out.add(State.pick(n, "id", "title", "content", "messagetype", "sendtime", "pusherman"));
        c.ok(out);
    }

    /** id, username → one notice of the user's cells; 1009 for any other. */
    void notice(Call c) {
        Map<String, String> u = state.user(c.param("username"));
        Map<String, String> n = State.find(state.notices, "id", c.param("id"));
        if (u == null || n == null || !cellsOf(u.get("id")).contains(n.get("cell_id"))) { c.fail(1009); return; }
        c.ok(State.pick(n, "id", "title", "content", "messagetype", "sendtime", "pusherman", "images"));
    }

    /** username → the user's personal messages, newest first. */
    void personal(Call c) {
        Map<String, String> u = state.user(c.param("username"));
        if (u == null) { c.fail(3007); return; }
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : newestFirst(State.where(state.messages, "user_id", u.get("id"))))
            out.add(State.pick(m, "id", "title", "content", "messagetype", "sendtime"));
        c.ok(out);
    }

    /** info_id: one id or "id1,id2," → deletes those personal messages of the session's user; 1006 without a session, 1009 when one is not theirs. */
    void delete(Call c) {
        Map<String, String> u = c.user();
        if (u == null) { c.fail(1006); return; }
        List<Map<String, String>> rows = new ArrayList<>();
        for (String id : c.param("info_id", "").split(",")) {
            if (id.trim().isEmpty()) continue;
            Map<String, String> m = State.find(state.messages, "id", id.trim());
            if (m == null || !m.get("user_id").equals(u.get("id"))) { c.fail(1009); return; }
            rows.add(m);
        }
        if (rows.isEmpty()) { c.fail(1000); return; }
        state.messages.removeAll(rows);
        c.ok("");
    }
}
