/*
 * Stand-in for the treasury base library: the base of the write-off jobs run under eventual
 * consistency.
 */
package kd.tmc.fbp.service.writeoff;

import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.tmc.fbp.service.writeoff.bean.WriteOffParam;

public abstract class AbstractBizWriteOffAsyncService extends EventualConsistencyService {

    @Override
    public DtxResponse execute(Object param, Object lastReturn) {
        doExecute((WriteOffParam) param, lastReturn);
        return new CommonDtxResponse();
    }

    public abstract void doExecute(WriteOffParam writeOffParam, Object lastReturn);
}
