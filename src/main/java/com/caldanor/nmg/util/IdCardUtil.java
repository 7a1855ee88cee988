package com.caldanor.nmg.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Mainland 18-digit resident ID numbers: validity (birth date and ISO 7064 MOD 11-2 check digit),
 * birthday and gender.
 */
public class IdCardUtil {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] CHECK_DIGITS = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    /**
     * "1" for a valid number, otherwise the reason it is not.
     */
    public static String validate(String idCard) {
        if (idCard == null || !idCard.matches("\\d{17}[0-9Xx]")) {
            return "身份证号码长度或格式不正确";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        format.setLenient(false);
        try {
            Date birth = format.parse(idCard.substring(6, 14));
            if (birth.after(new Date()) || birth.before(format.parse("19000101"))) {
                return "身份证号码出生日期不正确";
            }
        } catch (ParseException e) {
            return "身份证号码出生日期不正确";
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * WEIGHTS[i];
        }
        if (Character.toUpperCase(idCard.charAt(17)) != CHECK_DIGITS[sum % 11]) {
            return "身份证号码校验位不正确";
        }
        return "1";
    }

    /**
     * yyyyMMdd from an 18-digit number (AddCustomActivity reads it without separators), or "" for
     * anything shorter.
     */
    public static String getBirthday(String idCard) {
        if (idCard == null || idCard.length() < 14) {
            return "";
        }
        return idCard.substring(6, 14);
    }

    /**
     * MALE or FEMALE from the 17th digit (odd for men), or "" for anything shorter.
     */
    public static String getGender(String idCard) {
        if (idCard == null || idCard.length() < 17 || !Character.isDigit(idCard.charAt(16))) {
            return "";
        }
        return (idCard.charAt(16) - '0') % 2 == 1 ? "MALE" : "FEMALE";
    }
}
