/*
 * Stand-in for the host platform's transaction framework: a plain branch response.
 */
package kd.bos.kdtx.common.invoke;

public class CommonDtxResponse extends DtxResponse {
}
