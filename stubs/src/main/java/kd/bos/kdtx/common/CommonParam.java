/*
 * Stand-in for the host platform's transaction framework: the parameter of a consistency service.
 */
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
}
