/*
 * Installs itself as the process-wide default uncaught-exception handler, writes a crash report to
 * a private file, then passes the exception on to the handler that was in place when the class was
 * initialized. setup must run first, since uncaughtException reads the context and package info it
 * stores. On a later launch bugreport finds the file, renames it, reads it and offers to send it
 * by mail, with the first line as subject and the rest as body.
 */
package com.evrodor.kifu.free;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;

/**
 * Writes uncaught exceptions to a file and offers to mail the report
 * the next time bugreport() is called.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {
    private static final String MAIL_TO = "mailto:bugreport@mail.example";
    private static final String BUG_FILE = "BUG";

    private static Context sContext;
    private static PackageInfo sPackageInfo;
    /**
     * One MemoryInfo is reused and filled in place by getMemoryInfo at crash time.
     */
    private static ActivityManager.MemoryInfo sMemoryInfo = new ActivityManager.MemoryInfo();
    /**
     * Captured at class initialization, before setup replaces the default, so it holds the
     * previous handler for uncaughtException to chain to.
     */
    private static final Thread.UncaughtExceptionHandler sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();


    /**
     * A package lookup failure is only printed; reports then carry the "[BUG][Unknown]" header.
     */
    static void setup(final Context context) {
        final Context appContext = context.getApplicationContext();

        try {
            sPackageInfo = appContext.getPackageManager().getPackageInfo(
                    appContext.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The application context is stored, so this static field keeps no Activity alive.
        sContext = appContext;
        Thread.setDefaultUncaughtExceptionHandler(new ErrorReporter());
    }

    // Activity Boot時のバグレポートを作成します。
    // bugreport( this ). 
    //
    public static void bugreport(final Activity activity) {
        final File bug = activity.getFileStreamPath(BUG_FILE);

        if (!bug.exists()) {
            return;
        }

        final File bugTxtInternal = activity.getFileStreamPath(BUG_FILE + ".txt");
        // When the rename succeeds, a later launch returns at the exists check unless a new crash
        // has written BUG again.
        bug.renameTo(bugTxtInternal);

        String firstLine = null;

        final StringBuilder body = new StringBuilder();

        // A read error is only printed; the dialog still appears with whatever lines were read,
        // and a null subject if none were.
        try (BufferedReader br = new BufferedReader(new FileReader(bugTxtInternal))) {
            for ( String line; (line = br.readLine()) != null; ) {
                // With the header written by uncaughtException, the subject is the "[BUG]" line
                // with package name and version.
                if (firstLine == null) {
                    firstLine = line;
                } else {
                    body.append(line).append("\n");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The first line of the report is used as the mail subject
        final String subject = firstLine;

        new AlertDialog.Builder(activity)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.bug_report)
                .setMessage(R.string.bug_report_message)
                .setPositiveButton(R.string.bug_report_positive_button, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_SENDTO with a mailto URI is handled only by mail apps.
                        activity.startActivity(new Intent(Intent.ACTION_SENDTO,
                                Uri.parse(MAIL_TO))
                                .putExtra(Intent.EXTRA_SUBJECT, subject)
                                .putExtra(Intent.EXTRA_TEXT, body.toString())
                                );
                    }

                })
                .setNegativeButton(R.string.bug_report_negative_button, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        // Never mind!
                    }
                })
                .show();
    }

    public void uncaughtException(final Thread t, final Throwable e) {
        e.printStackTrace();

        try {
            // MODE_PRIVATE replaces any older BUG file, so only the latest crash is kept.
            final PrintWriter writer = new PrintWriter(sContext.openFileOutput(BUG_FILE, Context.MODE_PRIVATE));

            if (sPackageInfo != null) {
                writer.printf("[BUG][%s] versionName:%s, versionCode:%d\n",
                        sPackageInfo.packageName, sPackageInfo.versionName, sPackageInfo.versionCode);
            } else {
                writer.printf("[BUG][Unknown]\n");
            }

            try {
                // Figures are whole KB by integer division; for example 3,500,000 bytes prints as
                // 3417KB.
                writer.printf("Runtime Memory: total: %dKB, free: %dKB, used: %dKB\n",
                        Runtime.getRuntime().totalMemory() / 1024,
                        Runtime.getRuntime().freeMemory() / 1024,
                        (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024);
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            // Each memory block has its own try, so a failure there still lets the device lines
            // and stack trace be written.
            try {
                ((ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE))
                        .getMemoryInfo(sMemoryInfo);
                writer.printf("availMem: %dKB, lowMemory: %b\n",
                        sMemoryInfo.availMem / 1024, sMemoryInfo.lowMemory);
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            writer.printf("DEVICE: %s\n", Build.DEVICE);
            writer.printf("MODEL: %s\n", Build.MODEL);
            writer.printf("VERSION.SDK: %s\n", Build.VERSION.SDK);
            writer.println("");

            // The stack trace goes last, after a blank line, so bugreport places it in the mail
            // body.
            e.printStackTrace(writer);
            writer.close();

        } catch (Exception e2) {
            e2.printStackTrace();
        }

        // Chaining to the saved handler lets the platform's usual crash handling run once the
        // report is written.
        sDefaultHandler.uncaughtException(t, e);
    }

}
