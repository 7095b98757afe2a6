/*
 * Runs the CompOn cancel in the background. It follows the same steps as the plain cancel job but
 * uses its own lock prefix and calls the service's invokeCancelCompOn.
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
 * 异步调用取消核销（CompOn）
 *
 */
public class InvokeCompOnWriteOffAsyncService extends AbstractBizWriteOffAsyncService {
    private static final Log LOGGER = LogFactory.getLog(InvokeCompOnWriteOffAsyncService.class);

    @Override
    public void doExecute(WriteOffParam writeOffParam, Object lastReturn) {
        LOGGER.info("InvokeCompOnWriteOffAsyncService writeOffParam:{}",writeOffParam.toString());
        // The componwriteoff prefix keeps this lock apart from the cancel and write-off locks for
        // the same batch id.
        DLock lock = DLock.create("cim/componwriteoff/"+writeOffParam.getBatchId());
        boolean locked = false;
        try {
            // Waits for the lock, with 30000 as the limit, before the service is looked up.
            locked = lock.tryLock(30000L);
            if (!locked) {
                throw new KDBizException(ResManager.loadKDString("该批次正在处理中，请稍后再试。", "InvokeCompOnWriteOffAsyncService_0", "tmc-cim-mservice"));
            }
            WriteOffService writeOffService = WriteOffServiceFactory.getService(writeOffParam.getBillType());
            writeOffService.invokeCancelCompOn(writeOffParam);
        } catch (Exception e){
            LOGGER.error("InvokeCompOnWriteOffAsyncService error",e);
            throw new KDBizException(e.getMessage());
        } finally {
            // Runs on success and on failure alike, so a batch lock that was taken is released
            // either way.
            if (locked) {
                lock.unlock();
            }
        }
    }

}
