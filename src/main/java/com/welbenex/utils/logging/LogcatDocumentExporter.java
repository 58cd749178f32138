/*
 * Copies a log file, given by path, into a document that the user picks through the system
 * document picker, then offers the saved document in a share chooser. export runs on the UI thread
 * and adds a headless ExportFragment that holds the callback; the static activeExport field allows
 * only one export at a time. The fragment opens the picker in onCreate and copies on a background
 * thread after the picker returns. It posts the outcome back to the main thread, where
 * finishIfReady shares the document and removes the fragment. complete reports to the callback at
 * most once and frees the slot.
 */
package com.welbenex.utils.logging;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class LogcatDocumentExporter {
    private static final String FRAGMENT_TAG = "pepi.logcat.export";
    /**
     * Claimed on the UI thread when an export starts and released in complete or after a failed
     * start; while it is non-null, a second export is refused.
     */
    private static ExportFragment activeExport;

    /**
     * isCancelled is polled from both the UI thread and the copy thread; onComplete gets a null
     * error when nothing failed.
     */
    public interface Callback {
        boolean isCancelled();
        void onComplete(boolean cancelled, String error);
    }

    public static void export(Activity activity, String sourcePath, String title,
                              Callback callback) {
        activity.runOnUiThread(() -> {
            ExportFragment export = null;
            try {
                if (callback.isCancelled()) {
                    callback.onComplete(true, null);
                    return;
                }
                if (activity.isFinishing() || activity.isDestroyed()) {
                    throw new IllegalStateException("The Android activity is closing.");
                }
                // Either the static slot or a fragment already added under the tag counts as an
                // export in progress.
                if (activeExport != null || activity.getFragmentManager()
                        .findFragmentByTag(FRAGMENT_TAG) != null) {
                    throw new IllegalStateException("A log export is already open.");
                }
                export = new ExportFragment();
                Bundle args = new Bundle();
                args.putString("path", sourcePath);
                args.putString("title", title);
                export.setArguments(args);
                // The callback is set on the instance rather than in the arguments Bundle, so a
                // fragment that the system re-creates has none, and onCreate treats it as having
                // nothing to do.
                export.callback = callback;
                // The slot is claimed before commit because commit only schedules the transaction,
                // and a second call arriving before it runs must already see the claim.
                activeExport = export;
                activity.getFragmentManager().beginTransaction()
                        .add(export, FRAGMENT_TAG).commit();
            } catch (Exception exception) {
                // The slot is released only if this call claimed it, so a failed start never
                // clears another export's claim.
                if (export != null && activeExport == export) activeExport = null;
                callback.onComplete(false, exception.toString());
            }
        });
    }

    public static final class ExportFragment extends Fragment {
        private static final int CREATE_DOCUMENT = 7104;
        private final Handler main = new Handler(Looper.getMainLooper());
        private Callback callback;
        private String error;
        private Uri savedUri;
        /**
         * ready means an outcome is known, copying means the background thread is running, and
         * completed means the callback has already been told.
         */
        private boolean cancelled, copying, ready, completed;
        /**
         * Volatile because the copy thread reads it through throwIfCancelled.
         */
        private volatile boolean destroyed;

        @Override public void onCreate(Bundle state) {
            super.onCreate(state);
            setRetainInstance(true);
            // A fragment recreated without a callback has nothing to export.
            if (callback == null) {
                ready = true;
                return;
            }
            try {
                Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                create.addCategory(Intent.CATEGORY_OPENABLE);
                create.setType("text/plain");
                create.putExtra(Intent.EXTRA_TITLE, new File(getArguments().getString("path"))
                        .getName());
                create.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(create, CREATE_DOCUMENT);
            } catch (Exception exception) {
                error = exception.toString();
                ready = true;
            }
        }

        @Override public void onActivityResult(int request, int result, Intent data) {
            super.onActivityResult(request, result, data);
            // Ignores other requests, and repeated deliveries once a copy has started or an
            // outcome is already set.
            if (request != CREATE_DOCUMENT || callback == null || copying
                    || ready || completed) return;
            // Any result other than RESULT_OK, such as backing out of the picker, counts as a
            // cancel rather than an error.
            if (result != Activity.RESULT_OK) {
                cancelled = true;
                ready = true;
                finishIfReady();
                return;
            }
            Uri target = data == null ? null : data.getData();
            if (target == null) {
                error = "The document picker did not return a file URI.";
                ready = true;
                finishIfReady();
                return;
            }
            ContentResolver resolver = getActivity().getApplicationContext()
                    .getContentResolver();
            String source = getArguments().getString("path");
            // complete sets the callback field to null, so the thread keeps its own reference for
            // polling.
            Callback activeCallback = callback;
            copying = true;
            new Thread(() -> {
                String copyError = null;
                boolean copyCancelled = false;
                try {
                    throwIfCancelled(activeCallback);
                    try (FileInputStream input = new FileInputStream(source);
                         OutputStream output = resolver.openOutputStream(target, "wt")) {
                        if (output == null) {
                            throw new IOException(
                                    "Could not open the selected document for writing.");
                        }
                        // Cancellation is checked before each read and each write, so a cancel
                        // stops the copy within one 32 KB chunk.
                        byte[] buffer = new byte[32 * 1024];
                        int count;
                        while (true) {
                            throwIfCancelled(activeCallback);
                            if ((count = input.read(buffer)) == -1) break;
                            throwIfCancelled(activeCallback);
                            output.write(buffer, 0, count);
                        }
                    }
                    throwIfCancelled(activeCallback);
                } catch (OperationCanceledException exception) {
                    copyCancelled = true;
                } catch (Exception exception) {
                    copyError = exception.toString();
                }
                // Drop the partially written document on failure or cancellation.
                if (copyCancelled || copyError != null) {
                    try { DocumentsContract.deleteDocument(resolver, target); }
                    catch (Exception ignored) { }
                }
                String finalError = copyError;
                boolean finalCancelled = copyCancelled;
                // State fields are only changed on the main thread; if onDestroy ran during the
                // copy, this posted step is what finally calls complete.
                main.post(() -> {
                    copying = false;
                    // savedUri is set only after a full, uncancelled copy, so sharing never offers
                    // a partial document.
                    savedUri = finalError == null && !finalCancelled ? target : null;
                    error = finalError;
                    cancelled = finalCancelled;
                    ready = true;
                    finishIfReady();
                });
            }, "LogcatDocumentExport").start();
        }

        /**
         * Throws OperationCanceledException, which the copy thread catches separately so that it
         * is reported as a cancel, not an error.
         */
        private void throwIfCancelled(Callback activeCallback) {
            if (destroyed || activeCallback.isCancelled()) {
                throw new OperationCanceledException();
            }
        }

        @Override public void onResume() {
            super.onResume();
            finishIfReady();
        }

        private void finishIfReady() {
            // A live fragment waits until it is resumed, and onResume calls this again; a
            // destroyed fragment skips that wait so that a late copy result still reaches
            // complete.
            if (completed || !ready || (!destroyed && !isResumed())) return;
            try {
                if (callback != null) {
                    // Cancellation is checked once more at the last moment, so destruction or a
                    // late cancel prevents the chooser from opening.
                    cancelled |= destroyed || callback.isCancelled();
                    if (!cancelled && error == null && savedUri != null) {
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType("text/plain");
                        send.putExtra(Intent.EXTRA_STREAM, savedUri);
                        // The clip data repeats the stream URI so that the read-permission flag
                        // covers it for the receiving app.
                        send.setClipData(ClipData.newRawUri("Logcat snapshot", savedUri));
                        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(send, getArguments().getString("title")));
                    }
                }
            } catch (Exception exception) {
                // The document stays saved, but complete reports this as the error.
                error = "The log file was saved, but sharing failed: " + exception;
            } finally {
                try {
                    if (!destroyed && getFragmentManager() != null) {
                        // commitAllowingStateLoss lets the fragment be removed even after the
                        // activity has saved its state.
                        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                    }
                } finally {
                    // The nested finally runs complete even if removing the fragment throws.
                    complete();
                }
            }
        }

        private void complete() {
            // This guard makes onComplete fire at most once, whether onDestroy or finishIfReady
            // gets here first.
            if (completed) return;
            completed = true;
            Callback finalCallback = callback;
            callback = null;
            if (activeExport == this) activeExport = null;
            if (finalCallback != null) finalCallback.onComplete(cancelled, error);
        }

        @Override public void onDestroy() {
            destroyed = true;
            super.onDestroy();
            // While a copy is running, completion is left to the posted result; otherwise,
            // destruction before an outcome is reported as a cancel.
            if (!copying) {
                cancelled = true;
                complete();
            }
        }
    }
}
