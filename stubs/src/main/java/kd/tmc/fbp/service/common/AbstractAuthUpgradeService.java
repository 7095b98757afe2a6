/*
 * Stand-in for the treasury base library: a permission upgrade over the rows a subclass gives.
 */
package kd.tmc.fbp.service.common;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public abstract class AbstractAuthUpgradeService extends PermUpgradeService implements IUpgradeService {

    /**
     * Rows of {source entity, source item, target entity, target item, Long[]}.
     */
    protected abstract List<Object[]> getAppIdEntNumMapObjList();

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            StringBuilder info = new StringBuilder();
            PermResult permResult = PermissionServiceHelper.appendPermItemAuthUpgrade(getAppIdEntNumMapObjList(), info);
            result.setSuccess(permResult.isOk());
            if (!permResult.isOk()) {
                result.setErrorInfo(info.toString());
            }
            result.setLog("Process End");
            return result;
        } catch (Exception e) {
            throw new KDBizException("Process Exception" + printMyStatckTrace(e));
        }
    }
}
