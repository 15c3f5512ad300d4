/*
 * Writes DevConfigure objects through ObjectBox. put stores the object, writes the assigned id
 * back onto the entity, and then saves its deviceParams and channels lists.
 */
package com.britedex.widget.models.configure;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class DevConfigureCursor extends Cursor<DevConfigure> {

  private final static DevConfigure_.DevConfigureIdGetter ID_GETTER = DevConfigure_.__ID_GETTER;

  public DevConfigureCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, DevConfigure_.__INSTANCE, boxStore);
  }

  @Override
  public long getId(DevConfigure entity) {
    return ID_GETTER.getId(entity);
  }

  @Override
  public long put(DevConfigure entity) {
    Long id = entity.getId();

    // DevConfigure has no stored field besides id, so every property slot is 0 with an empty
    // value. The two flags make this single call the whole write, and a null id is sent as 0.
    long __assignedId = collect004000(cursor, id != null ? id.longValue() : 0, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, 0, 0L, 0, 0L, 0, 0L, 0, 0L);
    entity.setId(__assignedId);

    // The store is attached before the relation calls so the entity's lists can be resolved. Those
    // calls come after setId so the links point at the assigned id.
    attachEntity(entity);
    checkApplyToManyToDb(entity.getDeviceParams(), DevParam.class);
    checkApplyToManyToDb(entity.getChannels(), DevChannel.class);

    return __assignedId;
  }

  private void attachEntity(DevConfigure entity) {
    entity.__boxStore = boxStoreForEntities;
  }

  @Internal
  static final class Factory implements CursorFactory<DevConfigure> {
    @Override
    public Cursor<DevConfigure> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
      return new DevConfigureCursor(tx, cursor, boxStore);
    }
  }
}
