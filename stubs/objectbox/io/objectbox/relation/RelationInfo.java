// Stand-in for ObjectBox's store where its native library is not served (Arm): one relation.
package io.objectbox.relation;

import io.objectbox.EntityInfo;
import io.objectbox.internal.ToManyGetter;

/** A to-many relation: its source and target entities and its id. */
public class RelationInfo<SOURCE, TARGET> {

	public final EntityInfo<SOURCE> sourceInfo;
	public final EntityInfo<TARGET> targetInfo;
	public final int relationId;

	public RelationInfo(EntityInfo<SOURCE> sourceInfo, EntityInfo<TARGET> targetInfo, ToManyGetter<SOURCE> toManyGetter,
			int relationId) {
		this.sourceInfo = sourceInfo;
		this.targetInfo = targetInfo;
		this.relationId = relationId;
	}
}
