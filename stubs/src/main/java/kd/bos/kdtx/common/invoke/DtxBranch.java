/*
 * Stand-in for the host platform's transaction framework: one branch of a transaction.
 */
package kd.bos.kdtx.common.invoke;

public class DtxBranch {

    private final DtxResponse dtxResponse;

    public DtxBranch(DtxResponse dtxResponse) {
        this.dtxResponse = dtxResponse;
    }

    public DtxResponse getDtxResponse() {
        return dtxResponse;
    }
}
