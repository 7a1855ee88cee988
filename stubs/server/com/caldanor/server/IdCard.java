package com.caldanor.server;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Set;

/** Checks of the 18-digit resident ID number (GB 11643): region prefix, birth date, ISO 7064 mod 11-2 check digit. */
public final class IdCard {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK = "10X98765432";
    /** Province-level codes (first two digits). */
    private static final Set<String> PROVINCES = Set.of(
            "11", "12", "13", "14", "15", "21", "22", "23", "31", "32", "33", "34", "35", "36", "37",
            "41", "42", "43", "44", "45", "46", "50", "51", "52", "53", "54", "61", "62", "63", "64", "65",
            "71", "81", "82", "83");

    private IdCard() {
    }

    /** Upper-cases a trailing x; returns "" for null. */
    public static String normalize(String id) {
        return id == null ? "" : id.trim().toUpperCase();
    }

    public static boolean isValid(String id) {
        String s = normalize(id);
        if (!s.matches("\\d{17}[0-9X]")) {
            return false;
        }
        if (!PROVINCES.contains(s.substring(0, 2))) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (s.charAt(i) - '0') * WEIGHTS[i];
        }
        if (CHECK.charAt(sum % 11) != s.charAt(17)) {
            return false;
        }
        LocalDate birth = birthDate(s);
        return birth != null && !birth.isBefore(LocalDate.of(1900, 1, 1)) && !birth.isAfter(LocalDate.now());
    }

    /** The birth date encoded in positions 7-14, or null when it is not a real date. */
    public static LocalDate birthDate(String id) {
        String s = normalize(id);
        if (s.length() < 14) {
            return null;
        }
        try {
            return LocalDate.of(Integer.parseInt(s.substring(6, 10)), Integer.parseInt(s.substring(10, 12)),
                    Integer.parseInt(s.substring(12, 14)));
        } catch (NumberFormatException | DateTimeException e) {
            return null;
        }
    }

    /** "MALE" or "FEMALE" from the 17th digit (odd = male). */
    public static String gender(String id) {
        String s = normalize(id);
        return s.length() >= 17 && (s.charAt(16) - '0') % 2 == 1 ? "MALE" : "FEMALE";
    }
}
