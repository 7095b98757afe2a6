/*
 * The host's part of one write-off: seeds a subscription and a debit bank transaction, then
 * verifies, reserves and writes off the subscription, and prints the outcome.
 */
package kd.tmc.cim.mservice.example;

import java.math.BigDecimal;
import java.util.Collections;

import kd.bos.db.DB;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.service.GenericServiceResult;
import kd.tmc.cim.mservice.writeoff.WriteOffService;
import kd.tmc.cim.mservice.writeoff.WriteOffServiceFactory;
import kd.tmc.cim.mservice.writeoff.async.InvokerWriteOffAsyncService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.service.writeoff.bean.BillParam;
import kd.tmc.fbp.service.writeoff.bean.WriteOffParam;

public class WriteOffExample {

    /**
     * Inserts rows with fixed ids and never removes them; the in-memory database lasts only as
     * long as this JVM.
     */
    public static void main(String[] args) {
        // Subscription 1 carries currency 1 and settlement account 10, the same values the bank
        // transaction below carries as its currency and bank account.
        DB.update(DBRouteConst.TMC, "INSERT INTO t_cim_finsubscribe (fid, fbillno, fbillstatus, fcurrencyid, fsettleaccountid) VALUES (1, 'SUB-001', 'C', 1, 10)", new Object[0]);
        // The entry starts with amount 1000 and a residue of 1000, equal to the transaction's
        // debit amount and to the amount put on the bill parameter below.
        DB.update(DBRouteConst.TMC, "INSERT INTO t_cim_finsubscribe_e (fid, famount, fresiduewriteoffamount) VALUES (1, 1000, 1000)", new Object[0]);
        // Id 7 is the id passed as the only transaction id of the parameter.
        DB.update(DBRouteConst.TMC, "INSERT INTO t_bei_transdetail_cas (fid, fbillno, fdebitamount, faccountbankid, fcurrencyid) VALUES (7, 'TD-007', 1000, 10, 1)", new Object[0]);

        WriteOffParam param = new WriteOffParam();
        param.setBillType("cim_finsubscribe");
        // The batch id can be checked against fbatchid in the bill query at the end.
        param.setBatchId("BATCH-1");
        param.setTransIds(Collections.singletonList(7L));
        // Links bill 1 of the same bill type for 1000, the whole residue seeded above.
        param.setBillList(Collections.singletonList(new BillParam("cim_finsubscribe", 1L, new BigDecimal("1000"))));

        // The same bill type string picks the service.
        WriteOffService service = WriteOffServiceFactory.getService(param.getBillType());
        // Verify and reserve run in this order and their results are only printed, so reserve and
        // the write-off still run when verify reports failure.
        GenericServiceResult<?> verify = service.invokeVerify(param);
        System.out.println("verify:  " + verify.getSuccess() + " " + verify.getMessage());
        GenericServiceResult<?> reserve = service.invokeCampOn(param);
        System.out.println("reserve: " + reserve.getSuccess() + " " + reserve.getMessage());
        // Calls the write-off step's execute directly on this thread, after the reservation, with
        // null as the last return.
        new InvokerWriteOffAsyncService().execute(param, null);

        // Reads each subscription joined to its extension row, showing write-off status, batch id,
        // and total and residue amounts after the run.
        System.out.println("bill:    " + DB.query("SELECT m.fid, m.fbillno, e.fbankwriteoffstatus, e.fbatchid, e.ftotalwriteoffamount, e.fresiduewriteoffamount"
                + " FROM t_cim_finsubscribe m JOIN t_cim_finsubscribe_e e ON e.fid = m.fid", new Object[0]));
        // The left join keeps a pay bill that has no entry rows, with null entry columns.
        System.out.println("paybill: " + DB.query("SELECT p.fid, p.fbillno, p.fbillstatus, p.fsourcebilltype, p.fsourcebillid, n.fe_sourcebillid"
                + " FROM t_cas_paybill p LEFT JOIN t_cas_paybill_entry n ON n.fid = p.fid", new Object[0]));
        // Lists each service registration recorded during the run; the fifth element of each
        // array, the async flag, is not printed.
        for (Object[] registration : ECGlobalSession.getRegistered()) {
            System.out.println("registered: " + registration[0] + "/" + registration[1] + "/" + registration[2] + " " + registration[3]);
        }
    }
}
