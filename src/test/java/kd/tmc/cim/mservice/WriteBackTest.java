/*
 * The payment and receipt write-backs, called through the stand-in base's writeBack entry as the
 * cashier application calls them.
 */
package kd.tmc.cim.mservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.tmc.cim.mservice.paybill.Finsub2PayBillWriteBackService;
import kd.tmc.cim.mservice.recwriteback.DptRevenueRecBillWriteBackService;
import kd.tmc.cim.mservice.recwriteback.RedeemRecBillWriteBackService;
import kd.tmc.cim.mservice.recwriteback.RevenueRecBillWriteBackService;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam.PayBillInfo;
import kd.tmc.fbp.service.recwriteback.AbstractRecBillWriteBackService;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam.RecBillInfo;
import kd.tmc.fbp.service.writeoff.bean.WriteOffParam;

/**
 * Each test seeds source bills with the row helpers below and drives a write-back operation by
 * name through pay or rec. It then checks the columns the service stored or cleared on the source
 * row, and the links registered with ECGlobalSession.
 */
class WriteBackTest {

    /**
     * The receipt services are shared by all tests and passed to rec and recCycle; the rows they
     * act on are reseeded in every test.
     */
    private static final AbstractRecBillWriteBackService REDEEM = new RedeemRecBillWriteBackService();
    private static final AbstractRecBillWriteBackService REVENUE = new RevenueRecBillWriteBackService();
    private static final AbstractRecBillWriteBackService DPT = new DptRevenueRecBillWriteBackService();

    @BeforeEach
    void setUp() {
        // Every test inserts rows with the same fixed ids, so the tables are emptied before each
        // one.
        TestDb.reset();
    }

    @Test
    void b1SubscriptionStoresAndClearsPayBillAndLinksWhenWrittenOff() {
        // Subscription 1 is audited (C), is not an initialization bill, is traded online and is
        // not written off (A), so every info sent for it must have onlinePay set.
        finsub(1, "C", "0", "online", "A");
        PayBillInfo info = payInfo(1, 1, "800");
        info.setOnlinePay(true);
        info.setMatchFlag("0");
        // Each pair is a storing operation and the operation that undoes it. After each store the
        // row holds pay bill id 900, lock amount 800 and push flag 1; after each undo it holds a
        // null id, lock amount 0 and flag 0, so the three cycles run on the same row.
        String[][] cycles = {{"save", "delete"}, {"submit", "chargeback"}, {"submit", "renote"}};
        for (String[] cycle : cycles) {
            pay(cycle[0], info);
            assertFinsub(1, 900L, "800", "1");
            pay(cycle[1], info);
            assertFinsub(1, null, "0", "0");
        }
        // Paying and committing a bill that is not written off register no link, which the next
        // assertion checks.
        pay("pay", info);
        pay("commitbe", info);
        assertTrue(ECGlobalSession.getRegistered().isEmpty(), "not written off: no link");

        // Subscription 2 is written off (C), so batch gives it B1, the batch id that assertLinked
        // expects in the registered parameter.
        finsub(2, "C", "0", null, "C");
        // Payment identification 7 has type 1, which the written-off path accepts; in
        // writtenOffBillsRefuseNonPassiveOrNonWriteOffCasBillsAndBankCommit a type 2
        // identification is refused.
        TestDb.sql("INSERT INTO t_cas_paymentidentify (fid, ftype) VALUES (7, '1')");
        PayBillInfo wo = payInfo(2, 1, "1000");
        wo.setPaymentidentify(7L);
        wo.setFromWriteOff(true);
        // With match flag 1 the save goes through but registers no link. Only the second save,
        // with the flag back at 0, stores pay bill 900 and registers exactly one link.
        wo.setMatchFlag("1");
        pay("save", wo);
        assertTrue(ECGlobalSession.getRegistered().isEmpty(), "match flag 1: no link");
        wo.setMatchFlag("0");
        pay("save", wo);
        assertFinsub(2, 900L, "1000", "1");
        assertLinked("cim_finsubscribe", "cas_paybill");
    }

