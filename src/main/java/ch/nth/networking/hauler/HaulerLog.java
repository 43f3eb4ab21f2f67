/*
 * Sends Android log output under one tag, filtered by a static level shared by the whole process.
 * Verbose messages need level 4 or more, info and warning messages need 2 or more, and nothing is
 * logged below 2. Each helper calls String.format only after its level check passes, and the
 * overloads without a throwable pass null.
 */
package ch.nth.networking.hauler;

import java.net.UnknownHostException;

public class HaulerLog {

    public static final String TAG = "Hauler";

    public static final int LOG_LEVEL_SUPPRESS = 0;
    
    /**
     * log request, warnings and errors, at the very least.
     */
    public static final int LOG_LEVEL_BASIC = 2;
    
    /**
     * log everything, only for debugging!
     */
    public static final int LOG_LEVEL_FULL = 4;

    /**
     * Until setLogLevel is called this is 0, so all logging is suppressed. Levels between the
     * constants also work by comparison, e.g. 3 enables info and warnings but not verbose output.
     */
    private static int LOG_LEVEL;
    
    public static void setLogLevel(int logLevel) {
        HaulerLog.LOG_LEVEL = logLevel;
    }
    
    static boolean isLogBasic(){
        return LOG_LEVEL >= LOG_LEVEL_BASIC;
    }
    
    static boolean isLogFull(){
        return LOG_LEVEL >= LOG_LEVEL_FULL;
    }
    
    /**
     * A stack trace is attached only at full level and never for UnknownHostException. Otherwise
     * the message and the exception's message are logged as two separate warnings, both still
     * gated by the basic level.
     */
    static void exception(Throwable t, String format, Object...args){
        if(isLogFull() && !(t instanceof UnknownHostException)) {
            w(t, format, args);
        } else {
            w(format, args);
            w("    exception message: %s", t.getMessage());
        }
    }

    static void v(String format, Object... args) {
        v(null, format, args);
    }

    static void v(Throwable tr, String format, Object... args) {
        if(isLogFull()){
            if(tr != null) android.util.Log.v(TAG, String.format(format, args), tr);
            else android.util.Log.v(TAG, String.format(format, args));
        }
    }

    static void i(String format, Object... args) {
        i(null, format, args);
    }

    static void i(Throwable tr, String format, Object... args) {
        if(isLogBasic()){
            if(tr != null) android.util.Log.i(TAG, String.format(format, args), tr);
            else android.util.Log.i(TAG, String.format(format, args));
        }
    }

    static void w(String format, Object... args) {
        w(null, format, args);
    }

    static void w(Throwable tr, String format, Object... args) {
        if(isLogBasic()){
            if(tr != null) android.util.Log.w(TAG, String.format(format, args), tr);
            else android.util.Log.w(TAG, String.format(format, args));
        }
    }
}
