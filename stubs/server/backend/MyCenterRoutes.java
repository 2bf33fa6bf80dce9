// Part of the stand-in for the DGJ app's backend (tests and the launch example): the my-centre
// screens — owner (real-name) authentication and feedback. Profile edits, phone change and the
// version check are in AccountRoutes.
package backend;

import java.util.Map;

public class MyCenterRoutes extends Routes {

    @Override
    protected void register() {
        route("index.php/house/house/is_verify", this::isVerify);
        route("index.php/house/house/save_auth", this::saveAuth);
        route("index.php/widgets/feedback", this::feedback);
    }

    /** uid → the user's real-name state: 0 passed, 1011 not yet, 1012 under review, 1013 refused, 1014 no such user. */
    void isVerify(Call c) {
        if (c.empty("uid")) { c.fail(1000); return; }
        Map<String, String> u = state.userById(c.param("uid"));
        if (u == null) { c.fail(1014); return; }
        switch (u.getOrDefault("verify", "0")) {
            case "2": c.ok(State.pick(u, "realname", "username")); break;
            case "1": c.fail(1012); break;
            case "3": c.fail(1013); break;
            default: c.fail(1011);
        }
    }

    /** uid, name, mobile → the request is kept in table "auths" and the user's state becomes "under review". */
    void saveAuth(Call c) {
        if (c.empty("uid") || c.empty("name") || c.empty("mobile")) { c.fail(1000); return; }
        if (!isMobile(c.param("mobile").trim())) { c.fail(5000); return; }
        Map<String, String> u = state.userById(c.param("uid"));
        if (u == null) { c.fail(3007); return; }
        State.insert(state.table("auths"), "user_id", u.get("id"), "name", c.param("name").trim(),
            "mobile", c.param("mobile").trim(), "time", now());
        u.put("verify", "1");
        c.ok("");
    }

    /** uid, content → kept in table "feedback". */
    void feedback(Call c) {
        if (c.empty("content")) { c.fail(1000); return; }
        State.insert(state.table("feedback"), "user_id", c.param("uid", ""), "content", c.param("content").trim(), "time", now());
        c.ok("");
    }
}
