/*
 * Stand-in for the maker's base library (cylibrary): logs an uncaught exception's stack trace,
 * then hands it on to the handler that was there before.
 */
package jp.co.obraria.android.lib.cylibrary.stacktrace;

import android.content.Context;
import android.util.Log;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

public class ExceptionHandler {
    public static void register(Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof Logger) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new Logger(previous));
    }

    private static class Logger implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler mPrevious;

        Logger(Thread.UncaughtExceptionHandler previous) {
            mPrevious = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            DLog.e("ExceptionHandler", Log.getStackTraceString(e));
            if (mPrevious != null) {
                mPrevious.uncaughtException(thread, e);
            }
        }
    }
}
