/*
 * Runs a write-off in the background. It locks on the batch id, gets a WriteOffService from
 * WriteOffServiceFactory by bill type, and passes the same param to invokeWriteOff.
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
 * 异步调用核销
 *
 */
public class InvokerWriteOffAsyncService extends AbstractBizWriteOffAsyncService {
    private static final Log LOGGER = LogFactory.getLog(InvokerWriteOffAsyncService.class);

    @Override
    public void doExecute(WriteOffParam writeOffParam, Object lastReturn) {
        LOGGER.info("InvokerWriteOffAsyncService writeOffParam:{}",writeOffParam.toString());
        // Uses the same batch id as the cancel jobs but a different prefix, so the lock keys
        // differ.
        DLock lock = DLock.create("cim/writeoff/"+writeOffParam.getBatchId());
        boolean locked = false;
        try {
            locked = lock.tryLock(30000L);
            if (!locked) {
                throw new KDBizException(ResManager.loadKDString("该批次正在处理中，请稍后再试。", "InvokerWriteOffAsyncService_0", "tmc-cim-mservice"));
            }
            // The bill type alone decides which service does the work.
            WriteOffService writeOffService = WriteOffServiceFactory.getService(writeOffParam.getBillType());
            writeOffService.invokeWriteOff(writeOffParam);
        } catch (Exception e){
            // Checked and runtime failures alike end as a KDBizException after they are logged.
            LOGGER.error("InvokerWriteOffAsyncService error",e);
            throw new KDBizException(e.getMessage());
        } finally {
            // Releases the batch lock, when it was taken, whatever the outcome.
            if (locked) {
                lock.unlock();
            }
        }
    }

}
