/*
 * Offers one shared SLF4J logger and helpers that only build strings with a level tag in front,
 * for example ok("saved") returns "[OK] saved". The helpers do not log anything themselves.
 */
package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TSLog {
    public static Logger logger = LoggerFactory.getLogger(TSLog.class);

    public static String ok(String message) {
        return "[OK] " + message;
    }

    public static String info(String message) {
        return "[INFO] " + message;
    }

    public static String warn(String message) {
        return "[WARN] " + message;
    }

    public static String error(String message) {
        return "[ERROR] " + message;
    }
}
