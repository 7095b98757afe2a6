/*
 * What a consistency service is asked to settle: the business bills, their entity and the
 * business scenario.
 */
package kd.tmc.cim.mservice.consistency.bean;

import java.io.Serializable;
import java.util.List;

public class CimConsistencyInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 业务单据id
     */
    private List<Long> businessIds;
    /**
     * 业务场景
     */
    private String businessType;
    /**
     * 业务单据实体
     */
    private String cimEntityName;

    public List<Long> getBusinessIds() {
        return businessIds;
    }

    public void setBusinessIds(List<Long> businessIds) {
        this.businessIds = businessIds;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getCimEntityName() {
        return cimEntityName;
    }

    public void setCimEntityName(String cimEntityName) {
        this.cimEntityName = cimEntityName;
    }
}