    @Test
    void b2RedeemStoresAndClearsRecBillAndLinksWhenWrittenOff() {
        // recCycle expects bill 1 not written off and bill 2 written off under batch B1, so both
        // are seeded audited and non-initial.
        redeem(1, "C", "0", "A");
        redeem(2, "C", "0", "C");
        // amount redeem with combined interest: 1000 + 50 may be received
        recCycle(REDEEM, "t_cim_redeem", "cim_redeem", "1050");
    }

    @Test
    void b3RevenueStoresAndClearsRecBillAndLinksWhenWrittenOff() {
        revenue(1, "C", "0", "A");
        revenue(2, "C", "0", "C");
        // The revenue entry amount is 1000 and no interest is added, so the cycle is run with
        // exactly that ceiling.
        recCycle(REVENUE, "t_cim_revenue", "cim_revenue", "1000");
    }

    @Test
    void b4DepositRevenueStoresAndClearsRecBillNo() {
        // carried with the transfer, but a settlement-centre bill: allowed
        TestDb.sql("INSERT INTO t_cim_release (fid, faccepttransfer) VALUES (30, '1')");
        TestDb.sql("INSERT INTO t_bd_finorginfo (fid, fissettlecenter) VALUES (40, '1')");
        // Release 30 accepted the transfer, but finance org 40 has fissettlecenter 1, so the
        // receipt is not blocked.
        dpt(1, "C", "0", 30L, 40L);
        RecBillInfo info = recInfo(1, 1, "1000");
        // Save stores receipt number REC-900, delete clears it to null, and submit stores it again
        // on the same row.
        rec(DPT, "save", info);
        assertEquals("REC-900", recBillNo("t_cim_dptrevenue", 1));
        rec(DPT, "delete", info);
        assertNull(recBillNo("t_cim_dptrevenue", 1));
        rec(DPT, "submit", info);
        assertEquals("REC-900", recBillNo("t_cim_dptrevenue", 1));
        // No link is registered for deposit revenue, even after the receipt number is stored.
        assertTrue(ECGlobalSession.getRegistered().isEmpty());
    }

    @Test
    void verifierRefusesUnauditedAndInitializationBills() {
        // Statuses A and B are both refused with the same fragment as status C with fisinit 1 is
        // not; an audited bill with fisinit 1 gets the initialization fragment instead.
        finsub(1, "B", "0", null, "A");
        finsub(2, "C", "1", null, "A");
        redeem(3, "A", "0", "A");
        revenue(4, "C", "1", "A");
        dpt(5, "B", "0", null, null);
        // Each fragment starts after the opening quote, so it matches the bill number followed by
        // the closing quote and the reason.
        refused("SUB-1”未审核", () -> pay("save", payInfo(1, 1, "100")));
        refused("SUB-2”为初始化单据", () -> pay("submit", payInfo(2, 1, "100")));
        // The pay operation runs the same check as save and submit.
        refused("SUB-1”未审核", () -> pay("pay", payInfo(1, 1, "100")));
        refused("BILL-3”未审核", () -> rec(REDEEM, "save", recInfo(3, 1, "100")));
        refused("BILL-4”为初始化单据", () -> rec(REVENUE, "submit", recInfo(4, 1, "100")));
        refused("BILL-5”未审核", () -> rec(DPT, "save", recInfo(5, 1, "100")));
        // The refused calls stored neither a pay bill id nor a receipt number.
        assertNull(TestDb.row("SELECT fpaybillid FROM t_cim_finsubscribe WHERE fid = 1").get("fpaybillid"));
        assertNull(recBillNo("t_cim_redeem", 3));
    }

