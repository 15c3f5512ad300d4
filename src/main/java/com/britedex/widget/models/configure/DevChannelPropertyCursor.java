/*
 * Saves DevChannelProperty objects. put reads the nullable id, the string field and four nullable
 * boxed numbers, turns each null into property id 0, and passes everything to one collect call. It
 * then stores the returned id on the entity. This entity has no relations, so put neither attaches
 * the store nor applies relation lists.
 */
package com.britedex.widget.models.configure;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class DevChannelPropertyCursor extends Cursor<DevChannelProperty> {
    private final static DevChannelProperty_.DevChannelPropertyIdGetter ID_GETTER = DevChannelProperty_.__ID_GETTER;

    private final static int __ID_field = DevChannelProperty_.field.id;
    private final static int __ID_valI = DevChannelProperty_.valI.id;
    private final static int __ID_valL = DevChannelProperty_.valL.id;
    private final static int __ID_valF = DevChannelProperty_.valF.id;
    private final static int __ID_valD = DevChannelProperty_.valD.id;


    public DevChannelPropertyCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DevChannelProperty_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(DevChannelProperty entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    @SuppressWarnings({"UnusedReturnValue", "ConstantConditions"})
    public final long put(DevChannelProperty entity) {
        Long id = entity.getId();
        String field = entity.getField();
        // The local names don't follow field order: __id5 belongs to valI and __id4 to valL,
        // matching where each value goes in the collect call.
        int __id1 = field != null ? __ID_field : 0;

        Integer valI = entity.getValI();
        // Each numeric field is boxed and may be null. When it is, its id is 0 and the call passes
        // 0 instead of the value, which avoids unboxing null.
        int __id5 = valI != null ? __ID_valI : 0;
        Long valL = entity.getValL();
        int __id4 = valL != null ? __ID_valL : 0;
        Float valF = entity.getValF();
        int __id6 = valF != null ? __ID_valF : 0;
        Double valD = entity.getValD();
        int __id7 = valD != null ? __ID_valD : 0;

        // The used slots are one string, the long slot (valL), an int slot (valI), and the float
        // and double slots at the end; every other slot carries id 0. For example, valI = 7 and
        // valD = null passes __ID_valI with 7, and 0 with 0 for valD, so only valI of the two is
        // written.
        long __assignedId = collect313311(cursor, id != null ? id : 0, 3,
                __id1, field,
                0, null,
                0, null,
                0, null,
                __id4, __id4 != 0 ? valL : 0,
                __id5, __id5 != 0 ? valI : 0,
                0, 0,
                0, 0, 0,
                0, 0, 0, __id6,
                __id6 != 0 ? valF : 0, __id7, __id7 != 0 ? valD : 0);
        // A new entity with a null id gets its store-assigned id filled in here.
        entity.setId(__assignedId);

        return __assignedId;
    }

    @SuppressWarnings("unused")
    @Internal
    static final class Factory implements CursorFactory<DevChannelProperty> {
        @Override
        public Cursor<DevChannelProperty> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new DevChannelPropertyCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
