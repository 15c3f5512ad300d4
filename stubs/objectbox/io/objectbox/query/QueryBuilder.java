// Stand-in for ObjectBox's store where its native library is not served (Arm): builds a query.
package io.objectbox.query;

import io.objectbox.BoxStore;
import io.objectbox.EntityInfo;
import io.objectbox.Property;

import java.util.ArrayList;
import java.util.List;

/** Equality conditions, all of which a result meets, and an optional descending order. */
public class QueryBuilder<T> {

	private final BoxStore mStore;
	private final EntityInfo<T> mInfo;
	private final List<Object[]> mConditions = new ArrayList<>();
	private Property<T> mOrderDesc;

	public QueryBuilder(BoxStore store, EntityInfo<T> info) {
		mStore = store;
		mInfo = info;
	}

	public QueryBuilder<T> equal(Property<T> property, long value) {
		mConditions.add(new Object[] {property, value});
		return this;
	}

	public QueryBuilder<T> equal(Property<T> property, String value) {
		mConditions.add(new Object[] {property, value});
		return this;
	}

	/** A boolean is stored as 1 or 0. */
	public QueryBuilder<T> equal(Property<T> property, boolean value) {
		return equal(property, value ? 1L : 0L);
	}

	/** Conditions join with and unless told otherwise, and nothing tells otherwise here. */
	public QueryBuilder<T> and() {
		return this;
	}

	public QueryBuilder<T> orderDesc(Property<T> property) {
		mOrderDesc = property;
		return this;
	}

	public Query<T> build() {
		return new Query<>(mStore, mInfo, new ArrayList<>(mConditions), mOrderDesc);
	}
}
