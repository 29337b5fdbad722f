/*
 * Validates a phone number, returning an empty string when it is valid and a user-facing reason
 * otherwise.
 */
package com.lantalio.atom.train.common.utils;

/**
 * 输入校验
 */
public class CheckUtil {

    /** 11位、1开头的手机号返回""，否则返回原因 */
    public static String checkPhoneNumber(String phone) {
        if (phone == null || phone.trim().length() == 0) {
            return "请填写手机号";
        }
        // Whole-string match on the trimmed value, so surrounding spaces are accepted.
        if (!phone.trim().matches("1\\d{10}")) {
            return "请填写正确的11位手机号";
        }
        return "";
    }
}
