/*
 * Runs the cim write-off services end to end against TestDb. Each test seeds subscription,
 * redemption, revenue and bank transaction rows, and gets the service for a bill type from
 * WriteOffServiceFactory. It then drives verify, reserve (invokeCampOn), the write-off job, the
 * release job (InvokeCompOnWriteOffAsyncService) and the cancel job in that order. Results are
 * read back from the t_<entity>_e extension rows, the generated cas pay or receipt bills, and the
 * single link registered with ECGlobalSession. Amounts are compared by value, so a difference in
 * scale does not fail a check.
 */
package kd.tmc.cim.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.service.GenericServiceResult;
import kd.tmc.cim.mservice.writeoff.WriteOffService;
import kd.tmc.cim.mservice.writeoff.WriteOffServiceFactory;
import kd.tmc.cim.mservice.writeoff.async.InvokeCancelWriteOffAsyncService;
import kd.tmc.cim.mservice.writeoff.async.InvokeCompOnWriteOffAsyncService;
import kd.tmc.cim.mservice.writeoff.async.InvokerWriteOffAsyncService;
import kd.tmc.fbp.service.writeoff.bean.BillParam;
import kd.tmc.fbp.service.writeoff.bean.WriteOffParam;

class WriteOffTest {

    /**
     * These entity names double as table stems: ext reads t_<entity>_e.
     */
    private static final String SUB = "cim_finsubscribe";
    private static final String REDEEM = "cim_redeem";
    private static final String REVENUE = "cim_revenue";

    @BeforeEach
    void setUp() {
        TestDb.reset();
    }

    /**
     * amount fills both famount and fresiduewriteoffamount, so before a write-off the whole amount
     * is residue. totalAmount seeds ftotalamount, which the redemption and revenue write-offs
     * adjust. Settlement account 10 and currency 1 match the seeded transactions.
     */
    private static void subscription(long id, String amount, String totalAmount) {
        TestDb.sql("INSERT INTO t_cim_finsubscribe (fid, fbillno, fbillstatus, fcurrencyid, fsettleaccountid) VALUES (?, ?, 'C', 1, 10)", id, "SUB-" + id);
        TestDb.sql("INSERT INTO t_cim_finsubscribe_e (fid, famount, fresiduewriteoffamount, ftotalamount) VALUES (?, ?, ?, ?)", id, amount, amount, totalAmount);
    }

    /**
     * merged sets both fisrevenue and fcombineinst. frecamount starts equal to amount, and both
     * frealrevenue and finitrealrevenue start at initRevenue.
     */
    private static void redemption(long id, String way, boolean merged, String amount, String initRevenue) {
        TestDb.sql("INSERT INTO t_cim_redeem (fid, fbillno, fbillstatus, fcurrencyid, ffinbillnoid, frecaccountf7id, famount, fredeemway, fisrevenue, fcombineinst)"
                + " VALUES (?, ?, 'C', 1, 1, 10, ?, ?, ?, ?)", id, "RED-" + id, amount, way, merged ? "1" : "0", merged ? "1" : "0");
        TestDb.sql("INSERT INTO t_cim_redeem_e (fid, frecamount, frealrevenue, finitrealrevenue) VALUES (?, ?, ?, ?)", id, amount, initRevenue, initRevenue);
    }

    /**
     * famount, finitrealrevenue and fresiduewriteoffamount all start at initRevenue; redeemId ties
     * the revenue to a redemption, and 0 means none.
     */
    private static void revenue(long id, String sort, long redeemId, String initRevenue) {
        TestDb.sql("INSERT INTO t_cim_revenue (fid, fbillno, fbillstatus, fcurrencyid, ffinbillnoid, frecaccountf7id, frevenuesort) VALUES (?, ?, 'C', 1, 1, 10, ?)",
                id, "REV-" + id, sort);
        TestDb.sql("INSERT INTO t_cim_revenue_e (fid, famount, fredeemid, finitrealrevenue, fresiduewriteoffamount) VALUES (?, ?, ?, ?, ?)",
                id, initRevenue, redeemId, initRevenue, initRevenue);
    }

