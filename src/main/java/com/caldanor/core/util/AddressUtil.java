package com.caldanor.core.util;

/**
 * Area codes.
 */
public class AddressUtil {

    /**
     * The city-level code of a six-digit district code (adCode): its first four digits then "00".
     */
    public static String toAddressCode(String adCode) {
        if (adCode == null || adCode.length() < 4) {
            return adCode;
        }
        return adCode.substring(0, 4) + "00";
    }
}
