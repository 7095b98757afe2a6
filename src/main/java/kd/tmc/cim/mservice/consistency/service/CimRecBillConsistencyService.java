/*
 * Pushes receipt bills for business bills that have none, then submits, audits and receives them.
 */
package kd.tmc.cim.mservice.consistency.service;

import kd.bos.dataentity.OperateOption;
import kd.bos.kdtx.common.CommonParam;
import kd.tmc.cim.mservice.consistency.bean.CimConsistencyInfo;

/**
 * 下推并收款收款处理单
 */
public class CimRecBillConsistencyService extends AbstractCimConsistencyService {

    @Override
    public void doExecute(CommonParam param, Object lastReturn) {
        doRecive((CimConsistencyInfo) param.get("consistencyInfo"), OperateOption.create(), "pushrecbill");
    }

    @Override
    public String getTransBillEntity() {
        return "cas_recbill";
    }
}
