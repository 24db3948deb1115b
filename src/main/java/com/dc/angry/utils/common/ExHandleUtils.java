package com.dc.angry.utils.common;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExHandleUtils {

    private ExHandleUtils() {
    }

    /**
     * Message and full stack, causes included (Log.getStackTraceString hides UnknownHostException chains).
     */
    public static String exMsg(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
