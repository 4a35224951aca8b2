package com.dorbefen.tslocationmanager;

/**
 * The hook through which the library's files read their hidden strings. No decoder is written here:
 * each method returns its argument unchanged, so the hidden strings stay hidden (empty).
 */
public class Application {
    public static String decodeString(String value) {
        return value;
    }

    public static String decode(String value) {
        return decodeString(value);
    }

    public static String wxhuHyGAjh(String value) {
        return decodeString(value);
    }
}
