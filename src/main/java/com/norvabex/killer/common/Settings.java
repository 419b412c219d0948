package com.norvabex.killer.common;

/**
 * Text-file settings: the line ending recorded by the last read (0 = "\n", 1 = "\r\n",
 * 2 = "\r") and the charset that writes use.
 */
public class Settings {

    public static int END_OF_LINE = 0;
    public static String ENCODING = "UTF-8";

    public static String getEndOfLine() {
        switch (END_OF_LINE) {
            case 1:
                return "\r\n";
            case 2:
                return "\r";
            default:
                return "\n";
        }
    }
}
