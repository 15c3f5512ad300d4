/*
 * Describes the Stub entity to the store: its name, entity id 6, its two properties, how to read
 * an id and how to make a cursor. The interface getters return the static fields, which StubCursor
 * and MyObjectBox also reference directly.
 */
package com.britedex.widget.models;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Stub". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Stub_ implements EntityInfo<Stub> {

    public final static String __DB_NAME = "Stub";

    /**
     * Must equal the entity id 6 given to Stub in MyObjectBox's model.
     */
    public final static int __ENTITY_ID = 6;

    public final static String __ENTITY_NAME = "Stub";

    public final static Class<Stub> __ENTITY_CLASS = Stub.class;

    public final static CursorFactory<Stub> __CURSOR_FACTORY = new StubCursor.Factory();

    @Internal
    final static StubIdGetter __ID_GETTER = new StubIdGetter();


    /**
     * This must stay above id and version. Static fields initialise top to bottom and each
     * Property receives __INSTANCE, so moving this below them would pass null.
     */
    public final static Stub_ __INSTANCE = new Stub_();

    /**
     * Ordinal 0 and property id 1, matching id(1, ...) in the model. The true marks this as the id
     * property.
     */
    public final static Property<Stub> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * Ordinal 1, property id 2. StubCursor caches this 2 as the slot id for version.
     */
    public final static Property<Stub> version = new Property<>(__INSTANCE, 1, 2, long.class, "version");


    /**
     * Listed in ordinal order, 0 then 1.
     */
    public final static Property<Stub>[] __ALL_PROPERTIES = new Property[] {
            id,
            version
    };

    public final static Property<Stub> __ID_PROPERTY = id;

    @Override
    public Class<Stub> getEntityClass() {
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
    public Property<Stub>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Stub> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Stub> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Stub> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class StubIdGetter implements IdGetter<Stub> {
        @Override
        public long getId(Stub object) {
            // The id is a primitive long, so no null mapping is needed here, unlike
            // DevChannelDesc's getter.
            return object.getId();
        }
    }

}
