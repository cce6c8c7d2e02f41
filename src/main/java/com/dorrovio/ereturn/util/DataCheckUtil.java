package com.dorrovio.ereturn.util;

/**
 * 数据格式校验
 */
public class DataCheckUtil {

    /**
     * An 11-digit mainland mobile number: 1, then 3 to 9, then nine digits.
     */
    public static boolean isPhoneNumberValid(String phoneNumber) {
        return phoneNumber != null && phoneNumber.matches("1[3-9]\\d{9}");
    }

    public static boolean isNumeric(String str) {
        return str != null && str.matches("\\d+");
    }
}
