// Part of the stand-in for the DGJ app's backend (tests and the launch example): repairs and
// complaints of the index.php API (table repairs, kind "1" repair / "2" complaint: the same routes
// serve both through the form's "type"), their ratings and pictures, the user's houses, repair
// types and property companies.
package backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * A record holds at most two ratings, as the ".do" repair routes keep them too: evaluate_level,
 * evaluate_content, evaluate_time, then the follow-up evaluate_level2, evaluate_content2,
 * evaluate_time2. Its serviceman and tel are the row's keys of those names once a property
 * manager assigned one, else its company's name and phone. Java API for a property manager's
 * step: {@link #moveState}.
 */
public class RepairRoutes extends Routes {
    static final int PAGE_SIZE = 10;

    @Override
    protected void register() {
        route("index.php/house/house/get_house", this::houses);
        route("index.php/repair/repair/get_type", c -> c.ok(pickAll(State.where(state.repairTypes, "cell_id", c.param("cellid")), "id", "type")));
        route("index.php/repair/repair/get_company", this::companies);
        route("index.php/repair/repair/get_list", this::list);
        route("index.php/repair/repair/get_detail", this::detail);
        route("index.php/repair/repair/del_record", this::delete);
        route("index.php/repair/repair/evaluate", this::evaluate);
        route("index.php/repair/repair/upload_pic", this::upload);
        route("index.php/repair/repair/repair_submit", c -> save(c, null));
        route("index.php/repair/repair/change_repair", c -> save(c, c.param("id")));
        route("index.php/repair/repair/complaint_submit", c -> complain(c, null));
        route("index.php/repair/repair/change_complaint", c -> complain(c, c.param("id")));
    }

    /**
     * A property manager moves the record to state ("1" waiting, "2" in hand, "3" handled, "4" done),
     * assigning the serviceman and tel when serviceman is not null; "3" and "4" set the finish time
     * when there is none. Returns false when there is no such record.
     */
    public static boolean moveState(BackendServer s, String id, String newState, String serviceman, String tel) {
        synchronized (s.state) {
            Map<String, String> r = State.find(s.state.repairs, "id", id);
            if (r == null) return false;
            r.put("state", newState);
            if ((newState.equals("3") || newState.equals("4")) && r.getOrDefault("finishtime", "").isEmpty()) r.put("finishtime", now());
            if (serviceman != null) {
                r.put("serviceman", serviceman);
                r.put("tel", tel == null ? "" : tel);
            }
            return true;
        }
    }

    /** The caller: the session's user, else (upload_pic sends no cookie) the user named by "username" or "uid". */
    private Map<String, String> me(Call c) {
        Map<String, String> u = c.user();
        if (u == null && !c.empty("username")) u = state.user(c.param("username"));
        if (u == null && !c.empty("uid")) u = state.userById(c.param("uid"));
        return u;
    }

    /** The caller's own record of that id, or null. */
    private Map<String, String> own(Map<String, String> u, String id) {
        Map<String, String> r = State.find(state.repairs, "id", id);
        return u != null && r != null && u.get("id").equals(r.get("user_id")) ? r : null;
    }

    private static List<Map<String, String>> pickAll(List<Map<String, String>> rows, String... keys) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : rows) out.add(State.pick(r, keys));
        return out;
    }

    /** Cell name and room, e.g. "阳光花园1栋1单元101". */
    private String house(String roomId) {
        Map<String, String> room = State.find(state.rooms, "id", roomId);
        Map<String, String> cell = room == null ? null : State.find(state.cells, "id", room.get("cell_id"));
        return (cell == null ? "" : cell.get("name")) + state.roomName(roomId);
    }

    /** The cells where the user has a room. */
    private Set<String> cellsOf(Map<String, String> u) {
        Set<String> cells = new LinkedHashSet<>();
        for (Map<String, String> m : state.memberships(u.get("id"))) {
            Map<String, String> room = State.find(state.rooms, "id", m.get("room_id"));
            if (room != null) cells.add(room.get("cell_id"));
        }
        return cells;
    }

    void houses(Call c) {
        Map<String, String> u = me(c);
        if (u == null) { c.fail(1006); return; }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, String> m : state.memberships(u.get("id"))) {
            Map<String, String> room = State.find(state.rooms, "id", m.get("room_id"));
            if (room == null) continue;
            Map<String, Object> h = new LinkedHashMap<>();
            h.put("id", room.get("id"));
            h.put("name", house(room.get("id")));
            h.put("cellid", room.get("cell_id"));
            out.add(h);
        }
        c.ok(out);
    }

    void companies(Call c) {
        Map<String, String> u = me(c);
        if (u == null) { c.fail(1006); return; }
        List<Map<String, String>> out = new ArrayList<>();
        for (String cell : cellsOf(u)) out.addAll(pickAll(State.where(state.companies, "cell_id", cell), "id", "name", "phone"));
        c.ok(out.isEmpty() ? "" : out);
    }

    /** The record's ratings, the first then the follow-up, as {level, content, evaluatetime}. */
    private static List<Map<String, String>> ratings(Map<String, String> r) {
        List<Map<String, String>> out = new ArrayList<>();
        for (String n : new String[] {"", "2"})
            if (!r.getOrDefault("evaluate_level" + n, "").isEmpty())
                out.add(State.pick(r, "evaluate_level" + n + ":level", "evaluate_content" + n + ":content", "evaluate_time" + n + ":evaluatetime"));
        return out;
    }

    /** The fields every list row and the detail share. */
    private Map<String, Object> row(Map<String, String> r) {
        Map<String, Object> o = new LinkedHashMap<>(State.pick(r, "id", "question", "appointmenttime", "quantertime",
            "applytime", "state:state5", "finishtime", "typeid", "room_id:roomid", "cell_id:communityid",
            "evaluate_level", "evaluate_content"));
        Map<String, String> company = State.find(state.companies, "id", r.get("company_id"));
        o.put("room_name", house(r.get("room_id")));
        o.put("company_name", company == null ? "" : company.get("name"));
        o.put("evaluate", ratings(r).isEmpty() ? "" : ratings(r));
        return o;
    }

    private List<Map<String, String>> pictures(Map<String, String> r) {
        List<Map<String, String>> out = new ArrayList<>();
        for (String id : r.getOrDefault("pics", "").split(",")) {
            Map<String, String> p = State.find(state.pics, "id", id.trim());
            if (p != null) out.add(State.pick(p, "id", "path"));
        }
        return out;
    }

    /** type, state (optional), page (10 a page from 1): the caller's records, newest first; "" when the page is empty. */
    void list(Call c) {
        Map<String, String> u = me(c);
        if (u == null) { c.fail(1006); return; }
        List<Map<String, String>> mine = new ArrayList<>();
        for (Map<String, String> r : state.repairs)
            if (u.get("id").equals(r.get("user_id")) && r.get("kind").equals(c.param("type", "1"))
                && (c.empty("state") || r.get("state").equals(c.param("state")))) mine.add(r);
        mine.sort(Comparator.comparing((Map<String, String> r) -> r.get("applytime"))
            .thenComparing(r -> Integer.parseInt(r.get("id"))).reversed());
        int page;
        try { page = Math.max(1, Integer.parseInt(c.param("page", "1"))); } catch (NumberFormatException e) { page = 1; }
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(mine.size(), page * PAGE_SIZE); i++) {
            Map<String, Object> o = row(mine.get(i));
            List<String> paths = new ArrayList<>();
            for (Map<String, String> p : pictures(mine.get(i))) paths.add(p.get("path"));
            o.put("pics_path", paths.isEmpty() ? "" : paths);
            out.add(o);
        }
        c.ok(out.isEmpty() ? "" : out);
    }

    /** id: the caller's record with its room, type, company, serviceman, ratings (a list) and pictures ({id, path}). */
    void detail(Call c) {
        Map<String, String> r = own(me(c), c.param("id"));
        if (r == null) { c.fail(1009); return; }
        Map<String, Object> o = row(r);
        Map<String, String> type = State.find(state.repairTypes, "id", r.get("typeid"));
        Map<String, String> company = State.find(state.companies, "id", r.get("company_id"));
        o.put("company_id", r.get("company_id"));
        o.put("type_name", type == null ? "" : type.get("type"));
        o.put("company_phone", company == null ? "" : company.get("phone"));
        o.put("serviceman", r.containsKey("serviceman") ? r.get("serviceman") : company == null ? "" : company.get("name"));
        o.put("tel", r.containsKey("tel") ? r.get("tel") : company == null ? "" : company.get("phone"));
        o.put("evaluate", ratings(r));
        List<Map<String, String>> pics = pictures(r);
        o.put("pics_path", pics.isEmpty() ? "" : pics);
        c.ok(o);
    }

    /** id: only the caller's waiting record goes. */
    void delete(Call c) {
        Map<String, String> r = own(me(c), c.param("id"));
        if (r == null || !r.get("state").equals("1")) { c.fail(1009); return; }
        state.repairs.remove(r);
        c.ok("");
    }

    /** id, level, content: a rating of the caller's record; the third is refused. */
    void evaluate(Call c) {
        Map<String, String> r = own(me(c), c.param("id"));
        if (r == null) { c.fail(1009); return; }
        if (c.empty("level") || c.empty("content")) { c.fail(1000); return; }
        String n = ratings(r).isEmpty() ? "" : ratings(r).size() == 1 ? "2" : null;
        if (n == null) { c.fail(1009, "已评价过两次，不能再评价"); return; }
        r.put("evaluate", "1");
        r.put("evaluate_level" + n, c.param("level"));
        r.put("evaluate_content" + n, c.param("content"));
        r.put("evaluate_time" + n, now());
        c.ok("");
    }

    /** Multipart pic, token, username: keeps the picture and answers its id and URL. */
    void upload(Call c) {
        Call.Upload pic = c.file("pic");
        if (me(c) == null) { c.fail(1006); return; }
        if (pic == null || pic.data.length == 0) { c.fail(1000); return; }
        String url = server.saveUpload(pic.data, pic.contentType);
        Map<String, String> p = State.insert(state.pics, "path", url);
        c.ok(State.pick(p, "id", "path"));
    }

    /** The question arrives URL-encoded by the app and then once more by the form: decode the app's layer. */
    private static String question(Call c) {
        try {
            return URLDecoder.decode(c.param("question", ""), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return c.param("question", "");
        }
    }

    /** repair_submit (id null: a new waiting repair) or change_repair (only the caller's waiting record). */
    void save(Call c, String id) {
        Map<String, String> u = me(c);
        if (u == null) { c.fail(1006); return; }
        Map<String, String> r = null;
        if (id != null) {
            r = own(u, id);
            if (r == null || !r.get("state").equals("1")) { c.fail(1009); return; }
        }
        if (c.empty("roomid") || c.empty("typeid") || c.empty("appointmenttime") || c.empty("quantertime")) { c.fail(1000); return; }
        Map<String, String> room = State.find(state.rooms, "id", c.param("roomid"));
        Map<String, String> type = State.find(state.repairTypes, "id", c.param("typeid"));
        if (room == null || State.find(State.where(state.members, "user_id", u.get("id")), "room_id", room.get("id")) == null
            || type == null || !type.get("cell_id").equals(room.get("cell_id"))) { c.fail(1008); return; }
        List<String> pics = new ArrayList<>();
        for (String p : c.param("picid", "").split(","))
            if (State.find(state.pics, "id", p.trim()) != null) pics.add(p.trim());
        if (r == null) r = State.insert(state.repairs, "kind", "1", "user_id", u.get("id"), "phone", u.get("username"),
            "applytime", now(), "state", "1", "finishtime", "", "evaluate", "0", "evaluate_level", "", "evaluate_content", "");
        Map<String, String> company = State.find(state.companies, "cell_id", room.get("cell_id"));
        r.put("company_id", company == null ? "" : company.get("id"));
        r.put("room_id", room.get("id"));
        r.put("cell_id", room.get("cell_id"));
        r.put("typeid", type.get("id"));
        r.put("question", question(c));
        r.put("appointmenttime", c.param("appointmenttime").trim());
        r.put("quantertime", c.param("quantertime").trim());
        r.put("pics", String.join(",", pics));
        c.ok(State.pick(r, "id"));
    }

    /**
     * complaint_submit (id null: a new waiting complaint, company in "companyid") or change_complaint
     * (only the caller's waiting complaint, company in "company_id"): question, picid. The company
     * must serve a cell where the caller has a room; the complaint belongs to that room.
     */
    void complain(Call c, String id) {
        Map<String, String> u = me(c);
        if (u == null) { c.fail(1006); return; }
        Map<String, String> r = null;
        if (id != null) {
            r = own(u, id);
            if (r == null || !r.get("kind").equals("2") || !r.get("state").equals("1")) { c.fail(1009); return; }
        }
        String companyId = c.param(id == null ? "companyid" : "company_id", "");
        if (companyId.isEmpty() || question(c).trim().isEmpty()) { c.fail(1000); return; }
        Map<String, String> company = State.find(state.companies, "id", companyId);
        Map<String, String> room = null;
        for (Map<String, String> m : state.memberships(u.get("id"))) {
            Map<String, String> rm = State.find(state.rooms, "id", m.get("room_id"));
            if (room == null && rm != null && company != null && rm.get("cell_id").equals(company.get("cell_id"))) room = rm;
        }
        if (room == null) { c.fail(1008); return; }
        List<String> pics = new ArrayList<>();
        for (String p : c.param("picid", "").split(","))
            if (State.find(state.pics, "id", p.trim()) != null) pics.add(p.trim());
        if (r == null) r = State.insert(state.repairs, "kind", "2", "user_id", u.get("id"), "phone", u.get("username"), "typeid", "",
            "appointmenttime", "", "quantertime", "", "applytime", now(), "state", "1", "finishtime", "", "evaluate", "0",
            "evaluate_level", "", "evaluate_content", "");
        r.put("company_id", company.get("id"));
        r.put("room_id", room.get("id"));
        r.put("cell_id", room.get("cell_id"));
        r.put("question", question(c));
        r.put("pics", String.join(",", pics));
        c.ok(State.pick(r, "id"));
    }
}
