/*
 * Tests the payment and receipt consistency services and the push callback against the test
 * database. Each test seeds source bills and cash bills with SQL, calls execute with a CommonParam
 * built by param, then checks the returned map, the cash bills' statuses and the recorded dispatch
 * calls. TestDb.reset before each test empties all tables, sessions and recorded calls, so no test
 * sees another's rows. The pushing tests run the same service twice: the first call pushes cash
 * bills for ids that have none, and the second call finds nothing to push.
 */
package kd.tmc.cim.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxBranch;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.cim.mservice.consistency.bean.CimConsistencyInfo;
import kd.tmc.cim.mservice.consistency.callback.PushCasBillDtxCallback;
import kd.tmc.cim.mservice.consistency.service.CimPayBillConsistencyService;
import kd.tmc.cim.mservice.consistency.service.CimRecBillConsistencyService;

class ConsistencyTest {

    @BeforeEach
    void setUp() {
        TestDb.reset();
    }

    /**
     * The info always carries businessType "scene"; currUserId is put only for a non-null user, so
     * passing null leaves the key absent.
     */
    private static CommonParam param(String entity, Object user, Long... ids) {
        CimConsistencyInfo info = new CimConsistencyInfo();
        info.setBusinessIds(Arrays.asList(ids));
        info.setBusinessType("scene");
        info.setCimEntityName(entity);
        CommonParam param = new CommonParam();
        param.put("consistencyInfo", info);
        if (user != null) {
            param.put("currUserId", user);
        }
        return param;
    }

    /**
     * Status of the first row whose fsourcebillid matches, which is only enough when at most one
     * cash bill points at the source.
     */
    private static String status(String table, long sourceId) {
        return (String) TestDb.row("SELECT fbillstatus FROM " + table + " WHERE fsourcebillid = ?", sourceId).get("fbillstatus");
    }

    @Test
    void receiptsArePushedThenReceived() {
        // Three audited ('C') redeem bills, each with the entry row the push reads.
        for (long id = 1; id <= 3; id++) {
            TestDb.sql("INSERT INTO t_cim_redeem (fid, fbillno, fbillstatus) VALUES (?, ?, 'C')", id, "RD-" + id);
            TestDb.sql("INSERT INTO t_cim_redeem_e (fid) VALUES (?)", id);
        }
        // Redeem 2 already has a receipt at status B, so only ids 1 and 3 lack one.
        TestDb.sql("INSERT INTO t_cas_recbill (fid, fbillno, fbillstatus, fsourcebilltype, fsourcebillid) VALUES (20, 'RB-2', 'B', 'cim_redeem', 2)");

        Map<String, Object> response = new CimRecBillConsistencyService().execute(param("cim_redeem", 1L, 1L, 2L, 3L), null);

        // The response echoes the ids in the order given as "[1,2,3]", plus the target entity, the
        // scenario and the current trace id.
        assertEquals("[1,2,3]", response.get("businessIdStr"));
        assertEquals("cas_recbill", response.get("transBillEntity"));
        assertEquals("scene", response.get("businessType"));
        assertEquals(RequestContext.get().getTraceId(), response.get("traceId"));
        // Ids 1 and 3 each get exactly one receipt, sourced from cim_redeem and taken through to
        // status D.
        for (long id : new long[]{1, 3}) {
            List<Map<String, Object>> bills = TestDb.rows("SELECT fbillstatus, fsourcebilltype FROM t_cas_recbill WHERE fsourcebillid = ?", id);
            assertEquals(1, bills.size());
            assertEquals("D", bills.get(0).get("fbillstatus"));
            assertEquals("cim_redeem", bills.get(0).get("fsourcebilltype"));
        }
        // The receipt that existed before is left at B by a call that pushed.
        assertEquals("B", status("t_cas_recbill", 2));

        // Every id has a receipt now: nothing is pushed, 2's receipt goes on from B to D.
        new CimRecBillConsistencyService().execute(param("cim_redeem", 1L, 1L, 2L, 3L), null);
        // Still three receipts: the second call pushed none.
        assertEquals(3, TestDb.rows("SELECT fid FROM t_cas_recbill").size());
        assertEquals("D", status("t_cas_recbill", 2));
    }

