/*
 * Runs a cancel-write-off job in the background. It takes a lock named by the param's batch id,
 * gets the service for the param's bill type, lets that service cancel the write-off, and releases
 * the lock in every case; a job that does not get the lock within the wait is refused.
 */
package kd.tmc.cim.mservice.writeoff.async;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cim.mservice.writeoff.WriteOffService;
import kd.tmc.cim.mservice.writeoff.WriteOffServiceFactory;
import kd.tmc.fbp.service.writeoff.AbstractBizWriteOffAsyncService;
import kd.tmc.fbp.service.writeoff.bean.WriteOffParam;

/**
 * 异步调用取消核销
 *
 */
public class InvokeCancelWriteOffAsyncService extends AbstractBizWriteOffAsyncService {
    private static final Log LOGGER = LogFactory.getLog(InvokeCancelWriteOffAsyncService.class);

    @Override
    public void doExecute(WriteOffParam writeOffParam, Object lastReturn) {
        LOGGER.info("InvokeCancelWriteOffAsyncService writeOffParam:{}",writeOffParam.toString());
        // The key is a cancel-specific prefix plus the batch id, so cancel jobs on one batch share
        // a lock, while the other jobs use other prefixes.
        DLock lock = DLock.create("cim/cancelwriteoff/"+writeOffParam.getBatchId());
        boolean locked = false;
        try {
            locked = lock.tryLock(30000L);
            if (!locked) {
                throw new KDBizException(ResManager.loadKDString("该批次正在处理中，请稍后再试。", "InvokeCancelWriteOffAsyncService_0", "tmc-cim-mservice"));
            }
            WriteOffService writeOffService = WriteOffServiceFactory.getService(writeOffParam.getBillType());
            writeOffService.invokeCancelWriteOff(writeOffParam);
        } catch (Exception e){
            LOGGER.error("InvokeCancelWriteOffAsyncService error",e);
            throw new KDBizException(e.getMessage());
        } finally {
            if (locked) {
                lock.unlock();
            }
        }
    }


}
