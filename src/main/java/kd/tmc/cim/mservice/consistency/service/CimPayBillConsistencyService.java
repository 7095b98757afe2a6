/*
 * Pushes payment bills for business bills that have none, then submits, audits and pays them.
 */
package kd.tmc.cim.mservice.consistency.service;

import kd.bos.dataentity.OperateOption;
import kd.bos.kdtx.common.CommonParam;
import kd.tmc.cim.mservice.consistency.bean.CimConsistencyInfo;

/**
 * 下推并付款付款处理单
 */
public class CimPayBillConsistencyService extends AbstractCimConsistencyService {

    @Override
    public void doExecute(CommonParam param, Object lastReturn) {
        doPay((CimConsistencyInfo) param.get("consistencyInfo"), OperateOption.create(), "pushpaybill");
    }

    @Override
    public String getTransBillEntity() {
        return "cas_paybill";
    }
}
