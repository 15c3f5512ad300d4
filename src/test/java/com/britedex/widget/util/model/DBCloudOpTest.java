/*
 * Tests DBCloudOp against the Firestore collection that DBFab provides for Note. Sync calls are
 * submitted to a single worker thread and awaited with get. Async calls report through
 * IOperationAsync callbacks, which complete a CompletableFuture that the test waits on for up to
 * five seconds. The first test writes, overwrites, reads both ways and deletes documents. The
 * second expects a ManagerException from a sync read made on the test's own thread and from an
 * async set of a null item.
 */
package com.britedex.widget.util.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.britedex.widget.exception.ManagerException;
import com.britedex.widget.models.IOperationAsync;
import com.britedex.widget.models.provider.DBFab;
import com.google.firebase.firestore.CollectionReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DBCloudOpTest {

    static class Note {
        final String text;

        Note(String text) {
            this.text = text;
        }
    }

    /**
     * Sync calls run on this thread rather than the test thread, because a sync call on the test
     * thread fails, as the second test shows.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final DBCloudOp<Note, String> op = DBCloudOp.i();
    /**
     * Reader passed to every get: it appends the text of each document in the order getDocuments
     * gives them, so notes "c" and "b" read back as "cb" and an empty collection as "".
     */
    private final DBCloudOp.IDataOpGet<Note, String> texts = (param, snapshots) -> {
        StringBuilder all = new StringBuilder();
        snapshots.getDocuments().forEach(d -> all.append(d.toObject(Note.class).text));
        return all.toString();
    };

    @Test
    public void storesReadsAndDeletesDocuments() throws Exception {
        CollectionReference notes = DBFab.getCloud().getProviderFF(Note.class);
        worker.submit(() -> {
            op.syncSetShort(notes.document("1"), new Note("a"));
            op.syncSetShort(notes.document("2"), new Note("b"));
            // Writing document 1 again replaces its note, so the reads below see "c" and no longer
            // "a".
            op.syncSetShort(notes.document("1"), new Note("c"));
            return null;
        }).get();
        assertEquals("cb", worker.submit(() -> op.syncGetShort(notes, null, texts)).get());

        // Completed by success, or completed exceptionally by error so that get rethrows at once
        // instead of waiting out the timeout.
        CompletableFuture<String> got = new CompletableFuture<>();
        op.asyncGetShort(notes, null, texts, new IOperationAsync<String>() {
            @Override
            public void success(String item) {
                got.complete(item);
            }

            @Override
            public void error(Integer code, String message, String detail, ManagerException ex) {
                got.completeExceptionally(ex);
            }
        });
        assertEquals("cb", got.get(5, TimeUnit.SECONDS));

        worker.submit(() -> {
            // Called with a null second argument, this empties the collection, as the following
            // read returning "" shows.
            op.syncDelShort(notes, null);
            return null;
        }).get();
        assertEquals("", worker.submit(() -> op.syncGetShort(notes, null, texts)).get());
    }

    @Test
    public void failuresComeAsManagerException() throws Exception {
        CollectionReference notes = DBFab.getCloud().getProviderFF(Note.class);
        // Tasks.await refuses the main thread.
        assertThrows(ManagerException.class, () -> op.syncGetShort(notes, null, texts));

        // Completed with null on success, so that outcome fails the instanceof check instead of
        // leaving get to time out.
        CompletableFuture<ManagerException> failed = new CompletableFuture<>();
        // Setting a null item is expected to arrive through error, carrying the ManagerException.
        op.asyncSetShort(notes.document("1"), null, new IOperationAsync<Note>() {
            @Override
            public void success(Note item) {
                failed.complete(null);
            }

            @Override
            public void error(Integer code, String message, String detail, ManagerException ex) {
                failed.complete(ex);
            }
        });
        assertTrue(failed.get(5, TimeUnit.SECONDS) instanceof ManagerException);
    }
}
