/*
 * Uses the fully qualified name, so same-named classes in different packages get distinct keys.
 */
package com.lantalio.atom.train.common.utils;

public class TagUtil {

    /** 以类名作为Intent extra等处的key */
    public static String getTag(Class<?> cls) {
        return cls.getName();
    }
}
