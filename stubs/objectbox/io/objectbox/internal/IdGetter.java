// Stand-in for ObjectBox's store where its native library is not served (Arm): reads an id.
package io.objectbox.internal;

/** Gives the id of an entity, 0 while it is not stored. */
public interface IdGetter<T> {
	long getId(T object);
}
