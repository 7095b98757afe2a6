/*
 * Stand-in for the host platform's code rules: a running bill number per entity.
 */
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> NUMBERS = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    /**
     * Ignores bill and orgId, unlike the host, which applies code rules.
     */
    public static String getNumber(String entity, DynamicObject bill, String orgId) {
        long next = NUMBERS.computeIfAbsent(entity, k -> new AtomicLong()).incrementAndGet();
        return entity.toUpperCase() + "-" + String.format("%06d", next);
    }
}
