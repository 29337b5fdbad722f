// Stand-in for the maker's utility library (com.lantalio.tools, not on any registry):
// the called members only.
package com.lantalio.tools;

import java.util.Collection;

public class ArrayUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }
}
