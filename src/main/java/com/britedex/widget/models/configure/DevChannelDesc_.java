/*
 * Describes the DevChannelDesc entity: its name, entity id 1, five properties, an id getter that
 * maps a null id to 0, the cursor factory, and two to-many relation descriptors. type and
 * customType are stored as strings but map to ChannelType and ChannelCustomType through the
 * converter classes named in their Property. These are the same converters DevChannelDescCursor
 * applies on put. Each relation descriptor reads its list straight from an entity, and its
 * trailing number is that relation's id from MyObjectBox.
 */
package com.britedex.widget.models.configure;

import com.britedex.neurosdk.channels.ChannelType;
import com.britedex.widget.models.converter.ChannelCustomTypeConverter;
import com.britedex.widget.models.converter.ChannelTypeConverter;
import com.britedex.widget.service.models.ChannelCustomType;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToManyGetter;
import io.objectbox.relation.RelationInfo;

import java.util.List;

/**
 * Properties for entity "DevChannelDesc". Can be used for QueryBuilder and for referencing DB names.
 */
public final class DevChannelDesc_ implements EntityInfo<DevChannelDesc> {

    public final static String __DB_NAME = "DevChannelDesc";

    /**
     * Matches id(1, ...) for DevChannelDesc in MyObjectBox, and the target id used by DevChannel's
     * desc and by root.
     */
    public final static int __ENTITY_ID = 1;

    public final static String __ENTITY_NAME = "DevChannelDesc";

    public final static Class<DevChannelDesc> __ENTITY_CLASS = DevChannelDesc.class;

    public final static CursorFactory<DevChannelDesc> __CURSOR_FACTORY = new DevChannelDescCursor.Factory();

    @Internal
    final static DevChannelDescIdGetter __ID_GETTER = new DevChannelDescIdGetter();


    /**
     * This must stay above the Property and RelationInfo fields, which pass __INSTANCE while
     * static initialisation runs top to bottom.
     */
    public final static DevChannelDesc_ __INSTANCE = new DevChannelDesc_();

    /**
     * Long.class rather than long.class, because the entity's id is nullable. Ordinal 0, property
     * id 1.
     */
    public final static Property<DevChannelDesc> id = new Property<>(__INSTANCE, 0, 1, Long.class, "id", true, "id");

    /**
     * Stored as a String, with ChannelTypeConverter mapping it to ChannelType. The false marks
     * this as not the id property.
     */
    public final static Property<DevChannelDesc> type = new Property<>(__INSTANCE, 1, 2, String.class, "type", false, "type", ChannelTypeConverter.class, ChannelType.class);

    public final static Property<DevChannelDesc> customType = new Property<>(__INSTANCE, 2, 3, String.class, "customType", false, "customType", ChannelCustomTypeConverter.class, ChannelCustomType.class);

    /**
     * channelId and alias are plain strings with no converter, property ids 4 and 5.
     */
    public final static Property<DevChannelDesc> channelId = new Property<>(__INSTANCE, 3, 4, String.class, "channelId");

    public final static Property<DevChannelDesc> alias = new Property<>(__INSTANCE, 4, 5, String.class, "alias");


    /**
     * Listed in ordinal order 0 to 4. The two relations are not properties and do not appear here.
     */
    public final static Property<DevChannelDesc>[] __ALL_PROPERTIES = new Property[] {
            id,
            type,
            customType,
            channelId,
            alias
    };

    public final static Property<DevChannelDesc> __ID_PROPERTY = id;

    @Override
    public Class<DevChannelDesc> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<DevChannelDesc>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<DevChannelDesc> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<DevChannelDesc> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<DevChannelDesc> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class DevChannelDescIdGetter implements IdGetter<DevChannelDesc> {
        @Override
        public long getId(DevChannelDesc object) {
            Long id = object.getId();
            // A new entity has a null id. Reporting 0 for it matches what the cursor passes to
            // collect for a null id.
            return id != null ? id : 0;
        }
    }

    /** To-many relation "properties" to target entity "DevChannelProperty". */
    public final static RelationInfo<DevChannelDesc, DevChannelProperty> properties =
        new RelationInfo<>(__INSTANCE, DevChannelProperty_.__INSTANCE,
            new ToManyGetter<DevChannelDesc>() {
                @Override
                public List<DevChannelProperty> getToMany(DevChannelDesc source) {
               // Returns the list held by the entity itself. The trailing 1 below is the relation
               // id of properties in the model.
               return source.getProperties();
            }
        }, 1
    );

    /** To-many relation "root" to target entity "DevChannelDesc". */
    public final static RelationInfo<DevChannelDesc, DevChannelDesc> root =
        new RelationInfo<>(__INSTANCE, __INSTANCE,
            new ToManyGetter<DevChannelDesc>() {
                @Override
                public List<DevChannelDesc> getToMany(DevChannelDesc source) {
               // Source and target are both __INSTANCE, so this relation joins DevChannelDesc to
               // itself. The trailing 2 is root's relation id in the model.
               return source.getRoot();
            }
        }, 2
    );
}
