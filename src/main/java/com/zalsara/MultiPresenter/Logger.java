/*
 * Both logging methods have empty bodies, so calls discard their arguments.
 */
package com.zalsara.MultiPresenter;

public class Logger {

    public static void log(String message) {}

    public static void logFormat(String message, Object... args) {}
}
