/*
 * Runs after the upgrade SQL step and asks PermissionServiceHelper.appendPermItemAuthUpgrade to
 * append one permission-item authorization on the cim_deposit_sumrpt report, from one existing
 * item to a new item on the same entity. The outcome comes back as an UpgradeResult at warning
 * level. A rejected request carries the collected process text as its error info. Any exception is
 * logged and rethrown as a KDBizException.
 */
package kd.tmc.cim.mservice.upgrade;

import java.util.Collections;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 报表导出权限升级服务
 */
public class CimRptExportAuthUpgradeService extends PermUpgradeService implements IUpgradeService {

	private static Log logger = LogFactory.getLog(CimRptExportAuthUpgradeService.class);

	/**
	 * One row in the same five-element layout that OpAuthUpgradeService.buildAuthObj builds:
	 * source entity, source permission item, target entity, target permission item, and an empty
	 * Long array.
	 */
	private static List<Object[]> param = Collections.singletonList(
			new Object[]{"cim_deposit_sumrpt", "47150e89000000ac", "cim_deposit_sumrpt", "4730fc9f000004ae", new Long[]{}});

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
	    UpgradeResult result = new UpgradeResult();
        // The level is set before the try block, so it applies to the success path and the
        // rejected path alike.
        result.setEl("warning");
		try{
			result.setLog("process cim_rpt_export start");
			StringBuilder pProcessInfo = new StringBuilder();
			// pProcessInfo is filled by the permission service and is read only when the result is
			// not ok.
			PermResult upgradeResult =  PermissionServiceHelper.appendPermItemAuthUpgrade(param,pProcessInfo);
			if(upgradeResult.isOk()){
				result.setSuccess(true);
			} else {
				result.setSuccess(false);
				result.setErrorInfo(pProcessInfo.toString());
			}
			result.setLog("process cim_rpt_export end");
			return result;
			}catch (Exception e){
			result.setErrorInfo(e.getMessage());
			result.setSuccess(false);
		    String errorInfo = "process cim_rpt_export Exception";
			logger.warn(errorInfo, e);
			// On this path the result object is not returned, so the caller sees the failure only
			// as this exception, whose message joins the fixed text with the trace text.
			throw new KDBizException(errorInfo + printMyStatckTrace(e));
		}
	}



}
