/*
 * Stand-in for the host platform's transaction framework: a global eventual-consistency session.
 * The registered services belong to other applications and are not run; each registration
 * {cloud, app, service, param} is recorded where the host's caller can read it.
 */
package kd.bos.kdtx.sdk.session.ec;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.db.DBRoute;

public class ECGlobalSession {

    private static final List<Object[]> REGISTERED = new CopyOnWriteArrayList<>();
    private static final ThreadLocal<Boolean> ASYNC = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private ECGlobalSession() {
    }

    public static void begin(String scene, DBRoute route, boolean flag) {
        ASYNC.set(Boolean.FALSE);
    }

    public static void setAsync(boolean async) {
        ASYNC.set(async);
    }

    public static void register(String cloud, String app, String service, Object param) {
        REGISTERED.add(new Object[]{cloud, app, service, param, ASYNC.get()});
    }

    /**
     * The registrations so far: {cloud, app, service, param, async}.
     */
    public static List<Object[]> getRegistered() {
        return REGISTERED;
    }
}
