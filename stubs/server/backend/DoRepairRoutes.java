// Part of the stand-in for the DGJ app's backend (tests and the launch example): property repair on
// the ".do" servlets — the cell's property managers, repair types, apply, the room's repairs, mark
// done, evaluate (BXSQFragment, BXCXFragment, RepairDetail, RepairEvaluate).
package backend;

import java.text.SimpleDateFormat;
import java.util.*;

public class DoRepairRoutes extends Routes {
    /** The key BXSQFragment and BXCXFragment decrypt obj with. */
    static final String KEY = "DES3_KEY_PLACEHOLDER";

    @Override
    protected void register() {
        route("regControllerApp.do?getAdminByUser", this::admins);
        route("repairapp.do?getRepairType", this::types);
        route("repairapp.do?saveRepair", this::save);
        route("repairapp.do?getRepairMsg", this::list);
        route("repairapp.do?checkRepairSate", this::done);
        route("repairapp.do?repairEvaluate", this::evaluate);
    }

    /** The session user's membership of the room, or null. */
    private Map<String, String> member(Call c, String roomId) {
        Map<String, String> u = c.user();
        for (Map<String, String> m : State.where(state.members, "room_id", roomId))
            if (m.get("user_id").equals(u.get("id"))) return m;
        return null;
    }

    /** cellid → the cell's property managers (username, nickname), obj plain. */
    void admins(Call c) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> u : State.where(state.users, "admin_cell", c.param("cellid", "")))
            rows.add(State.pick(u, "username", "nickname"));
        c.success("success", rows, null);
    }

    /** cellid → the cell's repair types (id, type). */
    void types(Call c) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> t : State.where(state.repairTypes, "cell_id", c.param("cellid", "")))
            rows.add(State.pick(t, "id", "type"));
        if (rows.isEmpty()) c.failure("暂无报修类型");
        else c.success("success", rows, KEY);
    }

    /** A new repair of the room (time yyyy-M-d, repairType, phoneNum, roomid, questionDes, applyTime, cellid, qutertime). */
    void save(Call c) throws Exception {
        Map<String, String> m = member(c, c.param("roomid", ""));
        if (m == null || "其他".equals(m.get("role"))) { c.failure("您没有该房间的报修权限"); return; }
        if (c.empty("repairType") && c.empty("questionDes")) { c.failure("请选择报修类型或填写报修描述"); return; }
        Map<String, String> type = State.find(state.repairTypes, "id", c.param("repairType", ""));
        if (!c.empty("repairType") && type == null) { c.failure("报修类型不存在"); return; }
        String day;
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-M-d");
            in.setLenient(false);
            day = new SimpleDateFormat("yyyy-MM-dd").format(in.parse(c.param("time", "")));
        } catch (Exception e) { c.failure("预约时间有误"); return; }
        Map<String, String> room = State.find(state.rooms, "id", m.get("room_id"));
        State.insert(state.repairs, "kind", "1", "user_id", c.user().get("id"), "room_id", m.get("room_id"),
            "cell_id", room.get("cell_id"), "typeid", type == null ? "" : type.get("id"), "company_id", "",
            "phone", c.param("phoneNum", ""), "question", c.param("questionDes", ""), "appointmenttime", day,
            "quantertime", c.param("qutertime", ""), "applytime", c.empty("applyTime") ? now() : c.param("applyTime"),
            "state", "1", "finishtime", "", "evaluate", "0", "evaluate_level", "", "evaluate_content", "", "pics", "");
        c.success("提交成功", "", null);
    }

    /** roomid (+ type: a text the repair's type or description contains) → the room's repairs, newest first. */
    void list(Call c) throws Exception {
        String roomId = c.param("roomid", "");
        if (member(c, roomId) == null) { c.failure("您没有权限查看该房间的报修记录"); return; }
        String q = c.param("type", "").trim();
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> r : State.where(state.repairs, "room_id", roomId)) {
            if (!"1".equals(r.get("kind"))) continue;
            Map<String, String> t = State.find(state.repairTypes, "id", r.get("typeid"));
            String typename = t == null ? "" : t.get("type");
            if (!q.isEmpty() && !typename.contains(q) && !r.get("question").contains(q)) continue;
            Map<String, String> co = State.find(state.companies, "id", r.get("company_id"));
            String st = r.get("state");
            Map<String, String> o = State.pick(r, "id", "applytime", "question", "appointmenttime", "quantertime:qutertime",
                "finishtime", "servicetime", "evaluate_level:evaluateLevel1", "evaluate_content:evaluateContent1",
                "evaluate_time:evaluateTime1", "evaluate_level2:evaluateLevel2", "evaluate_content2:evaluateContent2",
                "evaluate_time2:evaluateTime2");
            o.put("typename", typename);
            o.put("state5", "1".equals(st) || "2".equals(st) ? st : "3");
            o.put("serviceman", co == null ? "" : co.get("name"));
            o.put("tel", co == null ? "" : co.get("phone"));
            rows.add(o);
        }
        rows.sort((a, b) -> b.get("applytime").compareTo(a.get("applytime")));
        c.success("success", rows, KEY);
    }

    /** repairid, finishtime → an in-progress repair of my room is done. */
    void done(Call c) throws Exception {
        Map<String, String> r = State.find(state.repairs, "id", c.param("repairid", ""));
        if (r == null || member(c, r.get("room_id")) == null) { c.failure("报修记录不存在"); return; }
        if (!"2".equals(r.get("state"))) { c.failure("该报修不在处理中"); return; }
        r.put("state", "4");
        r.put("finishtime", c.empty("finishtime") ? now() : c.param("finishtime"));
        c.success("success", "", null);
    }

    /** repairId, content, level 1-5, time, username → the first rating of a finished repair, then the follow-up. */
    void evaluate(Call c) throws Exception {
        Map<String, String> r = State.find(state.repairs, "id", c.param("repairId", ""));
        if (sessionUser(c, "username") == null || r == null || member(c, r.get("room_id")) == null) { c.failure("报修记录不存在"); return; }
        if ("1".equals(r.get("state")) || "2".equals(r.get("state"))) { c.failure("维修完成后才能评价"); return; }
        if (!c.param("level", "").matches("[1-5]")) { c.failure("请选择评级"); return; }
        String n = r.getOrDefault("evaluate_level", "").isEmpty() ? "" : r.getOrDefault("evaluate_level2", "").isEmpty() ? "2" : null;
        if (n == null) { c.failure("您已评价过该报修"); return; }
        r.put("evaluate", "1");
        r.put("evaluate_level" + n, c.param("level"));
        r.put("evaluate_content" + n, c.param("content", ""));
        r.put("evaluate_time" + n, c.empty("time") ? now() : c.param("time"));
        c.success("评价成功", "", null);
    }
}
