/*
 * Maps a bill entity name to a single service instance built once in a static block and shared by
 * all callers. getService returns null for any entity name that is not registered.
 */
package kd.tmc.cim.mservice.writeoff;

import java.util.HashMap;
import java.util.Map;

public class WriteOffServiceFactory {

    private static final Map<String, WriteOffService> WRITE_OFF_MAP;


    static {
        WRITE_OFF_MAP = new HashMap<>();
        WRITE_OFF_MAP.put("cim_finsubscribe", new FinancialSubscriptionWriteOffService());
        WRITE_OFF_MAP.put("cim_redeem", new FinancialRedemptionWriteOffService());
        WRITE_OFF_MAP.put("cim_revenue", new FinancialRevenueWriteOffService());
    }


    public static WriteOffService getService(String entity) {
        return WRITE_OFF_MAP.get(entity);
    }

    /**
     * Throws so the class is never instantiated, even through reflection.
     */
    private WriteOffServiceFactory() {
        throw new IllegalStateException("Utility class");
    }

}
