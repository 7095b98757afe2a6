/*
 * Stand-in for the treasury base library: a bank write-off request and, once written off, the
 * generated bills.
 */
package kd.tmc.fbp.service.writeoff.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WriteOffParam implements Serializable {

    private String billType;
    private String batchId;
    private List<Long> transIds = new ArrayList<>();
    private List<BillParam> billList = new ArrayList<>();
    private String genType;
    private List<Long> genIds = new ArrayList<>();

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public List<Long> getTransIds() {
        return transIds;
    }

    public void setTransIds(List<Long> transIds) {
        this.transIds = transIds;
    }

    public List<BillParam> getBillList() {
        return billList;
    }

    public void setBillList(List<BillParam> billList) {
        this.billList = billList;
    }

    public String getGenType() {
        return genType;
    }

    public void setGenType(String genType) {
        this.genType = genType;
    }

    public List<Long> getGenIds() {
        return genIds;
    }

    public void setGenIds(List<Long> genIds) {
        this.genIds = genIds;
    }

    @Override
    public String toString() {
        return "WriteOffParam{billType=" + billType + ", batchId=" + batchId + ", transIds=" + transIds
                + ", billList=" + billList + ", genType=" + genType + ", genIds=" + genIds + "}";
    }
}
