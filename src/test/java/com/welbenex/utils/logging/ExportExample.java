/*
 * Runs one log export end to end under Robolectric and prints what came of it. It writes a
 * three-line log into the activity's cache and starts the export. It then answers the document
 * picker with a document kept in a folder-backed provider and prints the saved text and the share
 * chooser's title. The callback only prints its report and sets the flag that the wait loop polls.
 */
package com.welbenex.utils.logging;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.DocumentsContract;

import documents.FolderDocumentsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The README's example: an app exports its log file and the user picks where it goes. */
@RunWith(RobolectricTestRunner.class)
public class ExportExample {
    @Test public void run() throws Exception {
        FolderDocumentsProvider storage = FolderDocumentsProvider.register("example.documents");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File log = new File(activity.getCacheDir(), "logcat.txt");
        Files.write(log.toPath(), "I/App: started\nW/App: low battery\nI/App: stopped\n"
                .getBytes(UTF_8));

        // A one-element array is used because the anonymous callback cannot assign a local
        // variable but can set an element of this one.
        boolean[] done = {false};
        LogcatDocumentExporter.export(activity, log.getPath(), "Share the log",
                new LogcatDocumentExporter.Callback() {
                    @Override public boolean isCancelled() {
                        return false;
                    }

                    @Override public void onComplete(boolean cancelled, String error) {
                        System.out.println("onComplete(cancelled=" + cancelled + ", error=" + error + ")");
                        done[0] = true;
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();

        // The user picks a document named saved-log.txt in the picker.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent picked = new Intent().setData(
                DocumentsContract.buildDocumentUri("example.documents", "saved-log.txt"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
        // Sleeps and idles the main looper until onComplete sets the flag. The loop has no round
        // limit, so the example hangs if the export never reports.
        while (!done[0]) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.print("Saved document:\n" + new String(
                Files.readAllBytes(storage.file("saved-log.txt").toPath()), UTF_8));
        // The picker was already taken off the started list, so the next started activity here is
        // the share chooser.
        System.out.println("Chooser title: " + shadowOf(activity).getNextStartedActivity()
                .getCharSequenceExtra(Intent.EXTRA_TITLE));
    }
}
