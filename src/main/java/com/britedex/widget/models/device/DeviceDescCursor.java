/*
 * Writes DeviceDesc entities into an ObjectBox store. The static fields copy property ids from
 * DeviceDesc_ once. getId delegates to DeviceDesc_'s id getter. put hands the entity's fields to
 * native code in two collect calls: the first is flagged as the start of the object and the second
 * as its completion. It then writes the assigned id back onto the entity. The nested Factory lets
 * DeviceDesc_ create cursors for a transaction.
 */
package com.britedex.widget.models.device;

import com.britedex.widget.models.converter.DeviceTypeConverter;
import com.britedex.widget.service.models.DeviceType;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * ObjectBox cursor for {@link DeviceDesc}.
 */
public final class DeviceDescCursor extends Cursor<DeviceDesc>{
    private final static DeviceDesc_.DeviceDescIdGetter ID_GETTER = DeviceDesc_.__ID_GETTER;

    private final static int __ID_userId = DeviceDesc_.userId.id;
    private final static int __ID_address = DeviceDesc_.address.id;

    private final static int __ID_sn = DeviceDesc_.sn.id;
    private final static int __ID_name = DeviceDesc_.name.id;

    private final static int __ID_dateSelect = DeviceDesc_.dateSelect.id;
    private final static int __ID_lastSelect = DeviceDesc_.lastSelect.id;
    private final static int __ID_type = DeviceDesc_.type.id;


    /**
     * Each cursor has its own converter, which turns the DeviceType value into the String column
     * declared by DeviceDesc_.type.
     */
    private final DeviceTypeConverter typeConverter = new DeviceTypeConverter();

    public DeviceDescCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DeviceDesc_.__INSTANCE, boxStore);
    }


    @Override
    public final long getId(DeviceDesc entity) {
        return ID_GETTER.getId(entity);
    }


    @Override
    public final long put(DeviceDesc entity) {
        String userId = entity.getUserId();
        // A null field passes 0 instead of its property id, which leaves that slot unused so
        // nothing is written for it; the same pattern repeats for each nullable field below.
        int __id0 = userId != null ? __ID_userId : 0;

        String address = entity.getAddress();
        int __id1 = address != null ? __ID_address : 0;

        String sn = entity.getSn();
        int __id2 = sn != null ? __ID_sn : 0;

        DeviceType type = entity.getType();
        int __id3 = type != null ? __ID_type : 0;
        // The converter runs only for a non-null type, so it is never handed null.
        String type_ = __id3 != 0 ? typeConverter.convertToDatabaseValue(type) : null;

        // The first call carries the four string properties with id 0 and PUT_FLAG_FIRST; the put
        // is not finished until the PUT_FLAG_COMPLETE call below.
        collect400000(cursor,0, PUT_FLAG_FIRST,__id0, userId, __id1, address, __id2, sn, __id3, type_);

        // A null id is sent as 0, which ObjectBox treats as a new object needing a fresh id; a
        // non-zero id updates that object.
        Long id = entity.getId();
        String name = entity.getName();
        int __id7 = name != null ? __ID_name : 0;
        Long dateSelect = entity.getDateSelect();
        int __id9 = dateSelect != null ? __ID_dateSelect : 0;
        // lastSelect is primitive, so it is always written under __ID_lastSelect, as 1 for true
        // and 0 for false; a null dateSelect instead sends 0 with an unused slot.
        boolean lastSelect = entity.getLastSelect();

        // this is id in last stage
        long __assignedId = collect313311(cursor,id != null ? id : 0,
                PUT_FLAG_COMPLETE,__id7, name,0,null,0,null,
                0,null,
                __id9,__id9 != 0 ? dateSelect : 0, __ID_lastSelect,lastSelect ? 1 : 0
                ,0, 0,0,0, 0,0, 0,0,
                0,0,0,0);

        // Writing the assigned id back means a second put of the same object updates it rather
        // than inserting a copy.
        entity.setId(__assignedId);
        return __assignedId;
    }


    @Internal
    static final class Factory implements CursorFactory<DeviceDesc> {
        @Override
        public Cursor<DeviceDesc> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new DeviceDescCursor(tx, cursor, boxStore);
        }
    }
}
