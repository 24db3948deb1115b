/*
 * Receives logs sorted by kind (crash, code, network, event, push), each as a format string with
 * its arguments; crash logs also name where the crash came from.
 */
package com.dc.angry.utils.log.api;

public interface ILogCapture {

    void logCrash(String crashTypeFrom, String format, Object... args);

    void logCode(String format, Object... args);

    void logNetwork(String format, Object... args);

    void logEvent(String format, Object... args);

    void logPush(String format, Object... args);
}