    @Test
    void depositRevenueCarriedWithTransferIsRefusedOutsideSettlementCentre() {
        TestDb.sql("INSERT INTO t_cim_release (fid, faccepttransfer) VALUES (30, '1')");
        TestDb.sql("INSERT INTO t_cim_release (fid, faccepttransfer) VALUES (31, '0')");
        TestDb.sql("INSERT INTO t_bd_finorginfo (fid, fissettlecenter) VALUES (40, '0')");
        dpt(1, "C", "0", 30L, 40L);
        dpt(2, "C", "0", 31L, 40L);
        refused("BILL-1”的收益已随赎回转账", () -> rec(DPT, "submit", recInfo(1, 1, "1000")));
        // The refused submit left the receipt number empty.
        assertNull(recBillNo("t_cim_dptrevenue", 1));
        // a release that did not accept the transfer does not block the receipt
        rec(DPT, "save", recInfo(2, 1, "1000"));
        assertEquals("REC-900", recBillNo("t_cim_dptrevenue", 2));
    }

    @Test
    void writtenOffBillsRefuseNonPassiveOrNonWriteOffCasBillsAndBankCommit() {
        // All three sources are written off (C) and carry batch B1.
        finsub(1, "C", "0", null, "C");
        redeem(2, "C", "0", "C");
        revenue(3, "C", "0", "C");
        TestDb.sql("INSERT INTO t_cas_paymentidentify (fid, ftype) VALUES (7, '1'), (8, '2')");
        PayBillInfo info = payInfo(1, 1, "1000");
        // With fromWriteOff set but no identification, save is refused.
        info.setFromWriteOff(true);
        refused("“保存”失败，理财申购单“SUB-1”", () -> pay("save", info));
        // Identification 8 has type 2, so pay is refused.
        info.setPaymentidentify(8L);
        refused("“付款”失败，理财申购单“SUB-1”", () -> pay("pay", info));
        // Identification 7 has type 1, but fromWriteOff is cleared, so submit is refused with the
        // message asking for the write-off flag.
        info.setPaymentidentify(7L);
        info.setFromWriteOff(false);
        refused("“提交”失败，理财申购单“SUB-1”为“已核销”状态，下推生成的付款处理单的应开启“核销生成标识”", () -> pay("submit", info));
        // With identification 7 and fromWriteOff both in place, commitbe is still refused for a
        // written-off subscription.
        info.setFromWriteOff(true);
        refused("提交银企失败，理财申购单“SUB-1”已核销", () -> pay("commitbe", info));
        // The receipt sources refuse a receipt whose info is not marked fromWriteOff.
        refused("理财赎回单“BILL-2”为“已核销”状态", () -> rec(REDEEM, "save", recInfo(2, 1, "1000")));
        refused("理财收益单“BILL-3”为“已核销”状态", () -> rec(REVENUE, "submit", recInfo(3, 1, "1000")));
        // None of the refused calls stored a pay bill id or registered a link.
        assertNull(TestDb.row("SELECT fpaybillid FROM t_cim_finsubscribe WHERE fid = 1").get("fpaybillid"));
        assertTrue(ECGlobalSession.getRegistered().isEmpty());
    }

    @Test
    void onlinePayTypeCurrencyAndAmountMustFitTheSource() {
        // Every source is seeded with currency 1 and amount 1000; the redemption also has 50 of
        // real revenue.
        finsub(1, "C", "0", "online", "A");
        redeem(2, "C", "0", "A");
        revenue(3, "C", "0", "A");
        dpt(4, "C", "0", null, null);
        // Subscription 1 trades online, so an info without onlinePay is refused.
        refused("traded online", () -> pay("save", payInfo(1, 1, "100")));
        // Currency 2 does not match the source currency 1.
        PayBillInfo otherCurrency = payInfo(1, 2, "100");
        otherCurrency.setOnlinePay(true);
        refused("currency", () -> pay("submit", otherCurrency));
        // 1000.01 is one cent over the entry amount of 1000.
        PayBillInfo tooMuch = payInfo(1, 1, "1000.01");
        tooMuch.setOnlinePay(true);
        refused("exceeds", () -> pay("pay", tooMuch));
        // The redemption's ceiling is 1000 + 50 = 1050, so 1050.01 exceeds it while 1050 is
        // accepted in b2.
        refused("exceeds", () -> rec(REDEEM, "save", recInfo(2, 1, "1050.01")));
        refused("currency", () -> rec(REVENUE, "submit", recInfo(3, 2, "100")));
        // Deposit revenue is measured against factpreinstamt 1000.
        refused("exceeds", () -> rec(DPT, "save", recInfo(4, 1, "1000.01")));
        assertNull(TestDb.row("SELECT fpaybillid FROM t_cim_finsubscribe WHERE fid = 1").get("fpaybillid"));
    }

