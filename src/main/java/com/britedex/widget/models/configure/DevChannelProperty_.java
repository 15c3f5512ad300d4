/*
 * Describes the DevChannelProperty entity to ObjectBox: its names, entity id 5, its six
 * properties, and the cursor factory and id getter the store uses to read and write it. The static
 * fields build this metadata once when the class loads, and the instance methods hand back those
 * shared objects. The static block fills __ALL_PROPERTIES in the same order as the properties'
 * first constructor numbers, after every property field already exists.
 */
package com.britedex.widget.models.configure;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class DevChannelProperty_ implements EntityInfo<DevChannelProperty> {

  // Leave initializers here so that initialization runs first.
  public static final String __DB_NAME = "DevChannelProperty";
  public static final int __ENTITY_ID = 5;
  public static final String __ENTITY_NAME = "DevChannelProperty";
  public static final Class<DevChannelProperty> __ENTITY_CLASS = DevChannelProperty.class;
  public static final CursorFactory<DevChannelProperty> __CURSOR_FACTORY = new DevChannelPropertyCursor.Factory();
  @Internal
  static final DevChannelPropertyIdGetter __ID_GETTER = new DevChannelPropertyIdGetter();
  /**
   * The shared instance must be created above the property fields because each Property takes it
   * as its owner. Java runs static initializers top to bottom, so moving this line lower would
   * give those properties a null owner.
   */
  public static final DevChannelProperty_ __INSTANCE = new DevChannelProperty_();

  public static final Property<DevChannelProperty>[] __ALL_PROPERTIES;
  public static final Property<DevChannelProperty> __ID_PROPERTY;
  /**
   * The first number is the property's position in __ALL_PROPERTIES and the second is its id; the
   * true flag marks it as the identifier property.
   */
  public static final Property<DevChannelProperty> id = new Property<>(__INSTANCE, 0, 1, Long.class, "id", true, "id");

  public static final Property<DevChannelProperty> field = new Property<>(__INSTANCE, 1, 2, String.class, "field");

  public static final Property<DevChannelProperty> valI = new Property<>(__INSTANCE, 2, 3, Integer.class, "valI");

  public static final Property<DevChannelProperty> valL = new Property<>(__INSTANCE, 3, 4, Long.class, "valL");

  public static final Property<DevChannelProperty> valF = new Property<>(__INSTANCE, 4, 5, Float.class, "valF");
  public static final Property<DevChannelProperty> valD = new Property<>(__INSTANCE, 5, 6, Double.class, "valD");


  @Override
  public Class<DevChannelProperty> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public String getEntityName() {
    return __ENTITY_NAME;
  }

  @Override
  public int getEntityId() {
    // Must stay equal to __ENTITY_ID.
    return 5;
  }

  @Override
  public Property<DevChannelProperty>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Property<DevChannelProperty> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<DevChannelProperty> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<DevChannelProperty> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  static {
    __ALL_PROPERTIES = new Property[] {id, field, valI, valL, valF, valD};
    __ID_PROPERTY = id;
  }


  @Override
  public String getDbName() {
    return __DB_NAME;
  }

  @Internal
  static final class DevChannelPropertyIdGetter implements IdGetter<DevChannelProperty> {
    @Override
    public long getId(DevChannelProperty object) {
      Long id = object.getId();
      // A null id is reported as 0, the same value the cursors send for an object with no id yet.
      return id != null ? id.longValue() : 0;
    }
  }
}
