// Stand-in for ObjectBox's store where its native library is not served (Arm): entity metadata.
package io.objectbox;

import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/** What the store knows of one entity class: its names, id, properties and cursor. */
public interface EntityInfo<T> {
	Class<T> getEntityClass();

	String getEntityName();

	int getEntityId();

	String getDbName();

	Property<T>[] getAllProperties();

	Property<T> getIdProperty();

	IdGetter<T> getIdGetter();

	CursorFactory<T> getCursorFactory();
}
