/*
 * Test helper: seeds and reads the stand-in database, and clears it with the recorded calls.
 */
package kd.tmc.cim.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;

public final class TestDb {

    private TestDb() {
    }

    /**
     * Deletes all rows from each table in the PUBLIC schema, keeping the tables, then clears the
     * registered global sessions and the recorded dispatch calls, so each test starts with no rows
     * and no recorded calls.
     */
    public static void reset() {
        for (Map<String, Object> table : DB.query("SELECT table_name FROM information_schema.tables WHERE table_schema = 'PUBLIC'", new Object[0])) {
            sql("DELETE FROM " + table.get("table_name"));
        }
        ECGlobalSession.getRegistered().clear();
        DispatchServiceHelper.getInvoked().clear();
    }

    /**
     * Writes go through the TMC route and return the affected row count.
     */
    public static int sql(String sql, Object... params) {
        return DB.update(DBRouteConst.TMC, sql, params);
    }

    public static List<Map<String, Object>> rows(String sql, Object... params) {
        return DB.query(sql, params);
    }

    /**
     * Returns the first row, or null when no row matches, so callers that call get on the result
     * need the row to exist.
     */
    public static Map<String, Object> row(String sql, Object... params) {
        List<Map<String, Object>> rows = rows(sql, params);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
