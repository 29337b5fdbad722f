/*
 * Emptiness checks for collections and maps that treat null the same as empty.
 */
package com.lantalio.atom.train.common.utils;

import java.util.Collection;
import java.util.Map;

public class ArrayUtil {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }
}
