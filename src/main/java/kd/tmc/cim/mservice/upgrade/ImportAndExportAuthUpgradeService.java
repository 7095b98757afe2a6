/*
 * Runs after the upgrade SQL step and passes a fixed list of permission-item mappings to
 * PermissionServiceHelper.appendPermItemAuthUpgrade. The list covers cim_agreement_deposit,
 * cim_finscheme and cim_deposit_sumrpt. The outcome is reported as an UpgradeResult at warning
 * level, with the service's process text as error info when the request is rejected. Exceptions
 * are logged and rethrown as a KDBizException.
 */
package kd.tmc.cim.mservice.upgrade;

import java.util.Arrays;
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
 * 自动升级服务类
 */
public class ImportAndExportAuthUpgradeService extends PermUpgradeService implements IUpgradeService {

	private static Log logger = LogFactory.getLog(ImportAndExportAuthUpgradeService.class);

	/**
	 * Rows use the five-element layout of source entity, source item, target entity, target item
	 * and an empty Long array, and each row is followed by an empty array. Per entity,
	 * "47156aff000000ac" and "4715a0df000000ac" both map to "4730fc9f000003ae", while
	 * "47150e89000000ac" maps to "4730fc9f000004ae".
	 */
	private static List<Object[]> param = Arrays.asList(
			new Object[]{"cim_agreement_deposit", "47156aff000000ac", "cim_agreement_deposit", "4730fc9f000003ae", new Long[]{}},new Object[]{},
			new Object[]{"cim_agreement_deposit", "4715a0df000000ac", "cim_agreement_deposit", "4730fc9f000003ae", new Long[]{}},new Object[]{},
			new Object[]{"cim_agreement_deposit", "47150e89000000ac", "cim_agreement_deposit", "4730fc9f000004ae", new Long[]{}},new Object[]{},
			new Object[]{"cim_finscheme", "47156aff000000ac", "cim_finscheme", "4730fc9f000003ae", new Long[]{}},new Object[]{},
			new Object[]{"cim_finscheme", "4715a0df000000ac", "cim_finscheme", "4730fc9f000003ae", new Long[]{}},new Object[]{},
			new Object[]{"cim_finscheme", "47150e89000000ac", "cim_finscheme", "4730fc9f000004ae", new Long[]{}},new Object[]{},
			new Object[]{"cim_deposit_sumrpt", "47150e89000000ac", "cim_deposit_sumrpt", "4730fc9f000004ae", new Long[]{}}, new Object[]{});

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
	    UpgradeResult result = new UpgradeResult();
        // The level is set before the try block, so it applies to every outcome.
        result.setEl("warning");
		try{
			result.setLog("Process Start");
			StringBuilder pProcessInfo = new StringBuilder();
			// pProcessInfo is filled by the permission service and read only when the result is
			// not ok.
			PermResult upgradeResult =  PermissionServiceHelper.appendPermItemAuthUpgrade(param,pProcessInfo);
			if(upgradeResult.isOk()){
				result.setSuccess(true);
			} else {
				result.setSuccess(false);
				result.setErrorInfo(pProcessInfo.toString());
			}
			result.setLog("Process End");
			return result;
			}catch (Exception e){
			result.setErrorInfo(e.getMessage());
			result.setSuccess(false);
		    String errorInfo = "Process Exception";
			logger.warn(errorInfo, e);
			// The exception, not the result, is what reaches the caller on this path.
			throw new KDBizException(errorInfo + printMyStatckTrace(e));
		}
	}



}
