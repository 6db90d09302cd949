package com.mividor.adsvc.common.util;

/**
 * 
 * Builds a short fault string from an exception: class name, message and first stack frame location.
 * 
 */
public class ExceptionUtil {

    public static String constructFaultString(Throwable ex) {

        StringBuffer sb = new StringBuffer(ex.getClass().getName());

        String msg = ex.getMessage();

        if (msg != null) {

            sb.append(": ").append(msg);
        }

        if (ex.getStackTrace().length > 0) {

            // Splitting on parentheses leaves the location last. For example, "a.B.m(B.java:12)"
            // gives "B.java:12".
            String[] parts = ex.getStackTrace()[0].toString().split("[()]");
            sb.append(" at ").append(parts[parts.length - 1]);
        }

        return sb.toString();
    }
}
