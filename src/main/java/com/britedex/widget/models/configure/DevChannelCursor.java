/*
 * Saves DevChannel objects. put gathers the nullable id and two string fields and sends them in
 * one collect call. It then stores the returned id on the entity, gives the entity this cursor's
 * store, and applies its desc relation list.
 */
package com.britedex.widget.models.configure;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class DevChannelCursor extends Cursor<DevChannel> {
    private final static DevChannel_.DevChannelIdGetter ID_GETTER = DevChannel_.__ID_GETTER;

    private final static int __ID_nameId = DevChannel_.nameId.id;
    private final static int __ID_descId = DevChannel_.descId.id;


    public DevChannelCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DevChannel_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(DevChannel entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    @SuppressWarnings({"UnusedReturnValue", "ConstantConditions"})
    public final long put(DevChannel entity) {
        Long id = entity.getId();
        String nameId = entity.getNameId();
        // A property id of 0 tells collect to skip that slot, so a null nameId is left out rather
        // than written. descId below follows the same rule.
        int __id1 = nameId != null ? __ID_nameId : 0;
        String descId = entity.getDescId();
        int __id2 = descId != null ? __ID_descId : 0;

        // Only the first two string slots are used, and every other slot is passed with id 0. A
        // null id becomes 0, which asks the store to assign a new one.
        long __assignedId = collect313311(cursor, id != null ? id : 0, 3,
                __id1, nameId,
                __id2, descId,
                0, null,
                0, null,
                0, 0,
                0, 0,
                0, 0,
                0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0);
        entity.setId(__assignedId);

        // This runs after setId, so the entity carries both its id and the store before its
        // relation is processed.
        attachEntity(entity);
        // Applies the desc relation list, whose target class is DevChannelDesc.
        checkApplyToManyToDb(entity.getDesc(), DevChannelDesc.class);
        return __assignedId;
    }

    private void attachEntity(DevChannel entity) {
        // Gives the entity the store this cursor was created with.
        entity.__boxStore = boxStoreForEntities;
    }

    @SuppressWarnings("unused")
    @Internal
    static final class Factory implements CursorFactory<DevChannel> {
        @Override
        public Cursor<DevChannel> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new DevChannelCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
