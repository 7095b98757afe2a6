/*
 * Runs the upgrade services against the test database. The permission upgrades copy role grants
 * from a source permission item to target items. The deposit-initialization repair creates missing
 * initialization release and revenue bills for audited deposits. The grant, items and count
 * helpers seed and read t_perm_roleperm and row counts, and deposit() seeds a header and entry row
 * for one deposit. The tests expect a second run to add nothing, a failed run to leave nothing it
 * saved, and a rejected mapping row to come back as error info.
 */
package kd.tmc.cim.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.mservice.upgrade.CimRptExportAuthUpgradeService;
import kd.tmc.cim.mservice.upgrade.DepositInitUpdateHandLastService;
import kd.tmc.cim.mservice.upgrade.ImportAndExportAuthUpgradeService;
import kd.tmc.cim.mservice.upgrade.OpAuthUpgradeService;

class UpgradeTest {

    /**
     * OLD is the permission item seeded as the source item in several mappings that the services
     * read.
     */
    private static final String OLD = "47150e89000000ac";
    /**
     * Every seeded deposit gets D0301 as its hand last revenue date; D0302 is the redeem date the
     * repair is expected to write on created releases and on the deposit.
     */
    private static final Date D0301 = Date.valueOf("2024-03-01");
    private static final Date D0302 = Date.valueOf("2024-03-02");

    @BeforeEach
    void setUp() {
        TestDb.reset();
    }

    /**
     * The version, number, app and script arguments are the same in every run and are not varied
     * by any test.
     */
    private static UpgradeResult run(IUpgradeService service) {
        return service.afterExecuteSqlWithResult("1.0", "1", "tmc", "x.sql");
    }

    private static void grant(long role, String entity, String item) {
        TestDb.sql("INSERT INTO t_perm_roleperm (froleid, fentitynum, fpermitemid) VALUES (?, ?, ?)", role, entity, item);
    }

    /**
     * Collects the items one role holds on one entity; being a set, it cannot show duplicates,
     * which is why the rerun check counts rows instead.
     */
    private static Set<Object> items(long role, String entity) {
        Set<Object> items = new HashSet<>();
        for (Map<String, Object> r : TestDb.rows("SELECT fpermitemid FROM t_perm_roleperm WHERE froleid = ? AND fentitynum = ?", role, entity)) {
            items.add(r.get("fpermitemid"));
        }
        return items;
    }

    /**
     * The caller supplies the text after FROM, a table with an optional join or WHERE, and the
     * count is read through Number so that any numeric type the driver returns works.
     */
    private static long count(String sql, Object... params) {
        return ((Number) TestDb.row("SELECT COUNT(*) AS n FROM " + sql, params).get("n")).longValue();
    }

    @Test
    @SuppressWarnings("unchecked")
    void opAuthGrantsTargetItemsOnce() throws Exception {
        // Role 1 holds OLD on cim_finsubscribe, role 2 holds OLD on cim_deposit_apply, and role 3
        // holds an unmapped item on cim_deposit_apply, so it should gain nothing.
        grant(1, "cim_finsubscribe", OLD);
        grant(2, "cim_deposit_apply", OLD);
        grant(3, "cim_deposit_apply", "other");
        // The private mapping list is read by reflection so the expected items come from the
        // service's own rows, each laid out as source entity, source item, target entity, target
        // item.
        Method m = OpAuthUpgradeService.class.getDeclaredMethod("getAppIdEntNumMapObjList");
        m.setAccessible(true);
        Set<Object> expected = new HashSet<>();
        for (Object[] row : (List<Object[]>) m.invoke(new OpAuthUpgradeService())) {
            if ("cim_deposit_apply".equals(row[0]) && OLD.equals(row[1]) && "cim_noticetocur_booking".equals(row[2])) {
                expected.add(row[3]);
            }
        }
        // The mapping from OLD on cim_deposit_apply to cim_noticetocur_booking lists four target
        // items.
        assertEquals(4, expected.size());

        UpgradeResult result = run(new OpAuthUpgradeService());
        assertTrue(result.isSuccess());
        // A successful run still reports the level "warning".
        assertEquals("warning", result.getEl());
        assertTrue(items(1, "cim_finsubscribe").contains("/LRTO/JV2TYZ"));
        // Role 2 gets exactly the four mapped items on the target entity, and role 3 gets none.
        assertEquals(expected, items(2, "cim_noticetocur_booking"));
        assertTrue(items(3, "cim_noticetocur_booking").isEmpty());

        // Running again leaves the row count unchanged, so grants already present are not inserted
        // twice.
        long total = count("t_perm_roleperm");
        assertTrue(run(new OpAuthUpgradeService()).isSuccess());
        assertEquals(total, count("t_perm_roleperm"));
    }

