/*
 * Writes DevParam objects through ObjectBox in a single collect call that carries four string
 * slots. The enum and map fields pass through their converters to become stored strings, and any
 * null field is left out of the write. The property ids are read once from DevParam_ so put can
 * label each slot.
 */
package com.britedex.widget.models.configure;

import com.britedex.neurosdk.parameters.ParameterName;
import com.britedex.neurosdk.parameters.ParameterType;
import com.britedex.widget.models.converter.ParameterNameConverter;
import com.britedex.widget.models.converter.ParameterTypeConverter;
import com.britedex.widget.models.converter.StringMapConverter;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.Map;

public final class DevParamCursor extends Cursor<DevParam> {
  private final static DevParam_.DevParamIdGetter ID_GETTER = DevParam_.__ID_GETTER;

  private final static int __ID_paramType = DevParam_.paramType.id;
  private final static int __ID_paramName = DevParam_.paramName.id;
  private final static int __ID_propertyVal = DevParam_.propertyVal.id;
  private final static int __ID_paramClass = DevParam_.paramClass.id;

  /**
   * Each cursor holds one converter of each kind and reuses it on every put.
   */
  private final ParameterTypeConverter paramTypeConverter = new ParameterTypeConverter();
  private final ParameterNameConverter paramNameConverter = new ParameterNameConverter();
  private final StringMapConverter propertyValConverter = new StringMapConverter();

  public DevParamCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, DevParam_.__INSTANCE, boxStore);
  }

  @Override
  public long getId(DevParam entity) {
    return ID_GETTER.getId(entity);
  }

  @Override
  public long put(DevParam entity) {
    Long id = entity.getId();

    ParameterType paramType = entity.getParamType();
    // A null field gets property id 0, which tells the collect call to skip that slot. The
    // matching value is then null, so no converter runs on null. For example, a param with no
    // paramName sends 0 and null in the second slot.
    int __id1 = paramType != null ? __ID_paramType : 0;
    ParameterName paramName = entity.getParamName();
    int __id2 = paramName != null ? __ID_paramName : 0;
    Map<String, String> propertyVal = entity.getPropertyVal();
    int __id3 = propertyVal != null ? __ID_propertyVal : 0;
    String paramClass = entity.getParamClass();
    int __id4 = paramClass != null ? __ID_paramClass : 0;
    // Both flags make this single call write the whole object. A null entity id is sent as 0, and
    // the returned id is written back below.
    long __assignedId = collect400000(cursor, id != null ? id.longValue() : 0, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __id1, __id1 != 0 ? paramTypeConverter.convertToDatabaseValue(paramType) : null, __id2, __id2 != 0 ? paramNameConverter.convertToDatabaseValue(paramName) : null, __id3, __id3 != 0 ? propertyValConverter.convertToDatabaseValue(propertyVal) : null, __id4, __id4 != 0 ? paramClass : null);
    entity.setId(__assignedId);
    return __assignedId;
  }

  @Internal
  static final class Factory implements CursorFactory<DevParam> {
    public Cursor<DevParam> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
      return new DevParamCursor(tx, cursor, boxStore);
    }
  }
}
