/*
 * Describes DevParam to ObjectBox: entity id 3 with the id, paramType, paramName, propertyVal and
 * paramClass properties. Three of them hold non-string values in the entity: a ParameterType, a
 * ParameterName and a string map. These are declared as String columns with a converter class, so
 * reads and writes pass through ParameterTypeConverter, ParameterNameConverter and
 * StringMapConverter. DevParamCursor takes each property's id from here to label the slots of its
 * write.
 */
package com.britedex.widget.models.configure;

import com.britedex.neurosdk.parameters.ParameterName;
import com.britedex.neurosdk.parameters.ParameterType;
import com.britedex.widget.models.converter.ParameterNameConverter;
import com.britedex.widget.models.converter.ParameterTypeConverter;
import com.britedex.widget.models.converter.StringMapConverter;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Map;

public final class DevParam_ implements EntityInfo<DevParam> {

  // Leave initializers here so that initialization runs first.
  public static final String __DB_NAME = "DevParam";
  public static final int __ENTITY_ID = 3;
  public static final String __ENTITY_NAME = "DevParam";
  public static final Class<DevParam> __ENTITY_CLASS = DevParam.class;
  public static final CursorFactory<DevParam> __CURSOR_FACTORY = new DevParamCursor.Factory();
  @Internal
  static final DevParamIdGetter __ID_GETTER = new DevParamIdGetter();
  /**
   * Kept above the property fields, which take it as owner, because static fields initialize top
   * to bottom.
   */
  public static final DevParam_ __INSTANCE = new DevParam_();

  public static final Property<DevParam>[] __ALL_PROPERTIES;
  public static final Property<DevParam> __ID_PROPERTY;
  public static final Property<DevParam> id = new Property<>(__INSTANCE, 0, 1, Long.class, "id", true, "id");
  /**
   * The stored type is String and the entity-side type is ParameterType, with the converter named
   * between them. The false flag marks this as not the id.
   */
  public static final Property<DevParam> paramType = new Property<>(__INSTANCE, 1, 2, String.class, "paramType", false, "paramType", ParameterTypeConverter.class, ParameterType.class);
  public static final Property<DevParam> paramName = new Property<>(__INSTANCE, 2, 3, String.class, "paramName", false, "paramName", ParameterNameConverter.class, ParameterName.class);
  /**
   * The whole map is kept as one String column produced by StringMapConverter.
   */
  public static final Property<DevParam> propertyVal = new Property<>(__INSTANCE, 3, 4, String.class, "propertyVal", false, "propertyVal", StringMapConverter.class, Map.class);
  public static final Property<DevParam> paramClass = new Property<>(__INSTANCE, 4, 5, String.class, "paramClass");

  @Internal
  static final class DevParamIdGetter implements IdGetter<DevParam> {
    @Override
    public long getId(DevParam object) {
      Long id = object.getId();
      // A null id is reported as 0, matching what the cursor sends for an object with no id.
      return id != null ? id.longValue() : 0;
    }
  }

  @Override
  public Class<DevParam> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public String getEntityName() {
    return __ENTITY_NAME;
  }

  @Override
  public int getEntityId() {
    return 3;
  }

  @Override
  public Property<DevParam>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Property<DevParam> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<DevParam> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<DevParam> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  static {
    // The order matches each Property's first number, 0 through 4.
    __ALL_PROPERTIES = new Property[] {id, paramType, paramName, propertyVal, paramClass};
    __ID_PROPERTY = id;
  }

  @Override
  public String getDbName() {
    return __DB_NAME;
  }
}
