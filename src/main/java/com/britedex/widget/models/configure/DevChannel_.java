/*
 * Holds the ObjectBox metadata for DevChannel: entity id 2, the id, nameId and descId properties,
 * and a to-many relation named desc that points to DevChannelDesc. The relation is built in the
 * static block after the shared instance exists, and it reads the related list through the
 * entity's getDesc.
 */
package com.britedex.widget.models.configure;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToManyGetter;
import io.objectbox.relation.RelationInfo;

import java.util.List;

public final class DevChannel_ implements EntityInfo<DevChannel> {

  // Leave initializers here so that initialization runs first.
  public static final String __DB_NAME = "DevChannel";
  public static final int __ENTITY_ID = 2;
  public static final String __ENTITY_NAME = "DevChannel";
  public static final Class<DevChannel> __ENTITY_CLASS = DevChannel.class;
  public static final CursorFactory<DevChannel> __CURSOR_FACTORY = new DevChannelCursor.Factory();
  @Internal
  static final DevChannelIdGetter __ID_GETTER = new DevChannelIdGetter();
  /**
   * Created before the property fields, which all take it as their owner, because static
   * initializers run in textual order.
   */
  public static final DevChannel_ __INSTANCE = new DevChannel_();

  public static final Property<DevChannel>[] __ALL_PROPERTIES;
  public static final Property<DevChannel> __ID_PROPERTY;
  public static final Property<DevChannel> id = new Property<>(__INSTANCE, 0, 1, Long.class, "id", true, "id");

  public static final Property<DevChannel> nameId = new Property<>(__INSTANCE, 1, 2, String.class, "nameId");

  public static final Property<DevChannel> descId = new Property<>(__INSTANCE, 2, 3, String.class, "descId");
  /**
   * Assigned only in the static block because it needs __INSTANCE, DevChannelDesc_.__INSTANCE and
   * an anonymous getter. Its trailing 3 is the relation id, distinct from the 4 and 5 used in
   * DevConfigure_.
   */
  public static final RelationInfo<DevChannel, DevChannelDesc> desc;

  @Internal
  static final class DevChannelIdGetter implements IdGetter<DevChannel> {
    @Override
    public long getId(DevChannel object) {
      Long id = object.getId();
      // A null id maps to 0, so a channel without an id reports 0.
      return id != null ? id.longValue() : 0;
    }
  }

  @Override
  public Class<DevChannel> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public String getEntityName() {
    return __ENTITY_NAME;
  }

  @Override
  public int getEntityId() {
    return 2;
  }

  @Override
  public Property<DevChannel>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Property<DevChannel> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<DevChannel> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<DevChannel> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  static {
    // The order must match each Property's first number: id 0, nameId 1, descId 2.
    __ALL_PROPERTIES = new Property[] {id, nameId, descId};
    __ID_PROPERTY = id;
    desc = new RelationInfo<>(__INSTANCE, DevChannelDesc_.__INSTANCE, new ToManyGetter<DevChannel>() {
      @Override
      public List<DevChannelDesc> getToMany(DevChannel entity) {
        return entity.getDesc();
      }
    }, 3);
  }

  @Override
  public String getDbName() {
    return __DB_NAME;
  }
}
