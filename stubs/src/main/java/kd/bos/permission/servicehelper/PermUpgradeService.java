/*
 * Stand-in for the host platform: the base of permission upgrade services.
 */
package kd.bos.permission.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PermUpgradeService {

    /**
     * The stack trace as text.
     */
    public static String printMyStatckTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
