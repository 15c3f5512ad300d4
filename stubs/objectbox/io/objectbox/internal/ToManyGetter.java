// Stand-in for ObjectBox's store where its native library is not served (Arm): reads a relation.
package io.objectbox.internal;

import java.util.List;

/** Gives the list that holds one to-many relation of a source entity. */
public interface ToManyGetter<SOURCE> {
	List<?> getToMany(SOURCE source);
}
