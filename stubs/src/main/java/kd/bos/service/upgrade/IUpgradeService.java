/*
 * Stand-in for the host platform's IUpgradeService: what its upgrade run calls after a SQL script.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
