/*
 * Array equality via Arrays.equals: two nulls count as equal, one null does not.
 */
package com.lantalio.atom.train.common.utils;

import java.util.Arrays;

/**
 * 字符串工具
 */
public class StringUtil {

    /** 两个数组长度相同且逐项相等 */
    public static boolean isTwoStringArraySame(String[] a, String[] b) {
        return Arrays.equals(a, b);
    }
}
