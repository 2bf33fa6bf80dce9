// Part of the stand-in for the DGJ app's backend (tests and the launch example): the base class
// of a group of routes. Each area adds its own file, e.g. RepairRoutes extends Routes; the core
// finds every non-abstract Routes subclass in package backend at start, so the core is not edited.
package backend;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Example:
 * <pre>
 * public class RepairRoutes extends Routes {
 *     protected void register() {
 *         route("repairapp.do?getRepairType", c -&gt; ...c.success("ok", rows, "DES3_KEY_PLACEHOLDER"));
 *         route("index.php/repair/repair/get_type", c -&gt; c.ok(state.where(state.repairTypes, "cell_id", c.param("cellid"))));
 *     }
 * }
 * </pre>
 * A ".do" route needs a live session (else msg "timeout") unless registered with {@link #openRoute}.
 */
public abstract class Routes {
    protected BackendServer server;
    protected State state;

    /** Registers this group's routes; called once at start. Needs a public no-argument constructor. */
    protected abstract void register();

    protected void route(String key, BackendServer.Handler h) { server.route(key, false, h); }

    /** A ".do" route that answers without a session. */
    protected void openRoute(String key, BackendServer.Handler h) { server.route(key, true, h); }

    /** The session's user when the form's "username" (or the given field) names them; else null. */
    protected Map<String, String> sessionUser(Call c, String field) {
        Map<String, String> u = c.user();
        return u != null && u.get("username").equals(c.param(field)) ? u : null;
    }

    /** "yyyy-MM-dd HH:mm:ss" now. */
    protected static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    protected static boolean isMobile(String s) { return s != null && s.matches("^1[3-9]\\d{9}$"); }
}
