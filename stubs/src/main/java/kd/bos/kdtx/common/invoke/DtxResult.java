/*
 * Stand-in for the host platform's transaction framework: the branches of a finished transaction.
 */
package kd.bos.kdtx.common.invoke;

import java.util.List;

public class DtxResult {

    private final List<DtxBranch> branchList;

    public DtxResult(List<DtxBranch> branchList) {
        this.branchList = branchList;
    }

    public List<DtxBranch> getBranchList() {
        return branchList;
    }
}
