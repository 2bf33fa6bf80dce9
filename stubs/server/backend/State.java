// Part of the stand-in for the DGJ app's backend (tests and the launch example): the server's
// in-memory data, loaded from stubs/server/seed.json and changed by the routes.
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every table is a List of rows; a row is a LinkedHashMap of String to String (numbers too, as the
 * app reads almost everything with getString). seed.json holds {"table":[[columns...],[row],...]} (keys starting with "_" are comments).
 * Tables (fields are the seed's columns; ids are numeric strings):
 * <ul>
 * <li>users: id (also the chat/HX id), username (mobile), password (plain), nickname, realname, sex ("0" male, "1" female),
 *     sign, avatar (URL or ""), integralnumber (score), idcard, verify (real-name check: "0" none, "1" pending, "2" passed, "3" failed),
 *     admin_cell (cell id the user manages as property admin, or "")</li>
 * <li>cells: id, name, address, phone · buildings: id, cell_id, name · units: id, building_id, name ·
 *     floors: id, unit_id, name · rooms: id, cell_id, floor_id, name (room number; {@link #roomName} gives "1栋1单元101")</li>
 * <li>members: id, room_id, user_id, role (户主/家人/租客/其他), effectivetime (access end date, "" = none), time (added)</li>
 * <li>grants (applications to join a room): id, room_id, user_id (applicant), name, phone, type (家人/租客/其他),
 *     master_name, master_phone, state ("0" pending, "1" agreed, "2" refused), effectivetime, time</li>
 * <li>locks: id, cell_id, room_id, deviceNum, lockType ("1" gate, "2" unit door, "3" garage), lockName ·
 *     frequent_locks: user_id, lock_id</li>
 * <li>companies: id, cell_id, name, phone · repair_types: id, cell_id, type</li>
 * <li>repairs: id, kind ("1" repair, "2" complaint), user_id, room_id, cell_id, typeid, company_id, phone, question,
 *     appointmenttime (yyyy-MM-dd), quantertime (HH:mm), applytime, state ("1" waiting, "2" in hand, "3" handled, "4" done),
 *     finishtime, evaluate ("0"/"1"), evaluate_level, evaluate_content, pics (comma-joined upload ids)</li>
 * <li>pics: id, path (URL) — uploaded repair/complaint pictures</li>
 * <li>bills: id, room_id, year, month, sumprice, state ("0" unpaid, "1" paid), paytime · bill_items: id, bill_id, name, price</li>
 * <li>notices: id, cell_id, title, content, messagetype, sendtime, pusherman, images</li>
 * <li>messages (personal): id, user_id, title, content, messagetype, sendtime, pusherman, images, read ("0"/"1")</li>
 * <li>friends: id, user_id, friend_id, state ("0" asked, "1" friends) · remarks: id, user_id, friend_id, remark</li>
 * <li>versions: version, code, content, link_url, compel · pages: path, html</li>
 * </ul>
 * Other tables in seed.json are reachable through {@link #table(String)}.
 */
public class State {
    public final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
    public List<Map<String, String>> users, cells, buildings, units, floors, rooms, members, grants, locks,
        frequentLocks, companies, repairTypes, repairs, pics, bills, billItems, notices, messages, friends,
        remarks, versions, pages;

    /** (Re)loads seed.json (path: system property backend.seed, default stubs/server/seed.json). */
    public void load() throws Exception {
        String path = System.getProperty("backend.seed", "stubs/server/seed.json");
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        tables.clear();
        for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
            String name = it.next();
            if (name.startsWith("_")) continue; // comments
            JSONArray rows = seed.getJSONArray(name);
            JSONArray cols = rows.getJSONArray(0);
            List<Map<String, String>> t = new ArrayList<>();
            for (int i = 1; i < rows.length(); i++) {
                JSONArray r = rows.getJSONArray(i);
                Map<String, String> m = new LinkedHashMap<>();
                for (int j = 0; j < cols.length(); j++) m.put(cols.getString(j), j < r.length() ? r.getString(j) : "");
                t.add(m);
            }
            tables.put(name, t);
        }
        users = table("users"); cells = table("cells"); buildings = table("buildings"); units = table("units");
        floors = table("floors"); rooms = table("rooms"); members = table("members"); grants = table("grants");
        locks = table("locks"); frequentLocks = table("frequent_locks"); companies = table("companies");
        repairTypes = table("repair_types"); repairs = table("repairs"); pics = table("pics"); bills = table("bills");
        billItems = table("bill_items"); notices = table("notices"); messages = table("messages");
        friends = table("friends"); remarks = table("remarks"); versions = table("versions"); pages = table("pages");
    }

    /** The table of that name (created empty when absent). */
    public List<Map<String, String>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** First row whose key equals value, or null. */
    public static Map<String, String> find(List<Map<String, String>> t, String key, String value) {
        for (Map<String, String> r : t) if (Objects.equals(r.get(key), value)) return r;
        return null;
    }

    /** Rows whose key equals value. */
    public static List<Map<String, String>> where(List<Map<String, String>> t, String key, String value) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : t) if (Objects.equals(r.get(key), value)) out.add(r);
        return out;
    }

    /** Adds a row built from key, value, ... with id = highest id + 1 unless given; returns it. */
    public static Map<String, String> insert(List<Map<String, String>> t, String... kv) {
        Map<String, String> r = new LinkedHashMap<>();
        int max = 0;
        for (Map<String, String> x : t) {
            try { max = Math.max(max, Integer.parseInt(x.getOrDefault("id", "0"))); } catch (NumberFormatException ignored) { }
        }
        r.put("id", String.valueOf(max + 1));
        for (int i = 0; i < kv.length; i += 2) r.put(kv[i], kv[i + 1]);
        t.add(r);
        return r;
    }

    /** A copy of the row holding only the named keys (renamed "from:to" when a key is written so). */
    public static Map<String, String> pick(Map<String, String> row, String... keys) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String k : keys) {
            String[] ft = k.split(":", 2);
            out.put(ft.length > 1 ? ft[1] : k, row.getOrDefault(ft[0], ""));
        }
        return out;
    }

    public Map<String, String> user(String username) { return find(users, "username", username); }

    public Map<String, String> userById(String id) { return find(users, "id", id); }

    /** "1栋1单元101" for a room id ("" when unknown). */
    public String roomName(String roomId) {
        Map<String, String> r = find(rooms, "id", roomId);
        if (r == null) return "";
        Map<String, String> f = find(floors, "id", r.get("floor_id"));
        Map<String, String> u = f == null ? null : find(units, "id", f.get("unit_id"));
        Map<String, String> b = u == null ? null : find(buildings, "id", u.get("building_id"));
        return (b == null ? "" : b.get("name")) + (u == null ? "" : u.get("name")) + r.get("name");
    }

    /** The user's memberships (rows of members). */
    public List<Map<String, String>> memberships(String userId) { return where(members, "user_id", userId); }
}
