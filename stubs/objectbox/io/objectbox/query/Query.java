// Stand-in for ObjectBox's store where its native library is not served (Arm): runs a query.
package io.objectbox.query;

import io.objectbox.BoxStore;
import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Finds the stored entities that meet every condition, by id or in the given descending order. */
public class Query<T> {

	private final BoxStore mStore;
	private final EntityInfo<T> mInfo;
	private final List<Object[]> mConditions;
	private final Property<T> mOrderDesc;

	Query(BoxStore store, EntityInfo<T> info, List<Object[]> conditions, Property<T> orderDesc) {
		mStore = store;
		mInfo = info;
		mConditions = conditions;
		mOrderDesc = orderDesc;
	}

	public List<T> find() {
		return mStore.internalFind(mInfo, this);
	}

	public T findFirst() {
		List<T> found = find();
		return found.isEmpty() ? null : found.get(0);
	}

	public long count() {
		return find().size();
	}

	@Internal
	public boolean internalMatches(long id, Map<Integer, Object> row) {
		for (Object[] condition : mConditions) {
			Property<?> property = (Property<?>) condition[0];
			Object value = property == mInfo.getIdProperty() ? (Object) id : row.get(property.id);
			if (!Objects.equals(value, condition[1])) {
				return false;
			}
		}
		return true;
	}

	@Internal
	public Property<T> internalOrderDesc() {
		return mOrderDesc;
	}
}
