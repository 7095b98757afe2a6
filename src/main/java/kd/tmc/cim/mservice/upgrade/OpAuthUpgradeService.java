/*
 * Supplies permission-item migration rows to AbstractAuthUpgradeService through the overridden
 * getAppIdEntNumMapObjList. Every row has five elements: source entity, source item, target
 * entity, target item and an empty Long array. The two-argument builder keeps the entity and fixes
 * the source item to "47150e89000000ac". The four-argument builder lets a source item move to
 * another entity or use a different source item. The permission constants are opaque ids and are
 * used as they stand.
 */
package kd.tmc.cim.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.service.common.AbstractAuthUpgradeService;

public class OpAuthUpgradeService extends AbstractAuthUpgradeService {

    // 权限点qxx0348
    private static final String PERM_TRACK_DOWN_QXX0348 = "0K6+MBJ9Z/Y2";
    // 权限点qxx0350
    private static final String PERM_TRACK_UP_QXX0350 = "0K6+MBJ9Z/Y3";
    /**
     * These constants are only ever placed in the target-item position. PERM_QXCIM0040 is shared
     * by cim_deposit and cim_noticedeposit, and PERM_QXCIM0044 by both online bills.
     */
    private static final String PERM_VOUCHER_CREATE = "/LRTO/JV2TYZ";
    private static final String PERM_QXCIM0040 = "5+=61UIUVP7D";
    private static final String PERM_QXCIM0044 = "5+=D0CGHN3/W";
    private static final String PERM_QXCIM0045 = "5+=EH05SZE9X";
    private static final String PERM_QXCIM0015 = "2HHLFXE1J=IK";
    private static final String PERM_QXCIM0041 = "5+=BL=JZJMHN";
    private static final String PERM_QXCIM0042 = "5+=BPWD03G5A";
    private static final String PERM_QXCIM0043 = "5+=BRLXUA3H8";
    private static final String PERM_QXCIM0046 = "5//C5C8OYVS7";
    private static final String PERM_QXX0326 = "0F5H0E/N0+8K";

    @Override
    protected List<Object[]> getAppIdEntNumMapObjList() {
        // The capacity of 5 is only a starting size; the list ends with 20 rows.
        List<Object[]> list = new ArrayList<>(5);
        // 认购单
        list.add(buildAuthObj("cim_finsubscribe", PERM_VOUCHER_CREATE));
        // 协定存款 上查、下查
        list.add(buildAuthObj("cim_agreement_deposit", PERM_TRACK_UP_QXX0350));
        list.add(buildAuthObj("cim_agreement_deposit", PERM_TRACK_DOWN_QXX0348));
        // 定期账户汇总表
        list.add(buildAuthObj("cim_deposit_sumrpt", "4730fc9e000000ac"));
        // 定期交易明细表
        list.add(buildAuthObj("cim_deposit_dtlrpt", "4730fc9e000000ac"));
        // 定期存款
        list.add(buildAuthObj("cim_deposit", PERM_QXCIM0040));
        // 通知存款
        list.add(buildAuthObj("cim_noticedeposit", PERM_QXCIM0040));
        list.add(buildAuthObj("cim_supermarket", PERM_QXCIM0045));
        // 存款申请的权限迁移到通知存款转活期预约
        list.add(buildAuthObj("cim_deposit_apply", "47150e89000000ac", "cim_noticetocur_booking", PERM_QXCIM0015));
        list.add(buildAuthObj("cim_deposit_apply", "47150e89000000ac", "cim_noticetocur_booking", PERM_QXCIM0041));
        list.add(buildAuthObj("cim_deposit_apply", "47150e89000000ac", "cim_noticetocur_booking", PERM_QXCIM0042));
        list.add(buildAuthObj("cim_deposit_apply", "47150e89000000ac", "cim_noticetocur_booking", PERM_QXCIM0043));
        // 通知存款的权限迁移到通知存款转活期预约
        list.add(buildAuthObj("cim_noticedeposit", "47150e89000000ac", "cim_noticetocur_booking", PERM_QXCIM0015));
        list.add(buildAuthObj("cim_noticedeposit", "47150e89000000ac", "cim_noticetocur_booking", PERM_QXCIM0041));
        list.add(buildAuthObj("cim_noticedeposit", "47150e89000000ac", "cim_noticetocur_booking", PERM_QXCIM0042));
        list.add(buildAuthObj("cim_noticedeposit", "47150e89000000ac", "cim_noticetocur_booking", PERM_QXCIM0043));
        // The online bills use "2HHLHM1UM/01" as the source item rather than the fixed one, so
        // they need the four-argument form even though the entity stays the same.
        list.add(buildAuthObj("cim_finsubscribe_online", "2HHLHM1UM/01", "cim_finsubscribe_online", PERM_QXCIM0044));
        list.add(buildAuthObj("cim_redeem_online", "2HHLHM1UM/01", "cim_redeem_online", PERM_QXCIM0044));
        // 存款申请
        list.add(buildAuthObj("cim_deposit_apply", PERM_QXCIM0046));
        // 收息单
        list.add(buildAuthObj("cim_intbill_revenue", PERM_QXX0326));
        // A new list is built on every call.
        return list;
    }

    /* 同一实体，旧权限固定为 47150e89000000ac */
    private Object[] buildAuthObj(String entity, String newPerm) {
        // The source entity and the target entity are the same.
        return new Object[]{entity, "47150e89000000ac", entity, newPerm, new Long[0]};
    }

    /**
     * oldentity and entity may differ, which lets a permission move to another entity.
     */
    private Object[] buildAuthObj(String oldentity, String oldPerm, String entity, String newPerm) {
        return new Object[]{oldentity, oldPerm, entity, newPerm, new Long[0]};
    }
}