    @Test
    void importExportSkipsEmptyRowsAndGrants() {
        // Role 1 holds two items on cim_agreement_deposit, and role 2 holds OLD on cim_finscheme.
        grant(1, "cim_agreement_deposit", "47156aff000000ac");
        grant(1, "cim_agreement_deposit", "4715a0df000000ac");
        grant(2, "cim_finscheme", OLD);
        // the service's own list holds empty rows between its mappings: they are skipped, not refused
        UpgradeResult result = run(new ImportAndExportAuthUpgradeService());
        assertTrue(result.isSuccess());
        assertEquals("warning", result.getEl());
        // A clean run carries no error info at all.
        assertNull(result.getErrorInfo());
        // Role 1 ends with exactly one grant of the target item.
        assertEquals(1, count("t_perm_roleperm WHERE froleid = 1 AND fpermitemid = '4730fc9f000003ae'"));
        // Role 2 keeps OLD and gains only 4730fc9f000004ae on cim_finscheme.
        assertEquals(new HashSet<Object>(java.util.Arrays.asList(OLD, "4730fc9f000004ae")), items(2, "cim_finscheme"));
    }

    @Test
    void cimRptExportGrants() {
        // Role 1's OLD grant on the summary report is enough for it to gain 4730fc9f000004ae on
        // the same entity.
        grant(1, "cim_deposit_sumrpt", OLD);
        UpgradeResult result = run(new CimRptExportAuthUpgradeService());
        assertTrue(result.isSuccess());
        assertEquals("warning", result.getEl());
        assertTrue(items(1, "cim_deposit_sumrpt").contains("4730fc9f000004ae"));
    }

    @Test
    void rejectedRequestGivesProcessTextAsErrorInfo() throws Exception {
        // A mapping row with an empty source entity, in the five-slot layout that these two
        // services use.
        Object[] bad = {"", OLD, "cim_finscheme", "4730fc9f000004ae", new Long[0]};
        IUpgradeService[] services = {new ImportAndExportAuthUpgradeService(), new CimRptExportAuthUpgradeService()};
        for (IUpgradeService service : services) {
            // The static param list is swapped for the single bad row and restored in finally,
            // because the static value is shared with every later test.
            Field field = service.getClass().getDeclaredField("param");
            field.setAccessible(true);
            Object saved = field.get(null);
            field.set(null, Collections.singletonList(bad));
            try {
                UpgradeResult result = run(service);
                // The service does not throw: it reports failure with level "warning", and the
                // error info starts with the process text naming the bad row.
                assertFalse(result.isSuccess());
                assertEquals("warning", result.getEl());
                assertTrue(result.getErrorInfo().startsWith("empty entity or permission item in row"), result.getErrorInfo());
            } finally {
                field.set(null, saved);
            }
        }
    }

    /**
     * Overload that uses cim_deposit as the bill type.
     */
    private static void deposit(long id, String status, String bizStatus, String surplus, String handRevenueAmt,
                                String handRedeemAmt, Date handLastRedeemDate) {
        deposit(id, "cim_deposit", status, bizStatus, surplus, handRevenueAmt, handRedeemAmt, handLastRedeemDate);
    }

    private static void deposit(long id, String billType, String status, String bizStatus, String surplus, String handRevenueAmt,
                                String handRedeemAmt, Date handLastRedeemDate) {
        // Header row: org 7, amount 1000, the given status, business status and surplus, and bill
        // number "DP" plus the id.
        TestDb.sql("INSERT INTO t_cim_deposit (fid, fbillno, fbillstatus, forgid, fbizstatus, famount, fsurplusamount) "
                + "VALUES (?, ?, ?, 7, ?, 1000, ?)", id, "DP" + id, status, bizStatus, new BigDecimal(surplus));
        // Entry row: always an initialization deposit, with D0301 as the hand last revenue date
        // and the given hand amounts and hand last redeem date.
        TestDb.sql("INSERT INTO t_cim_deposit_e (fid, fbilltype, fisinit, fhandlastrevenuedate, fhandrevenueamt, fhandredeemamt, "
                + "fhandlastredeemdate) VALUES (?, ?, '1', ?, ?, ?, ?)", id, billType, D0301, new BigDecimal(handRevenueAmt),
                new BigDecimal(handRedeemAmt), handLastRedeemDate);
    }