    /**
     * Debit and credit are both stored. A subscription accepts a debit-only transaction and
     * refuses a credit-only one, as verifyRefusesTheWrongShapeOfRequest shows.
     */
    private static void transaction(long id, String debit, String credit) {
        TestDb.sql("INSERT INTO t_bei_transdetail_cas (fid, fbillno, fdebitamount, fcreditamount, faccountbankid, fcurrencyid) VALUES (?, ?, ?, ?, 10, 1)",
                id, "TD-" + id, debit, credit);
    }

    /**
     * The bill list keeps the given order; writeOff reads back only the first bill.
     */
    private static WriteOffParam param(String type, String batch, List<Long> transIds, BillParam... bills) {
        WriteOffParam param = new WriteOffParam();
        param.setBillType(type);
        param.setBatchId(batch);
        param.setTransIds(transIds);
        param.setBillList(Arrays.asList(bills));
        return param;
    }

    /**
     * A single bill with batch BATCH-1 and transaction 7.
     */
    private static WriteOffParam param(String type, long billId, String amount) {
        return param(type, "BATCH-1", Collections.singletonList(7L), new BillParam(type, billId, new BigDecimal(amount)));
    }

    /** Verifies, reserves and writes off as the host does; returns the bill's row of the extension table. */
    private static Map<String, Object> writeOff(WriteOffParam param) {
        // Verify must succeed before the reserve, and the reserve before the write-off job; the
        // job runs with a null second argument.
        WriteOffService service = WriteOffServiceFactory.getService(param.getBillType());
        GenericServiceResult<?> verify = service.invokeVerify(param);
        assertTrue(verify.getSuccess(), verify.getMessage());
        assertTrue(service.invokeCampOn(param).getSuccess());
        new InvokerWriteOffAsyncService().execute(param, null);
        // The row is read after the job, so it shows the written-off state.
        return ext(param.getBillType(), param.getBillList().get(0).getBillId());
    }

