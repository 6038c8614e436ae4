/*
 * Reports an exception by printing its stack trace; report never changes errorCount.
 */
package app.util;

public final class ErrorLog {

    public static int errorCount = 0;


    public static final void report(Exception ex) {
        ex.printStackTrace();
    }


}
