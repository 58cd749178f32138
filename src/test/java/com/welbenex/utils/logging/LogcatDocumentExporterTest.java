/*
 * Tests LogcatDocumentExporter under Robolectric against a folder-backed document provider. Each
 * test starts an export, answers the picker or leaves it open, then compares the callback's
 * reports and the activities started. Recorder logs every onComplete as "cancelled, error", so
 * each expected outcome is one list comparison that also catches a duplicate report. Cancellation
 * comes from the BooleanSupplier that Recorder reads, which ranges from always true to true once
 * the document file exists. Started activities are taken in order: the picker first, then the
 * share chooser.
 */
package com.welbenex.utils.logging;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import documents.FolderDocumentsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LogcatDocumentExporterTest {
    private static final String AUTHORITY = "test.documents";
    /**
     * The document id saved.txt resolves, through the provider, to the same file that setUp keeps
     * in document.
     */
    private static final Uri DOCUMENT = DocumentsContract.buildDocumentUri(AUTHORITY, "saved.txt");

    private ActivityController<Activity> controller;
    private Activity activity;
    private File source;
    private File document;

    /**
     * Each test gets a fresh provider, activity and one-line source log. document is the file
     * behind DOCUMENT, so a test can pre-fill it or check what the export left there.
     */
    @Before public void setUp() throws Exception {
        FolderDocumentsProvider storage = FolderDocumentsProvider.register(AUTHORITY);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        source = new File(activity.getCacheDir(), "logcat.txt");
        Files.write(source.toPath(), "I/App: started\n".getBytes(UTF_8));
        document = storage.file("saved.txt");
    }

    /** Records each onComplete as "cancelled, error"; isCancelled answers the given condition. */
    private static final class Recorder implements LogcatDocumentExporter.Callback {
        /**
         * A list rather than a flag, so a second onComplete shows up as a second entry and fails
         * the List.of comparisons.
         */
        final List<String> results = new ArrayList<>();
        final BooleanSupplier cancel;

        Recorder(BooleanSupplier cancel) {
            this.cancel = cancel;
        }

        @Override public boolean isCancelled() {
            return cancel.getAsBoolean();
        }

        @Override public void onComplete(boolean cancelled, String error) {
            results.add(cancelled + ", " + error);
        }
    }

    /**
     * Idles the main looper once after starting, so a picker launch or an early onComplete is
     * already visible when the helper returns.
     */
    private Recorder export(BooleanSupplier cancel) {
        Recorder callback = new Recorder(cancel);
        LogcatDocumentExporter.export(activity, source.getPath(), "Share the log", callback);
        shadowOf(getMainLooper()).idle();
        return callback;
    }

    /** Answers the open picker as the user would, then waits for the export to report. */
    private void pick(int result, Intent data, Recorder callback) throws InterruptedException {
        // Taken off the started list, so that only a chooser can follow it there.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker, result, data);
        // Polls for up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each
        // round. If nothing arrives, the loop just ends and the test's own assertions fail.
        for (int i = 0; callback.results.isEmpty() && i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test public void exportSavesTheWholeSourceOverThePickedDocumentAndOffersItForSharing()
            throws Exception {
        // 100,000 seeded random bytes are written over a 150,000-byte document. An exact match
        // afterwards shows that the whole source was copied and that the extra 50,000 bytes were
        // cut off rather than kept.
        byte[] log = new byte[100_000];
        new Random(7).nextBytes(log);
        Files.write(source.toPath(), log);
        Files.write(document.toPath(), new byte[150_000]);
        Recorder callback = export(() -> false);

        // peek leaves the picker on the started list so that pick can take it.
        Intent picker = shadowOf(activity).peekNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/plain", picker.getType());
        assertEquals("logcat.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        pick(Activity.RESULT_OK, new Intent().setData(DOCUMENT), callback);

        assertArrayEquals(log, Files.readAllBytes(document.toPath()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share the log", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(DOCUMENT, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // Idled once more so that a late second onComplete would be recorded, yet the list must
        // still hold the single success.
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("false, null"), callback.results);
    }

    // Cancelling

    @Test public void cancelBeforeExportReportsCancelledAndStartsNothing() {
        // isCancelled answers true from the start, so the report is already there after the first
        // idle and no picker is ever started.
        Recorder callback = export(() -> true);
        assertEquals(List.of("true, null"), callback.results);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void dismissedPickerReportsCancelled() throws Exception {
        Recorder callback = export(() -> false);
        pick(Activity.RESULT_CANCELED, null, callback);
        assertEquals(List.of("true, null"), callback.results);
    }

    @Test public void cancelDuringTheCopyDeletesTheDocumentAndOffersNoShare() throws Exception {
        // Turns true once the copy has opened the document.
        Recorder callback = export(document::exists);
        pick(Activity.RESULT_OK, new Intent().setData(DOCUMENT), callback);
        assertEquals(List.of("true, null"), callback.results);
        assertFalse(document.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void destroyingTheActivityWhileThePickerIsOpenReportsCancelled() {
        Recorder callback = export(() -> false);
        // The picker is never answered here; destroying the activity alone must produce the
        // cancelled report.
        controller.pause().stop().destroy();
        assertEquals(List.of("true, null"), callback.results);
    }

    // Refusals and errors

    @Test public void secondExportIsRefusedWhileTheFirstIsOpen() throws Exception {
        Recorder first = export(() -> false);
        Recorder second = export(() -> false);
        // The error text is the exception's toString, which is its class name followed by its
        // message.
        assertEquals(List.of("false, java.lang.IllegalStateException: A log export is already open."),
                second.results);
        // The refused call leaves the first export untouched: its picker is still next on the list
        // and it completes normally.
        pick(Activity.RESULT_OK, new Intent().setData(DOCUMENT), first);
        assertEquals(List.of("false, null"), first.results);
    }

    @Test public void finishingActivityIsRefused() {
        activity.finish();
        Recorder callback = export(() -> false);
        assertEquals(List.of("false, java.lang.IllegalStateException: The Android activity is closing."),
                callback.results);
    }

    @Test public void pickerAnswerWithoutUriIsAnError() throws Exception {
        Recorder callback = export(() -> false);
        pick(Activity.RESULT_OK, new Intent(), callback);
        // Here the error is a plain message, not an exception's toString as in the refusals.
        assertEquals(List.of("false, The document picker did not return a file URI."),
                callback.results);
    }

    @Test public void missingSourceIsReportedAndThePickedDocumentDeleted() throws Exception {
        assertTrue(source.delete());
        Files.write(document.toPath(), new byte[0]);  // the picker creates the document it returns
        Recorder callback = export(() -> false);
        pick(Activity.RESULT_OK, new Intent().setData(DOCUMENT), callback);
        assertEquals(1, callback.results.size());
        // Only the prefix is checked, since the text after the exception class is not fixed here.
        // The string doubles as the failure message.
        assertTrue(callback.results.get(0), callback.results.get(0)
                .startsWith("false, java.io.FileNotFoundException"));
        assertFalse(document.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
