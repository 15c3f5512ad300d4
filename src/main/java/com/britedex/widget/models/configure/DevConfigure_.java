/*
 * Describes DevConfigure to ObjectBox: entity id 4 with one stored property, id, plus two to-many
 * relations, deviceParams to DevParam and channels to DevChannel. Its cursor factory yields
 * DevConfigureCursor, whose put saves both lists. The relations are set up in the static block
 * because they need the target classes' shared instances and getters that read the entity's lists.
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

public final class DevConfigure_ implements EntityInfo<DevConfigure> {

  // Leave initializers here so that initialization runs first.
  public static final String __DB_NAME = "DevConfigure";
  public static final int __ENTITY_ID = 4;
  public static final String __ENTITY_NAME = "DevConfigure";
  public static final Class<DevConfigure> __ENTITY_CLASS = DevConfigure.class;
  public static final CursorFactory<DevConfigure> __CURSOR_FACTORY = new DevConfigureCursor.Factory();
  @Internal
  static final DevConfigureIdGetter __ID_GETTER = new DevConfigureIdGetter();
  /**
   * Must stay above id, which takes it as owner, since static fields initialize in textual order.
   */
  public static final DevConfigure_ __INSTANCE = new DevConfigure_();

  public static final Property<DevConfigure>[] __ALL_PROPERTIES;
  public static final Property<DevConfigure> __ID_PROPERTY;
  public static final Property<DevConfigure> id = new Property<>(__INSTANCE, 0, 1, Long.class, "id", true, "id");
  public static final RelationInfo<DevConfigure, DevParam> deviceParams;

  public static final RelationInfo<DevConfigure, DevChannel> channels;

  @Internal
  static final class DevConfigureIdGetter implements IdGetter<DevConfigure> {
    @Override
    public long getId(DevConfigure object) {
      Long id = object.getId();
      // An absent id becomes 0.
      return id != null ? id.longValue() : 0;
    }
  }

  @Override
  public Class<DevConfigure> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public String getEntityName() {
    return __ENTITY_NAME;
  }

  @Override
  public int getEntityId() {
    // Must stay equal to __ENTITY_ID.
    return 4;
  }

  @Override
  public Property<DevConfigure>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Property<DevConfigure> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<DevConfigure> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<DevConfigure> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  static {
    // id is the only stored property; the relations are kept out of __ALL_PROPERTIES.
    __ALL_PROPERTIES = new Property[] {id};
    __ID_PROPERTY = id;
    // Relation id 4. The getter returns the entity's current list, which DevConfigureCursor.put
    // later saves.
    deviceParams = new RelationInfo<>(__INSTANCE, DevParam_.__INSTANCE, new ToManyGetter<DevConfigure>() {
      @Override
      public List<DevParam> getToMany(DevConfigure entity) {
        return entity.getDeviceParams();
      }
    }, 4);
    // Relation id 5, read through getChannels.
    channels = new RelationInfo<>(__INSTANCE, DevChannel_.__INSTANCE, new ToManyGetter<DevConfigure>() {
      @Override
      public List<DevChannel> getToMany(DevConfigure entity) {
        return entity.getChannels();
      }
    }, 5);
  }

  @Override
  public String getDbName() {
    return __DB_NAME;
  }
}
