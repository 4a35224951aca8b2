/*
 * Supplies one shared slf4j logger named TSLocationManager, plus helpers that only build message
 * text: box-drawn headers and rows, and marked warning and error strings. Nothing is logged until
 * a caller passes that text to logger.
 */
package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TSLog {
    public static final Logger logger = LoggerFactory.getLogger("TSLocationManager");

    private static final String LINE = "══════════════════════════════";

    public static String header(String title) {
        return "\n╔" + LINE + "\n║ " + title + "\n╠" + LINE;
    }

    public static String boxRow(String text) {
        return "\n║ " + text;
    }

    public static String warn(String message) {
        return "⚠️  " + message;
    }

    public static String error(String message) {
        return "‼️  " + message;
    }
}
