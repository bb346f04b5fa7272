/*
 * Logs an uncaught throwable, resets the WorkManagerHolder instance and records the throwable
 * through CrashReporter. It then opens the activity that matches the SendLogActivity action,
 * passing the stack trace, and ends the process. The constructor keeps the Context in a static
 * field that the static methods use, so a CrashHandler must exist before reportException can open
 * that screen.
 */
package com.jaldarix.ludo.crash;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.jaldarix.ludo.league.WorkManagerHolder;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler{

    private static final String lineSeparator = System.getProperty("line.separator");
    private static Context context;

    public CrashHandler(Context context) {
        CrashHandler.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        exception.printStackTrace();
        Log.e("EXCE_HANDLER", String.valueOf(exception.getMessage()));
        System.out.println(exception);
        WorkManagerHolder.getInstance().reset();
        reportException(exception);
        // The reporting steps run first because nothing runs after the process is killed;
        // System.exit only matters if killProcess returns.
        Process.killProcess(Process.myPid());
        System.exit(10);
    }

    public static void startLogActivity(String logs) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.jaldarix.ludo.crash.SendLogActivity");
            intent.putExtra("logs", logs);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NEW_TASK is required when the stored Context is not an Activity; a null context
            // throws here, and the exception is only printed.
            context.startActivity(intent);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void reportException(Throwable exception) {
        CrashReporter.getInstance().recordException(exception);
        StringWriter sw = new StringWriter();
        exception.printStackTrace(new PrintWriter(sw));
        System.out.println("ExceptionHandler " + sw.toString());
        Log.e("ExceptionHandler", sw.toString());

        startLogActivity(sw.toString());
    }
}
