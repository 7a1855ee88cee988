/*
 * Logging sink whose log method discards its argument, so nothing routed through it is output.
 */
package app.util;

public class SdkLog {

    public static void log(Object log) {
    }

}
