/*
 * Stand-in for the host platform's transaction framework: the response of a branch.
 */
package kd.bos.kdtx.common.invoke;

import java.util.HashMap;

public class DtxResponse extends HashMap<String, Object> {
}