    /** Ids 1 (not written off) and 2 (written off under B1) are seeded in the given table. */
    private static void recCycle(AbstractRecBillWriteBackService svc, String table, String entity, String amount) {
        // Runs two store-and-delete cycles on bill 1, then one written-off save on bill 2 that
        // must store REC-900, set push flag 1 and register one link for entity with cas_recbill.
        RecBillInfo info = recInfo(1, 1, amount);
        info.setMatchFlag("0");
        // Save and submit are both storing operations, and delete undoes either, so each cycle
        // must end with a null receipt number and flag 0.
        for (String[] cycle : new String[][]{{"save", "delete"}, {"submit", "delete"}}) {
            rec(svc, cycle[0], info);
            assertRec(table, 1, "REC-900", "1");
            rec(svc, cycle[1], info);
            assertRec(table, 1, null, "0");
        }
        // Bill 1 is not written off, so neither cycle registered a link.
        assertTrue(ECGlobalSession.getRegistered().isEmpty(), "not written off: no link");
        RecBillInfo wo = recInfo(2, 1, "1000");
        wo.setFromWriteOff(true);
        wo.setMatchFlag("0");
        // Bill 2 is written off, so one save both stores the receipt and registers the link
        // carrying batch B1.
        rec(svc, "save", wo);
        assertRec(table, 2, "REC-900", "1");
        assertLinked(entity, "cas_recbill");
    }

    /**
     * Writes the header row and its _e extension row. Currency is fixed at 1 and amount at 1000,
     * and batch derives the batch id from the write-off status.
     */
    private static void finsub(long id, String status, String init, String channel, String writeOff) {
        TestDb.sql("INSERT INTO t_cim_finsubscribe (fid, fbillno, fbillstatus, fcurrencyid, fisinit, ftradechannel) VALUES (?, ?, ?, 1, ?, ?)",
                id, "SUB-" + id, status, init, channel);
        TestDb.sql("INSERT INTO t_cim_finsubscribe_e (fid, famount, fbankwriteoffstatus, fbatchid) VALUES (?, 1000, ?, ?)",
                id, writeOff, batch(writeOff));
    }

    /**
     * The redemption is an amount redemption with combined interest 1 and real revenue 50, which
     * gives the 1050 ceiling used in b2 and the amount checks.
     */
    private static void redeem(long id, String status, String init, String writeOff) {
        TestDb.sql("INSERT INTO t_cim_redeem (fid, fbillno, fbillstatus, fcurrencyid, fisinit, famount, fredeemway, fcombineinst)"
                + " VALUES (?, ?, ?, 1, ?, 1000, 'amount_redeem', '1')", id, "BILL-" + id, status, init);
        TestDb.sql("INSERT INTO t_cim_redeem_e (fid, frealrevenue, fbankwriteoffstatus, fbatchid) VALUES (?, 50, ?, ?)",
                id, writeOff, batch(writeOff));
    }

    /**
     * Revenue carries its amount of 1000 on the extension row.
     */
    private static void revenue(long id, String status, String init, String writeOff) {
        TestDb.sql("INSERT INTO t_cim_revenue (fid, fbillno, fbillstatus, fcurrencyid, fisinit) VALUES (?, ?, ?, 1, ?)",
                id, "BILL-" + id, status, init);
        TestDb.sql("INSERT INTO t_cim_revenue_e (fid, famount, fbankwriteoffstatus, fbatchid) VALUES (?, 1000, ?, ?)",
                id, writeOff, batch(writeOff));
    }