    @Test
    void depositInitAddsReleaseAndRevenue() {
        // Deposit 1 has a hand redeem amount and no redeem date, so it should get a release only.
        // Deposits 2 and 3 have a hand revenue amount only, so they should get a revenue bill.
        deposit(1, "C", "subscribe_part", "1000", "0", "500", null);
        deposit(2, "C", "subscribe_part", "1000", "30", "0", null);
        deposit(3, "C", "subscribe_part", "1000", "40", "0", null);
        // Deposit 3 already has an initialization revenue bill, so it must not get another.
        TestDb.sql("INSERT INTO t_cim_dptrevenue (fid, fbillno, fbillstatus, fsourcebillid, fisinit) VALUES (90, 'R90', 'C', 3, '1')");

        assertTrue(run(new DepositInitUpdateHandLastService()).isSuccess());

        // Exactly one release, for deposit 1: audited, marked as initialization, redeemed on D0302
        // for the hand redeem amount 500, with surplus 1000, no last redeem date and a generated
        // bill number.
        List<Map<String, Object>> releases = TestDb.rows("SELECT * FROM t_cim_release");
        assertEquals(1, releases.size());
        Map<String, Object> release = releases.get(0);
        assertEquals("C", release.get("fbillstatus"));
        assertEquals("1", release.get("fisinit"));
        assertEquals(D0302, release.get("fredeemdate"));
        assertEquals(1L, release.get("fsourcebillid"));
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) release.get("fredeemamount")));
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) release.get("fsurplusamount")));
        assertNull(release.get("flastredeemdate"));
        assertNotNull(release.get("fbillno"));
        // The repair writes D0302 into both the deposit's hand last redeem date and its header
        // last redeem date.
        Map<String, Object> dep1 = TestDb.row("SELECT d.flastredeemdate, e.fhandlastredeemdate FROM t_cim_deposit d "
                + "JOIN t_cim_deposit_e e ON e.fid = d.fid WHERE d.fid = 1");
        assertEquals(D0302, dep1.get("fhandlastredeemdate"));
        assertEquals(D0302, dep1.get("flastredeemdate"));
        // The release is tied to its deposit by exactly one BOTP link from cim_deposit to
        // cim_release.
        assertEquals(1, count("t_botp_billlink WHERE fsourceentity = 'cim_deposit' AND fsourcebillid = 1 "
                + "AND ftargetentity = 'cim_release' AND ftargetbillid = ?", release.get("fid")));

        // Apart from bill 90, only deposit 2 gets a revenue bill: audited, marked as
        // initialization, with amount 30, and listed in deposit 2's revenue plan.
        List<Map<String, Object>> revenues = TestDb.rows("SELECT * FROM t_cim_dptrevenue WHERE fid <> 90");
        assertEquals(1, revenues.size());
        Map<String, Object> revenue = revenues.get(0);
        assertEquals(2L, revenue.get("fsourcebillid"));
        assertEquals("1", revenue.get("fisinit"));
        assertEquals("C", revenue.get("fbillstatus"));
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) revenue.get("factpreinstamt")));
        List<Map<String, Object>> plan = TestDb.rows("SELECT frevenueid FROM t_cim_deposit_revenueplan WHERE fid = 2");
        assertEquals(1, plan.size());
        assertEquals(revenue.get("fid"), plan.get(0).get("frevenueid"));
        // deposit 3 already had an initialization revenue bill
        assertEquals(0, count("t_cim_deposit_revenueplan WHERE fid = 3"));
    }

    @Test
    void depositInitRestoresSubscribeEndStatus() {
        String end = FinServiceStatusEnum.subscribe_end.getValue();
        // Deposit 4 is already subscribe_end with surplus 200 and needs a revenue bill only.
        deposit(4, "C", end, "200", "30", "0", null);
        // revenue only: the date UPDATE touches no row, which is accepted as there was no release candidate
        assertTrue(run(new DepositInitUpdateHandLastService()).isSuccess());
        // After the run, the business status and surplus are back at their seeded values, and one
        // audited revenue bill exists.
        Map<String, Object> dep = TestDb.row("SELECT fbizstatus, fsurplusamount FROM t_cim_deposit WHERE fid = 4");
        assertEquals(end, dep.get("fbizstatus"));
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) dep.get("fsurplusamount")));
        assertEquals(1, count("t_cim_dptrevenue WHERE fsourcebillid = 4 AND fbillstatus = 'C'"));
        assertEquals(0, count("t_cim_release"));
    }

    @Test
    void depositInitFailureRollsBackWhatItSaved() {
        String end = FinServiceStatusEnum.subscribe_end.getValue();
        // Deposit 10 needs a release, while deposit 11 has a null bill type.
        deposit(10, "C", end, "200", "0", "500", null);
        // its bill type is empty, so the revenue pass, which runs after the release pass, fails
        deposit(11, null, "C", "subscribe_part", "1000", "30", "0", null);
        // The run throws, and afterwards deposit 10 keeps its seeded status and surplus, and no
        // release or BOTP link remains from the release pass.
        assertThrows(RuntimeException.class, () -> run(new DepositInitUpdateHandLastService()));
        Map<String, Object> dep = TestDb.row("SELECT fbizstatus, fsurplusamount FROM t_cim_deposit WHERE fid = 10");
        assertEquals(end, dep.get("fbizstatus"));
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) dep.get("fsurplusamount")));
        assertEquals(0, count("t_cim_release") + count("t_botp_billlink"));
    }

    @Test
    void depositInitWithNoCandidatesChangesNothing() {
        // Deposit 5 is not audited ('A'), and deposit 6 already has a hand last redeem date and no
        // hand revenue, so neither qualifies.
        deposit(5, "A", "subscribe_part", "1000", "30", "500", null);
        deposit(6, "C", "subscribe_part", "1000", "0", "500", D0302);
        // Comparing the full joined rows as text before and after shows the repair changed no
        // column of either deposit.
        String dump = TestDb.rows("SELECT * FROM t_cim_deposit d JOIN t_cim_deposit_e e ON e.fid = d.fid ORDER BY d.fid").toString();
        assertTrue(run(new DepositInitUpdateHandLastService()).isSuccess());
        assertEquals(dump, TestDb.rows("SELECT * FROM t_cim_deposit d JOIN t_cim_deposit_e e ON e.fid = d.fid ORDER BY d.fid").toString());
        assertEquals(0, count("t_cim_release") + count("t_cim_dptrevenue") + count("t_botp_billlink"));
    }

    @Test
    void depositInitServesTheOtherDepositKinds() {
        String end = FinServiceStatusEnum.subscribe_end.getValue();
        // Deposit 7 needs only a release, deposit 8 only revenue 88, and deposit 9 both, from
        // subscribe_end with surplus 200.
        deposit(7, "cim_noticedeposit", "C", "subscribe_part", "1000", "0", "500", null);
        deposit(8, "ifm_deposit", "C", "subscribe_part", "1000", "88", "0", null);
        deposit(9, "ifm_notice_deposit", "C", end, "200", "30", "500", null);
        assertTrue(run(new DepositInitUpdateHandLastService()).isSuccess());
        // a second run finds every deposit repaired and adds nothing
        assertTrue(run(new DepositInitUpdateHandLastService()).isSuccess());

        // Deposit 7's release is linked from cim_noticedeposit to cim_noticerelease and carries
        // D0302, 500 and surplus 1000.
        assertEquals(1, count("t_cim_release r JOIN t_botp_billlink l ON l.ftargetbillid = r.fid WHERE r.fsourcebillid = 7 "
                + "AND r.fbillstatus = 'C' AND r.fredeemdate = ? AND r.fredeemamount = 500 AND r.fsurplusamount = 1000 "
                + "AND l.fsourceentity = 'cim_noticedeposit' AND l.ftargetentity = 'cim_noticerelease'", D0302));
        // Deposit 9's release is linked from ifm_notice_deposit to ifm_notice_release.
        assertEquals(1, count("t_cim_release r JOIN t_botp_billlink l ON l.ftargetbillid = r.fid WHERE r.fsourcebillid = 9 "
                + "AND l.fsourceentity = 'ifm_notice_deposit' AND l.ftargetentity = 'ifm_notice_release'"));
        // After two runs there are still only two releases and two links, so the second run added
        // nothing.
        assertEquals(2, count("t_cim_release"));
        assertEquals(2, count("t_botp_billlink"));
        assertEquals(1, count("t_cim_deposit WHERE fid = 7 AND flastredeemdate = ?", D0302));
        // Deposit 8's revenue bill keeps ifm_deposit as its source type, is audited, is marked as
        // initialization, has amount 88 and is listed in deposit 8's revenue plan.
        assertEquals(1, count("t_cim_dptrevenue v JOIN t_cim_deposit_revenueplan p ON p.frevenueid = v.fid AND p.fid = 8 "
                + "WHERE v.fsourcebilltype = 'ifm_deposit' AND v.fbillstatus = 'C' AND v.fisinit = '1' AND v.factpreinstamt = 88"));
        assertEquals(1, count("t_cim_dptrevenue v JOIN t_cim_deposit_revenueplan p ON p.frevenueid = v.fid AND p.fid = 9"));
        // Two revenue bills in total, one each for deposits 8 and 9.
        assertEquals(2, count("t_cim_dptrevenue"));
        // Deposit 9 ends with its seeded subscribe_end status and surplus 200.
        Map<String, Object> dep = TestDb.row("SELECT fbizstatus, fsurplusamount FROM t_cim_deposit WHERE fid = 9");
        assertEquals(end, dep.get("fbizstatus"));
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) dep.get("fsurplusamount")));
    }
}