    @Test
    void paymentBillsArePushedThenPaidOnce() {
        for (long id = 1; id <= 3; id++) {
            TestDb.sql("INSERT INTO t_cim_finsubscribe (fid, fbillno, fbillstatus) VALUES (?, ?, 'C')", id, "FS-" + id);
            TestDb.sql("INSERT INTO t_cim_finsubscribe_e (fid) VALUES (?)", id);
        }
        // Payment bill 50 covers subscriptions 1 and 2 through its entry rows, since payment bills
        // link to the source on the entry's fe_sourcebillid, not on the header.
        TestDb.sql("INSERT INTO t_cas_paybill (fid, fbillno, fbillstatus) VALUES (50, 'PB-50', 'A')");
        TestDb.sql("INSERT INTO t_cas_paybill_entry (fentryid, fid, fe_sourcebillid) VALUES (51, 50, 1), (52, 50, 2)");

        Map<String, Object> response = new CimPayBillConsistencyService().execute(param("cim_finsubscribe", 1L, 1L, 2L, 3L), null);

        assertEquals("cas_paybill", response.get("transBillEntity"));
        // The join through the entries finds the bill pushed for subscription 3, the only one
        // without a payment bill.
        List<Map<String, Object>> pushed = TestDb.rows("SELECT p.fid, p.fbillstatus FROM t_cas_paybill p"
                + " JOIN t_cas_paybill_entry n ON n.fid = p.fid WHERE n.fe_sourcebillid = 3");
        assertEquals(1, pushed.size());
        assertEquals("D", pushed.get(0).get("fbillstatus"));
        // Only the newly pushed bill is processed on a call that pushes.
        assertEquals("A", TestDb.row("SELECT fbillstatus FROM t_cas_paybill WHERE fid = 50").get("fbillstatus"));

        // No push now: the bill with two entry rows is submitted, audited and paid once.
        new CimPayBillConsistencyService().execute(param("cim_finsubscribe", 1L, 1L, 2L, 3L), null);
        // Bill 50 reaches D, and two entry rows pointing at it do not cause a second payment bill:
        // the table holds only bill 50 and the one pushed for 3.
        assertEquals("D", TestDb.row("SELECT fbillstatus FROM t_cas_paybill WHERE fid = 50").get("fbillstatus"));
        assertEquals(2, TestDb.rows("SELECT fid FROM t_cas_paybill").size());
    }

    @Test
    void userIsSetOnlyWhenContextHasNone() throws Exception {
        // The context is per thread: a fresh thread starts without a user.
        FutureTask<long[]> task = new FutureTask<>(() -> {
            // One fresh thread runs three calls in turn: no user in the param leaves 0, the first
            // given user (42) is set, and a later user (7) is ignored because the context already
            // holds 42.
            long[] seen = new long[3];
            CimRecBillConsistencyService service = new CimRecBillConsistencyService();
            service.execute(param("cim_redeem", null, 9L), null);
            seen[0] = RequestContext.get().getCurrUserId();
            service.execute(param("cim_redeem", 42L, 9L), null);
            seen[1] = RequestContext.get().getCurrUserId();
            service.execute(param("cim_redeem", 7L, 9L), null);
            seen[2] = RequestContext.get().getCurrUserId();
            return seen;
        });
        // Running on its own thread keeps the user set here out of the test thread's context.
        new Thread(task).start();
        long[] seen = task.get();
        assertEquals(0L, seen[0]);
        assertEquals(42L, seen[1]);
        assertEquals(42L, seen[2]);
    }

    @Test
    void failureInDoExecuteIsRethrownUnchanged() {
        // An entity that the test database does not know makes doExecute throw; the same exception
        // class and message reach the caller, with no wrapping.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new CimRecBillConsistencyService().execute(param("cim_missing", 1L, 1L), null));
        assertEquals(IllegalArgumentException.class, e.getClass());
        assertEquals("unknown entity cim_missing", e.getMessage());
    }

    @Test
    void callbackHandsFirstResponseToMatchBill() {
        // Only the first branch's response carries data; the second branch holds an empty
        // response.
        DtxResponse first = new DtxResponse();
        first.put("transBillEntity", "cas_recbill");
        new PushCasBillDtxCallback().callback(new DtxResult(Arrays.asList(new DtxBranch(first), new DtxBranch(new DtxResponse()))));

        // Exactly one dispatch call is recorded: matchBill of detailMatchPayRecService in app ifm
        // of cloud tmc.
        assertEquals(1, DispatchServiceHelper.getInvoked().size());
        Object[] call = DispatchServiceHelper.getInvoked().get(0);
        assertEquals(Arrays.asList("tmc", "ifm", "detailMatchPayRecService", "matchBill"), Arrays.asList(call).subList(0, 4));
        // The fifth recorded slot holds the arguments, and its single argument is the first
        // branch's response object itself.
        Object[] args = (Object[]) call[4];
        assertEquals(1, args.length);
        assertSame(first, args[0]);
    }

    @Test
    void callbackWithoutBranchOrResponseCallsNothing() {
        // An empty branch list and a branch whose response is null both end without any dispatch
        // call.
        new PushCasBillDtxCallback().callback(new DtxResult(Collections.<DtxBranch>emptyList()));
        new PushCasBillDtxCallback().callback(new DtxResult(Collections.singletonList(new DtxBranch(null))));
        assertTrue(DispatchServiceHelper.getInvoked().isEmpty());
    }
}