    /**
     * Deposit revenue has no extension row and no write-off status. Both releaseId and finOrgId
     * may be null, as the tests that do not check transfers pass them.
     */
    private static void dpt(long id, String status, String init, Long releaseId, Long finOrgId) {
        TestDb.sql("INSERT INTO t_cim_dptrevenue (fid, fbillno, fbillstatus, fcurrencyid, fisinit, factpreinstamt, frevenuesort,"
                + " fsrcreleaseid, ffinorginfoid) VALUES (?, ?, ?, 1, ?, 1000, 'redeem_revenue', ?, ?)",
                id, "BILL-" + id, status, init, releaseId, finOrgId);
    }

    /**
     * A written-off row (C) gets batch B1; any other status gets a single space.
     */
    private static String batch(String writeOff) {
        return "C".equals(writeOff) ? "B1" : " ";
    }

    /**
     * The pay bill id is 900, the value assertFinsub and assertLinked expect.
     */
    private static PayBillInfo payInfo(long sourceId, long currencyId, String amount) {
        return new PayBillInfo(900L, sourceId, currencyId, new BigDecimal(amount));
    }

    /**
     * The receipt is id 900 with number REC-900, the value assertRec and recBillNo expect.
     */
    private static RecBillInfo recInfo(long sourceId, long currencyId, String amount) {
        return new RecBillInfo(900L, "REC-900", sourceId, currencyId, new BigDecimal(amount));
    }

    /**
     * A new service is built for each call, so no state carries over between operations.
     */
    private static void pay(String operate, PayBillInfo info) {
        new Finsub2PayBillWriteBackService().writeBack(new PayBillWriteBackParam(operate, info));
    }

    private static void rec(AbstractRecBillWriteBackService svc, String operate, RecBillInfo info) {
        svc.writeBack(new RecBillWriteBackParam(operate, info));
    }

    /**
     * Checks both the exception type and that the message contains the fragment; on failure the
     * whole message is shown.
     */
    private static void refused(String fragment, Executable call) {
        KDBizException e = assertThrows(KDBizException.class, call);
        assertTrue(e.getMessage().contains(fragment), e.getMessage());
    }

    private static void assertFinsub(long id, Long payBillId, String lockPayAmt, String pushed) {
        Map<String, Object> row = TestDb.row("SELECT fpaybillid, flockpayamt, fispushpay FROM t_cim_finsubscribe WHERE fid = ?", id);
        assertEquals(payBillId, row.get("fpaybillid"));
        // The amount is compared with compareTo, so 800 and 800.00 count as equal.
        assertEquals(0, new BigDecimal(lockPayAmt).compareTo((BigDecimal) row.get("flockpayamt")));
        assertEquals(pushed, row.get("fispushpay"));
    }

    private static void assertRec(String table, long id, String recBillNo, String pushed) {
        Map<String, Object> row = TestDb.row("SELECT frecbillno, fispushrec FROM " + table + " WHERE fid = ?", id);
        assertEquals(recBillNo, row.get("frecbillno"));
        assertEquals(pushed, row.get("fispushrec"));
    }

    private static String recBillNo(String table, long id) {
        return (String) TestDb.row("SELECT frecbillno FROM " + table + " WHERE fid = ?", id).get("frecbillno");
    }

    /**
     * Requires exactly one registration. Elements 0 to 2 name the service and element 4 must be
     * TRUE. Element 3 is the WriteOffParam, which must carry the bill type, the generated type,
     * batch B1 and the single generated id 900.
     */
    private static void assertLinked(String billType, String genType) {
        List<Object[]> registered = ECGlobalSession.getRegistered();
        assertEquals(1, registered.size());
        Object[] entry = registered.get(0);
        assertArrayEquals(new Object[]{"tmc", "bei", "TransDetailBillLinkService", Boolean.TRUE},
                new Object[]{entry[0], entry[1], entry[2], entry[4]});
        WriteOffParam param = (WriteOffParam) entry[3];
        assertEquals(Arrays.asList(billType, genType, "B1", Collections.singletonList(900L)),
                Arrays.asList(param.getBillType(), param.getGenType(), param.getBatchId(), param.getGenIds()));
    }
}
