/*
 * Logging entry points that take a tag and text, with an optional Throwable; every body is empty,
 * so calls have no effect.
 */
package info.jalnerex.tumblean.helper;

/**
 * Обвертка над логом
 */
public class Logger {

    public static void info(String tag, String text) {
    }

    public static void info(String tag, String text, Throwable ex) {
    }

    public static void debug(String tag, String text) {
    }

    public static void debug(String tag, String text, Throwable ex) {
    }

    public static void verbose(String tag, String text) {
    }

    public static void warning(String tag, String text) {
    }
}
