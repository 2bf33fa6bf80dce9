// Part of the stand-in for the DGJ app's backend (tests and the launch example): the home tab —
// the user's cells, the cell's door locks, opening a door, the user's frequent doors.
package backend;

import java.util.*;

/**
 * A user's cells are the cells of the rooms they are a member of; the locks the user sees in a cell
 * are the locks of those rooms. Each opening is kept in table "lock_opens" (id, user_id, lock_id,
 * deviceNum, room_id, cell_id, time).
 */
public class HomeRoutes extends Routes {
    /** The most frequent doors a user may keep in one cell (SetDefaultDoor allows 5). */
    static final int MAX_FREQUENT = 5;

    @Override
    protected void register() {
        route("index.php/house/house/get_cell", this::cells);
        route("index.php/house/house/get_lock", this::locks);
        route("LockForApp.do?openClockByDeviceNum", this::open);
        route("LockForApp.do?saveFrequentLock", this::saveFrequent);
    }

    /** The ids of the user's rooms in the cell. */
    private Set<String> roomsIn(String userId, String cellId) {
        Set<String> out = new LinkedHashSet<>();
        for (Map<String, String> m : state.memberships(userId)) {
            Map<String, String> room = State.find(state.rooms, "id", m.get("room_id"));
            if (room != null && room.get("cell_id").equals(cellId)) out.add(room.get("id"));
        }
        return out;
    }

    /** The locks of the user's rooms in the cell. */
    private List<Map<String, String>> userLocks(String userId, String cellId) {
        Set<String> rooms = roomsIn(userId, cellId);
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> l : State.where(state.locks, "cell_id", cellId)) {
            if (rooms.contains(l.get("room_id"))) out.add(l);
        }
        return out;
    }

    private boolean isFrequent(String userId, String lockId) {
        for (Map<String, String> f : State.where(state.frequentLocks, "user_id", userId)) {
            if (f.get("lock_id").equals(lockId)) return true;
        }
        return false;
    }

    /** token, username → [{id, name}] of the user's cells, by cell id. */
    void cells(Call c) {
        Map<String, String> u = state.user(c.param("username"));
        if (u == null) { c.fail(3007); return; }
        Set<String> ids = new TreeSet<>(Comparator.comparingInt(Integer::parseInt));
        for (Map<String, String> m : state.memberships(u.get("id"))) {
            Map<String, String> room = State.find(state.rooms, "id", m.get("room_id"));
            if (room != null) ids.add(room.get("cell_id"));
        }
        List<Map<String, String>> out = new ArrayList<>();
        for (String id : ids) {
            Map<String, String> cell = State.find(state.cells, "id", id);
            if (cell != null) out.add(State.pick(cell, "id", "name"));
        }
        c.ok(out);
    }

    /** token, username, cellid → the user's locks there with "frequent" "1"/"0"; 1009 when none. */
    void locks(Call c) {
        Map<String, String> u = state.user(c.param("username"));
        if (u == null) { c.fail(3007); return; }
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> l : userLocks(u.get("id"), c.param("cellid", ""))) {
            Map<String, String> r = State.pick(l, "id", "room_id", "deviceNum", "lockType", "lockName");
            r.put("frequent", isFrequent(u.get("id"), l.get("id")) ? "1" : "0");
            out.add(r);
        }
        if (out.isEmpty()) { c.fail(1009); return; }
        c.ok(out);
    }

    /** username, deviceNum, roomid, menuid (the cell) → opens the door when the user has a room in that cell. */
    void open(Call c) throws Exception {
        Map<String, String> u = sessionUser(c, "username");
        if (u == null) { c.failure("非法用户禁止访问"); return; }
        String cellId = c.param("menuid", "");
        Map<String, String> lock = null;
        for (Map<String, String> l : State.where(state.locks, "cell_id", cellId)) {
            if (l.get("deviceNum").equals(c.param("deviceNum")) && l.get("room_id").equals(c.param("roomid"))) lock = l;
        }
        if (lock == null) { c.failure("设备编号不正确"); return; }
        if (roomsIn(u.get("id"), cellId).isEmpty()) { c.failure("您在该小区没有房间，无权开门"); return; }
        State.insert(state.table("lock_opens"), "user_id", u.get("id"), "lock_id", lock.get("id"),
            "deviceNum", lock.get("deviceNum"), "room_id", lock.get("room_id"), "cell_id", cellId, "time", now());
        c.success("开门成功", "", null);
    }

    /** username, locks ("1|2|"), menuid → the user's frequent doors in that cell become these. */
    void saveFrequent(Call c) throws Exception {
        Map<String, String> u = sessionUser(c, "username");
        if (u == null) { c.failure("非法用户禁止访问"); return; }
        String cellId = c.param("menuid", "");
        Set<String> mine = new HashSet<>();
        for (Map<String, String> l : userLocks(u.get("id"), cellId)) mine.add(l.get("id"));
        List<String> ids = new ArrayList<>();
        for (String id : c.param("locks", "").split("\\|")) {
            if (id.isEmpty() || ids.contains(id)) continue;
            if (!mine.contains(id)) { c.failure("门禁不存在"); return; }
            ids.add(id);
        }
        if (ids.isEmpty()) { c.failure("至少要设置一个常用门"); return; }
        if (ids.size() > MAX_FREQUENT) { c.failure("常用门最多设置" + MAX_FREQUENT + "个"); return; }
        state.frequentLocks.removeIf(f -> f.get("user_id").equals(u.get("id")) && mine.contains(f.get("lock_id")));
        for (String id : ids) {
            Map<String, String> f = new LinkedHashMap<>();
            f.put("user_id", u.get("id"));
            f.put("lock_id", id);
            state.frequentLocks.add(f);
        }
        c.success("设置成功", "", null);
    }
}
