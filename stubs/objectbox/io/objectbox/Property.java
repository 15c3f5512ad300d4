// Stand-in for ObjectBox's store where its native library is not served (Arm): one property.
package io.objectbox;

/**
 * One stored property of an entity: the field it is read into (name), its id in the store's rows,
 * and the converter between the field's type and the stored type.
 */
public class Property<ENTITY> {

	public final int id;
	public final String name;
	public final Class<?> converterClass;

	public Property(EntityInfo<ENTITY> entity, int ordinal, int id, Class<?> type, String name) {
		this(entity, ordinal, id, type, name, false, name, null, null);
	}

	public Property(EntityInfo<ENTITY> entity, int ordinal, int id, Class<?> type, String name, boolean isId,
			String dbName) {
		this(entity, ordinal, id, type, name, isId, dbName, null, null);
	}

	public Property(EntityInfo<ENTITY> entity, int ordinal, int id, Class<?> type, String name, boolean isId,
			String dbName, Class<?> converterClass, Class<?> customType) {
		this.id = id;
		this.name = name;
		this.converterClass = converterClass;
	}
}
