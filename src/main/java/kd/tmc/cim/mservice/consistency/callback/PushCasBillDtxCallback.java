/*
 * Reacts to the end of a distributed transaction by taking the response of its first branch and
 * passing it to the matchBill method of the ifm detailMatchPayRecService. It stops without calling
 * anything when there is no branch or when that branch has no response.
 */
package kd.tmc.cim.mservice.consistency.callback;

import java.io.Serializable;
import java.util.List;

import kd.bos.kdtx.common.invoke.DtxBranch;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 分支事务回调，取首个分支的返回结果调用明细匹配服务
 */
public class PushCasBillDtxCallback implements DTXCallback, Serializable {

    private static final Log logger = LogFactory.getLog(PushCasBillDtxCallback.class);

    public void callback(DtxResult dtxResult) {
        logger.info("PushCasBillDtxCallback callback start");
        List<DtxBranch> branchList = dtxResult.getBranchList();
        if (EmptyUtil.isEmpty(branchList)) {
            // 获取不到分支，直接返回
            logger.info("分支事务执行结果为空");
            return;
        }

        // Only the first branch is read; the results of any further branches are ignored.
        DtxBranch mainDtxBranch = branchList.get(0);
        DtxResponse dtxResponse = mainDtxBranch.getDtxResponse();
        if (dtxResponse == null) {
            logger.info("分支事务执行后返回的结果为空");
            return;
        }
        DispatchServiceHelper.invokeBizService("tmc", "ifm",
                "detailMatchPayRecService", "matchBill", new Object[]{dtxResponse});
    }
}
