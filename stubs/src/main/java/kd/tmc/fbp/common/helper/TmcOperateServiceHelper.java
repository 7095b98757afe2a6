/*
 * Stand-in for the treasury base library: running operations and reading their errors.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    private TmcOperateServiceHelper() {
    }

    public static OperationResult execOperate(String operateKey, String entity, Object[] ids, OperateOption option, boolean throwOnFail) {
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, entity, ids, option);
        if (throwOnFail && !result.isSuccess()) {
            throw new KDBizException(decodeErrorMsg(result));
        }
        return result;
    }

    public static String decodeErrorMsg(OperationResult result) {
        return String.join("\n", result.getErrors());
    }
}
