// Stand-in for ObjectBox's store where its native library is not served (Arm): a to-many list.
package io.objectbox.relation;

import io.objectbox.BoxStore;
import io.objectbox.annotation.apihint.Internal;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * The targets of one entity's relation. They are read from the store on first use when the entity
 * came from it; changes are stored when the entity is put.
 */
public class ToMany<TARGET> extends AbstractList<TARGET> {

	private final Object mEntity;
	private final RelationInfo<Object, TARGET> mRelation;
	private List<TARGET> mTargets;

	@SuppressWarnings("unchecked")
	public ToMany(Object sourceEntity, RelationInfo<?, TARGET> relationInfo) {
		mEntity = sourceEntity;
		mRelation = (RelationInfo<Object, TARGET>) relationInfo;
	}

	private synchronized List<TARGET> targets() {
		if (mTargets == null) {
			BoxStore store = BoxStore.internalAttached(mEntity);
			long id = mRelation.sourceInfo.getIdGetter().getId(mEntity);
			mTargets = store != null && id != 0 ? store.internalTargets(mRelation, id) : new ArrayList<>();
		}
		return mTargets;
	}

	@Override
	public TARGET get(int index) {
		return targets().get(index);
	}

	@Override
	public int size() {
		return targets().size();
	}

	@Override
	public TARGET set(int index, TARGET element) {
		return targets().set(index, element);
	}

	@Override
	public void add(int index, TARGET element) {
		targets().add(index, element);
	}

	@Override
	public TARGET remove(int index) {
		return targets().remove(index);
	}

	/** True once the list was read or changed; only then does a put store its links. */
	@Internal
	public synchronized boolean internalIsResolved() {
		return mTargets != null;
	}

	@Internal
	public int internalRelationId() {
		return mRelation.relationId;
	}

	@Internal
	public Object internalSource() {
		return mEntity;
	}
}
