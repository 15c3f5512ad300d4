/*
 * Writes Stub objects through the store's native cursor. put passes the id and version to a single
 * collect call, then writes the returned id back into the object. The nested Factory is what Stub_
 * hands out to create this cursor for a transaction.
 */
package com.britedex.widget.models;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class StubCursor extends Cursor<Stub> {
    private final static Stub_.StubIdGetter ID_GETTER = Stub_.__ID_GETTER;

    /**
     * The property id of version is cached once from Stub_, so put doesn't look it up on each
     * call.
     */
    private final static int __ID_version = Stub_.version.id;


    public StubCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Stub_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Stub entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    @SuppressWarnings({"UnusedReturnValue", "ConstantConditions"})
    public final long put(Stub entity) {
        // A new Stub with id 0 lets the store assign one. version is always sent, because its
        // property id is passed without a null check and the primitive long cannot be null.
        long __assignedId = collect004000(cursor, entity.getId(), 3,
                __ID_version, entity.getVersion(),
                0, 0, 0, 0,
                0, 0);
        // After this line, the caller's object holds the id the store used.
        entity.setId(__assignedId);

        return __assignedId;
    }

    @SuppressWarnings("unused")
    @Internal
    static final class Factory implements CursorFactory<Stub> {
        @Override
        public Cursor<Stub> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new StubCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
