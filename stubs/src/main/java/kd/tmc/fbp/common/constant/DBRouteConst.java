/*
 * Stand-in for the treasury base library: the database routes.
 */
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public class DBRouteConst {

    public static final DBRoute TMC = DBRoute.of("tmc");

    private DBRouteConst() {
    }
}
