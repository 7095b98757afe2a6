/*
 * Defines the steps one bill type takes in bank-transaction write-off: verify, reserve, release a
 * reservation, write off, verify cancelling, and cancel. The verify and reserve steps return a
 * result that carries success, code and message.
 */
package kd.tmc.cim.mservice.writeoff;

import java.util.Map;

import kd.bos.service.GenericServiceResult;
import kd.tmc.fbp.service.writeoff.bean.WriteOffParam;

public interface WriteOffService {

    /**
     * 核销验证
     */
    GenericServiceResult<Map<String, Object>> invokeVerify(WriteOffParam param);

    /**
     * 核销预占
     */
    GenericServiceResult<Map<String, Object>> invokeCampOn(WriteOffParam param);

    /**
     * 取消预占
     */
    void invokeCancelCompOn(WriteOffParam param);

    /**
     * 核销更新
     */
    void invokeWriteOff(WriteOffParam param);

    /**
     * 取消核销验证
     */
    GenericServiceResult<Map<String, Object>> invokeCancelVerify(WriteOffParam param);

    /**
     * 取消核销更新
     */
    void invokeCancelWriteOff(WriteOffParam param);

}
