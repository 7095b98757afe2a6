/*
 * Stand-in for the host platform's call into another application's service. The services belong
 * to other applications and are not run; each call {cloud, app, service, method, args} is recorded.
 */
package kd.bos.servicehelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DispatchServiceHelper {

    private static final List<Object[]> INVOKED = new CopyOnWriteArrayList<>();

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        INVOKED.add(new Object[]{cloud, app, service, method, args});
        return null;
    }

    public static List<Object[]> getInvoked() {
        return INVOKED;
    }
}
