/*
 * Stand-in for the host platform: a service the upgrade runner calls after an upgrade's SQL.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
