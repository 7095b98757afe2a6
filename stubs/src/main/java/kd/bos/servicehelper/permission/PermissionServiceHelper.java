/*
 * Stand-in for the host platform's permission service, over the role-permission table
 * t_perm_roleperm (froleid, fentitynum, fpermitemid).
 */
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.permission.model.PermResult;

public class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /**
     * For each row {source entity, source item, target entity, target item, Long[]}, every role
     * holding the source item on the source entity also gets the target item on the target entity,
     * once. Rows of another length are skipped; a row with an empty entity or item is refused.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder info) {
        boolean ok = true;
        for (Object[] row : rows) {
            if (row.length != 5) {
                continue;
            }
            if (isBlank(row[0]) || isBlank(row[1]) || isBlank(row[2]) || isBlank(row[3])) {
                ok = false;
                info.append("empty entity or permission item in row: ").append(java.util.Arrays.toString(row)).append('\n');
                continue;
            }
            List<Map<String, Object>> roles = DB.query("SELECT DISTINCT froleid FROM t_perm_roleperm WHERE fentitynum = ? AND fpermitemid = ?",
                    new Object[]{row[0], row[1]});
            for (Map<String, Object> role : roles) {
                Object[] grant = {role.get("froleid"), row[2], row[3]};
                if (DB.query("SELECT froleid FROM t_perm_roleperm WHERE froleid = ? AND fentitynum = ? AND fpermitemid = ?", grant).isEmpty()) {
                    DB.update(null, "INSERT INTO t_perm_roleperm (froleid, fentitynum, fpermitemid) VALUES (?, ?, ?)", grant);
                }
            }
        }
        return new PermResult(ok);
    }

    private static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }
}
