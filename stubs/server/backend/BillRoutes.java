// Part of the stand-in for the DGJ app's backend (tests and the launch example): property bills —
// the user's bills by state (BillList), a bill's fee items (BillDetail), a room's bills by year and
// one bill's info (ZDXXFragment).
package backend;

import java.util.*;

/**
 * Bills are the seed's "bills" (one a room and month) with their "bill_items"; table "paid_items"
 * (item_id, time) lists items already paid of a bill still open, so a bill's unpaid amount
 * ("notpay") is the sum of its items not listed there (0 once the bill's state is "1" paid).
 * Only members of a bill's room see it.
 */
public class BillRoutes extends Routes {
    /** The key ZDXXFragment decrypts the .do obj with. */
    static final String BILL_KEY = "YOUR_DES3_KEY";

    @Override
    protected void register() {
        route("index.php/bill/bill/get_list", this::list);
        route("index.php/bill/bill/bill_detail", this::detail);
        route("BillApp.do?getBillTotal", this::total);
        route("BillApp.do?getBillinfo", this::info);
    }

    /** username, state ("0" unpaid / "1" paid), page (from 0), limit → the user's rooms' bills of that state. */
    void list(Call c) {
        Map<String, String> u = sessionUser(c, "username");
        if (u == null) { c.fail(1006); return; }
        if (c.empty("state")) { c.fail(1000); return; }
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> m : state.memberships(u.get("id")))
            for (Map<String, String> b : State.where(state.bills, "room_id", m.get("room_id")))
                if (b.get("state").equals(c.param("state"))) rows.add(bill(b));
        int limit = Integer.parseInt(c.param("limit", "30")), from = Integer.parseInt(c.param("page", "0")) * limit;
        rows = rows.subList(Math.min(from, rows.size()), Math.min(from + limit, rows.size()));
        c.ok(rows.isEmpty() ? null : rows);
    }

    /** username, houseid, year, month → {"type":[{id, type_name, totalprice, paymentstate}]}. */
    void detail(Call c) {
        Map<String, String> u = sessionUser(c, "username");
        if (u == null) { c.fail(1006); return; }
        Map<String, String> b = find(u, c.param("houseid"), c.param("year"), c.param("month"));
        if (b == null) { c.fail(1009); return; }
        c.ok(Map.of("type", items(b)));
    }

    /** roomid, year (optional) → the room's bills {year, month, sumprice, room_name, notpay}. */
    void total(Call c) throws Exception {
        Map<String, String> u = c.user();
        if (!isMember(u, c.param("roomid"))) { c.failure("您没有该房屋的账单权限"); return; }
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> b : State.where(state.bills, "room_id", c.param("roomid")))
            if (c.empty("year") || b.get("year").equals(c.param("year")))
                rows.add(State.pick(bill(b), "year", "month", "sumprice", "room_name", "notpay"));
        if (rows.isEmpty()) { c.failure(c.empty("year") ? "暂无账单" : c.param("year") + "年没有账单"); return; }
        c.success("查询成功", rows, BILL_KEY);
    }

    /** roomid, year, month → the bill {houseid, room_name, year, month, sumprice, notpay, state, time, type:[items]}. */
    void info(Call c) throws Exception {
        Map<String, String> b = find(c.user(), c.param("roomid"), c.param("year"), c.param("month"));
        if (b == null) { c.failure("没有找到该账单"); return; }
        Map<String, Object> out = new LinkedHashMap<>(bill(b));
        out.put("type", items(b));
        c.success("查询成功", out, BILL_KEY);
    }

    private boolean isMember(Map<String, String> u, String roomId) {
        if (u == null) return false;
        for (Map<String, String> m : state.memberships(u.get("id"))) if (m.get("room_id").equals(roomId)) return true;
        return false;
    }

    private Map<String, String> find(Map<String, String> u, String roomId, String year, String month) {
        if (!isMember(u, roomId)) return null;
        for (Map<String, String> b : State.where(state.bills, "room_id", roomId))
            if (b.get("year").equals(year) && b.get("month").equals(month)) return b;
        return null;
    }

    private boolean paid(Map<String, String> bill, Map<String, String> item) {
        return "1".equals(bill.get("state")) || State.find(state.table("paid_items"), "item_id", item.get("id")) != null;
    }

    private Map<String, String> bill(Map<String, String> b) {
        double notpay = 0;
        for (Map<String, String> i : State.where(state.billItems, "bill_id", b.get("id")))
            if (!paid(b, i)) notpay += Double.parseDouble(i.get("price"));
        Map<String, String> r = State.pick(b, "room_id:houseid", "sumprice", "state", "year", "month");
        r.put("time", b.get("paytime").isEmpty() ? String.format("%s-%02d-01", b.get("year"), Integer.parseInt(b.get("month"))) : b.get("paytime"));
        r.put("room_name", state.roomName(b.get("room_id")));
        r.put("notpay", String.format("%.2f", notpay));
        return r;
    }

    private List<Map<String, String>> items(Map<String, String> b) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> i : State.where(state.billItems, "bill_id", b.get("id"))) {
            Map<String, String> r = State.pick(i, "id", "name:type_name", "price:totalprice");
            r.put("paymentstate", paid(b, i) ? "1" : "0");
            out.add(r);
        }
        return out;
    }
}