    private static Map<String, Object> ext(String entity, long id) {
        return TestDb.row("SELECT * FROM t_" + entity + "_e WHERE fid = ?", id);
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale; the message shows both values.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "expected " + expected + " but was " + actual);
    }

    /**
     * Requires exactly one registration on the TransDetailBillLinkService coordinates and returns
     * its WriteOffParam.
     */
    private static WriteOffParam registeredParam() {
        List<Object[]> registered = ECGlobalSession.getRegistered();
        assertEquals(1, registered.size());
        assertEquals(Arrays.asList("tmc", "bei", "TransDetailBillLinkService"), Arrays.asList(registered.get(0)).subList(0, 3));
        return (WriteOffParam) registered.get(0)[3];
    }

    @Test
    void subscriptionIsWrittenOffWithOnePaymentBill() {
        subscription(1, "1000", "0");
        transaction(7, "1000", "0");
        // 1000.00 against the entry amount of 1000 passes verify, so scale is ignored there too.
        Map<String, Object> bill = writeOff(param(SUB, 1, "1000.00"));

        assertEquals("C", bill.get("fbankwriteoffstatus"));
        assertEquals("BATCH-1", bill.get("fbatchid"));
        assertAmount("1000", bill.get("ftotalwriteoffamount"));
        // The full 1000 moves from residue to total written off.
        assertAmount("0", bill.get("fresiduewriteoffamount"));
        // Exactly one pay bill is pushed, in status A, sourced from the subscription both on its
        // header and on its entry.
        List<Map<String, Object>> payBills = TestDb.rows("SELECT p.fid, p.fbillstatus, p.fsourcebilltype, n.fe_sourcebillid FROM t_cas_paybill p"
                + " JOIN t_cas_paybill_entry n ON n.fid = p.fid WHERE p.fsourcebillid = 1");
        assertEquals(1, payBills.size());
        assertEquals("A", payBills.get(0).get("fbillstatus"));
        assertEquals(SUB, payBills.get(0).get("fsourcebilltype"));
        assertEquals(1L, payBills.get(0).get("fe_sourcebillid"));
        WriteOffParam registered = registeredParam();
        assertEquals("cas_paybill", registered.getGenType());
        // The link names that pay bill as the only generated id.
        assertEquals(Collections.singletonList(payBills.get(0).get("fid")), registered.getGenIds());
    }

    @Test
    void anExistingCasBillIsReusedInsteadOfPushed() {
        // Receipt 55 already refers to revenue 3, so the write-off uses it instead of pushing a
        // new one.
        revenue(3, "other", 0, "100");
        transaction(7, "0", "100");
        TestDb.sql("INSERT INTO t_cas_recbill (fid, fbillno, fsourcebilltype, fsourcebillid) VALUES (55, 'REC-55', 'cim_revenue', 3)");
        writeOff(param(REVENUE, 3, "100"));

        // Still one receipt, and the link's generated ids hold only 55.
        assertEquals(1, TestDb.rows("SELECT fid FROM t_cas_recbill").size());
        assertEquals(Collections.singletonList(55L), registeredParam().getGenIds());
    }

    @Test
    void amountRedemptionWithMergedRevenueMovesRevenueAndTotalAndCancelRestoresThem() {
        // Subscription total is 100, the redemption is 10000 with real revenue 300, and
        // transaction 7 credits 10500. After the write-off, rec amount becomes 10500, real revenue
        // 10500 - 10000 = 500, revenue 3 becomes 500, and the subscription total becomes 100 +
        // (500 - 300) = 300.
        subscription(1, "10000", "100");
        redemption(2, "amount_redeem", true, "10000", "300");
        revenue(3, "other", 2, "300");
        transaction(7, "0", "10500");
        WriteOffParam param = param(REDEEM, 2, "10500");
        Map<String, Object> bill = writeOff(param);

        assertEquals("C", bill.get("fbankwriteoffstatus"));
        assertAmount("10500", bill.get("ftotalwriteoffamount"));
        assertAmount("10500", bill.get("frecamount"));
        assertAmount("500", bill.get("frealrevenue"));
        assertAmount("500", ext(REVENUE, 3).get("famount"));
        assertAmount("300", ext(SUB, 1).get("ftotalamount"));
        Map<String, Object> recBill = TestDb.row("SELECT fid, fsourcebilltype FROM t_cas_recbill WHERE fsourcebillid = 2");
        assertEquals(REDEEM, recBill.get("fsourcebilltype"));
        assertEquals("cas_recbill", registeredParam().getGenType());

        // The cancel restores the seeded values: residue and rec amount 10000 + 300 = 10300,
        // revenue 300, and subscription total 100. It also deletes the pushed receipt.
        new InvokeCancelWriteOffAsyncService().execute(param, null);
        bill = ext(REDEEM, 2);
        assertEquals("A", bill.get("fbankwriteoffstatus"));
        assertEquals(" ", bill.get("fbatchid"));
        assertAmount("10300", bill.get("fresiduewriteoffamount"));
        assertAmount("10300", bill.get("frecamount"));
        assertAmount("300", bill.get("frealrevenue"));
        assertAmount("300", ext(REVENUE, 3).get("famount"));
        assertAmount("100", ext(SUB, 1).get("ftotalamount"));
        assertTrue(TestDb.rows("SELECT fid FROM t_cas_recbill").isEmpty());
    }

    @Test
    void unmergedRedeemRevenueSetsTheRedemptionsRealRevenueAndCancelRestoresIt() {
        // Subscription total is 1000, the unmerged redemption has real revenue 50, and revenue 3
        // is 100 with transaction 7 crediting 120. After the write-off, revenue 3 becomes 120, the
        // redemption's real revenue becomes 120, and the subscription total becomes 1000 + (120 -
        // 100) = 1020.
        subscription(1, "10000", "1000");
        redemption(2, "copies_redeem", false, "10000", "50");
        revenue(3, "redeem_revenue", 2, "100");
        transaction(7, "0", "120");
        WriteOffParam param = param(REVENUE, 3, "120");
        Map<String, Object> bill = writeOff(param);

        assertEquals("C", bill.get("fbankwriteoffstatus"));
        assertAmount("120", bill.get("famount"));
        assertAmount("120", bill.get("ftotalwriteoffamount"));
        assertAmount("120", ext(REDEEM, 2).get("frealrevenue"));
        assertAmount("1020", ext(SUB, 1).get("ftotalamount"));
        assertEquals(1, TestDb.rows("SELECT fid FROM t_cas_recbill WHERE fsourcebillid = 3").size());

        // The cancel puts revenue and residue back to 100, the redemption's real revenue back to
        // its initial 50, and the subscription total back to 1000, and it deletes the receipt.
        new InvokeCancelWriteOffAsyncService().execute(param, null);
        bill = ext(REVENUE, 3);
        assertEquals("A", bill.get("fbankwriteoffstatus"));
        assertAmount("100", bill.get("famount"));
        assertAmount("100", bill.get("fresiduewriteoffamount"));
        assertAmount("50", ext(REDEEM, 2).get("frealrevenue"));
        assertAmount("1000", ext(SUB, 1).get("ftotalamount"));
        assertTrue(TestDb.rows("SELECT fid FROM t_cas_recbill").isEmpty());
    }

    @Test
    void releaseFreesOnlyTheRowsOfItsBatch() {
        // Both bills are reserved under different batches. The release job is then given both
        // bills under BATCH-1, and it frees only bill 1; bill 2 keeps reserve status B and
        // BATCH-2.
        subscription(1, "1000", "0");
        subscription(2, "1000", "0");
        WriteOffParam mine = param(SUB, "BATCH-1", Collections.singletonList(7L),
                new BillParam(SUB, 1L, new BigDecimal("1000")), new BillParam(SUB, 2L, new BigDecimal("1000")));
        WriteOffService service = WriteOffServiceFactory.getService(SUB);
        // The reserve needs no transactions, so the list is null and the amount is zero.
        assertTrue(service.invokeCampOn(param(SUB, "BATCH-1", null, new BillParam(SUB, 1L, BigDecimal.ZERO))).getSuccess());
        assertTrue(service.invokeCampOn(param(SUB, "BATCH-2", null, new BillParam(SUB, 2L, BigDecimal.ZERO))).getSuccess());

        new InvokeCompOnWriteOffAsyncService().execute(mine, null);
        assertEquals("A", ext(SUB, 1).get("fbankwriteoffstatus"));
        assertEquals(" ", ext(SUB, 1).get("fbatchid"));
        assertEquals("B", ext(SUB, 2).get("fbankwriteoffstatus"));
        assertEquals("BATCH-2", ext(SUB, 2).get("fbatchid"));
    }

    @Test
    void eachBatchJobIsRefusedWhileAnotherJobHoldsItsLock() throws Exception {
        subscription(1, "1000", "0");
        WriteOffParam param = param(SUB, 1, "1000");
        // The reserve leaves the bill in status B with BATCH-1; the jobs must not change it.
        assertTrue(WriteOffServiceFactory.getService(SUB).invokeCampOn(param).getSuccess());
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // Four threads let the lock holder and the three jobs run at the same time.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            // This task holds the lock of every job for BATCH-1, signals held, and keeps the locks
            // until done is counted down.
            pool.submit(() -> {
                List<DLock> locks = Stream.of("writeoff", "componwriteoff", "cancelwriteoff")
                        .map(job -> DLock.create("cim/" + job + "/BATCH-1")).collect(Collectors.toList());
                locks.forEach(lock -> lock.tryLock(0));
                held.countDown();
                done.await();
                locks.forEach(DLock::unlock);
                return null;
            });
            held.await();
            // each job waits out its lock's time limit, so the three wait together
            List<Future<?>> jobs = Stream.of(new InvokerWriteOffAsyncService(), new InvokeCompOnWriteOffAsyncService(),
                    new InvokeCancelWriteOffAsyncService()).map(job -> pool.submit(() -> job.execute(param, null))).collect(Collectors.toList());
            // Each job's KDBizException reaches the test wrapped in the ExecutionException from
            // Future.get.
            for (Future<?> job : jobs) {
                assertTrue(assertThrows(ExecutionException.class, job::get).getCause() instanceof KDBizException);
            }
        } finally {
            // Counting down in finally lets the holder release its locks even when an assertion
            // fails.
            done.countDown();
            pool.shutdown();
        }
        // No job changed the reservation or registered a link.
        assertEquals("B", ext(SUB, 1).get("fbankwriteoffstatus"));
        assertEquals("BATCH-1", ext(SUB, 1).get("fbatchid"));
        assertTrue(ECGlobalSession.getRegistered().isEmpty());
    }

    @Test
    void reserveIsRefusedForABillAnotherBatchHolds() {
        subscription(1, "1000", "0");
        WriteOffService service = WriteOffServiceFactory.getService(SUB);
        assertTrue(service.invokeCampOn(param(SUB, "BATCH-1", null, new BillParam(SUB, 1L, BigDecimal.ZERO))).getSuccess());

        // Bill 1 is already held by BATCH-1, so reserving it for BATCH-2 fails with the fixed
        // message and leaves the batch unchanged.
        GenericServiceResult<?> result = service.invokeCampOn(param(SUB, "BATCH-2", null, new BillParam(SUB, 1L, BigDecimal.ZERO)));
        assertFalse(result.getSuccess());
        assertEquals("理财申购单预占失败，请检查数据。", result.getMessage());
        assertEquals("BATCH-1", ext(SUB, 1).get("fbatchid"));
    }

    @Test
    void cancelIsRefusedWhileTheCasBillIsPastSavedThenRestoresAndDeletes() {
        subscription(1, "1000", "0");
        transaction(7, "1000", "0");
        WriteOffParam param = param(SUB, 1, "1000");
        writeOff(param);
        WriteOffService service = WriteOffServiceFactory.getService(SUB);
        Map<String, Object> payBill = TestDb.row("SELECT fid, fbillno FROM t_cas_paybill");
        // Moving the pay bill off status A makes the cancel verify fail, and the message includes
        // that bill's number.
        TestDb.sql("UPDATE t_cas_paybill SET fbillstatus = 'B'");

        GenericServiceResult<?> refused = service.invokeCancelVerify(param);
        assertFalse(refused.getSuccess());
        assertEquals("付款处理单“" + payBill.get("fbillno") + "”的单据状态应为“暂存”。", refused.getMessage());

        // Back in status A, the cancel verify passes, and the cancel resets the status, batch and
        // amounts and deletes the pay bill with its entries.
        TestDb.sql("UPDATE t_cas_paybill SET fbillstatus = 'A'");
        assertTrue(service.invokeCancelVerify(param).getSuccess());
        new InvokeCancelWriteOffAsyncService().execute(param, null);
        Map<String, Object> bill = ext(SUB, 1);
        assertEquals("A", bill.get("fbankwriteoffstatus"));
        assertEquals(" ", bill.get("fbatchid"));
        assertAmount("0", bill.get("ftotalwriteoffamount"));
        assertAmount("1000", bill.get("fresiduewriteoffamount"));
        assertTrue(TestDb.rows("SELECT fid FROM t_cas_paybill").isEmpty());
        assertTrue(TestDb.rows("SELECT fid FROM t_cas_paybill_entry").isEmpty());
    }

    @Test
    void verifyRefusesTheWrongShapeOfRequest() {
        subscription(1, "1000", "0");
        subscription(2, "1000", "0");
        // Transaction 7 is debit-only and transaction 8 is credit-only.
        transaction(7, "1000", "0");
        transaction(8, "0", "1000");
        WriteOffService subs = WriteOffServiceFactory.getService(SUB);
        BillParam one = new BillParam(SUB, 1L, new BigDecimal("1000"));

        // Each call breaks one rule: two transactions, two bills on one transaction, a missing
        // transaction 9, and a credit-only transaction for a subscription.
        assertEquals("理财申购单不支持多条交易流水核销。", subs.invokeVerify(param(SUB, "B", Arrays.asList(7L, 8L), one)).getMessage());
        assertEquals("多笔理财申购单不支持核销同一条交易流水。",
                subs.invokeVerify(param(SUB, "B", Collections.singletonList(7L), one, new BillParam(SUB, 2L, BigDecimal.ONE))).getMessage());
        GenericServiceResult<?> missing = subs.invokeVerify(param(SUB, "B", Collections.singletonList(9L), one));
        assertFalse(missing.getSuccess());
        assertEquals("交易流水不存在，请检查。", missing.getMessage());
        assertEquals("理财申购单只允许与付款流水核销。", subs.invokeVerify(param(SUB, "B", Collections.singletonList(8L), one)).getMessage());
        // Ids 2 and 3 are seeded only as subscriptions here; the direction of debit-only
        // transaction 7 still gives the receipt types their direction message.
        assertEquals("理财赎回单只允许与收款流水核销。", WriteOffServiceFactory.getService(REDEEM).invokeVerify(param(REDEEM, 2, "1")).getMessage());
        assertEquals("理财收益单只允许与收款流水核销。", WriteOffServiceFactory.getService(REVENUE).invokeVerify(param(REVENUE, 3, "1")).getMessage());
    }

    @Test
    void verifyReportsEveryMismatchTogetherOnePerLine() {
        // Transaction 7 has 900 on both sides, account 11 and currency 2, so it differs from every
        // seeded bill in account and currency and, against amounts of 1000, in amount.
        TestDb.sql("INSERT INTO t_bei_transdetail_cas (fid, fbillno, fdebitamount, fcreditamount, faccountbankid, fcurrencyid) VALUES (7, 'TD-7', 900, 900, 11, 2)");
        subscription(1, "1000", "0");
        redemption(2, "copies_redeem", false, "1000", "0");
        redemption(4, "amount_redeem", true, "1000", "0");
        revenue(3, "other", 0, "0");

        // The subscription's three mismatches come back together, one per line, in this order.
        String[] sub = WriteOffServiceFactory.getService(SUB).invokeVerify(param(SUB, 1, "900")).getMessage().split("\n");
        assertEquals(Arrays.asList("理财申购单“SUB-1”应满足条件：核销金额=理财金额。", "理财申购单“SUB-1”的“结算账户”与交易明细“TD-7”的“银行账户”不一致。",
                "理财申购单（编号：SUB-1）与交易明细（编号：TD-7）的币种不一致。"), Arrays.asList(sub));
        assertEquals(3, WriteOffServiceFactory.getService(REDEEM).invokeVerify(param(REDEEM, 2, "900")).getMessage().split("\n").length);
        String merged = WriteOffServiceFactory.getService(REDEEM).invokeVerify(param(REDEEM, 4, "900")).getMessage();
        // The merged amount redemption reports one line fewer than the unmerged one, so its amount
        // is not required to match.
        assertEquals(2, merged.split("\n").length, "a merged amount redemption may differ in amount: " + merged);
        assertEquals(2, WriteOffServiceFactory.getService(REVENUE).invokeVerify(param(REVENUE, 3, "900")).getMessage().split("\n").length);

        // Bill 99 does not exist, so verify fails with a message starting with bankwriteoff.
        GenericServiceResult<?> noBill = WriteOffServiceFactory.getService(SUB).invokeVerify(param(SUB, 99, "900"));
        assertFalse(noBill.getSuccess());
        assertTrue(noBill.getMessage().startsWith("bankwriteoff"), noBill.getMessage());
    }
}
