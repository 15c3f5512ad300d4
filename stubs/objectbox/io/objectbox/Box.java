// Stand-in for ObjectBox's store where its native library is not served (Arm): one entity class.
package io.objectbox;

import io.objectbox.query.QueryBuilder;

import java.util.Collection;

/** Puts, removes and queries the entities of one class; each put or remove is saved at once. */
public class Box<T> {

	private final BoxStore mStore;
	private final Class<T> mEntityClass;

	Box(BoxStore store, Class<T> entityClass) {
		mStore = store;
		mEntityClass = entityClass;
	}

	public long put(T entity) {
		synchronized (mStore) {
			long id = new Transaction(mStore).createCursor(mEntityClass).put(entity);
			mStore.save();
			return id;
		}
	}

	public void put(Collection<T> entities) {
		synchronized (mStore) {
			Cursor<T> cursor = new Transaction(mStore).createCursor(mEntityClass);
			for (T entity : entities) {
				cursor.put(entity);
			}
			mStore.save();
		}
	}

	public boolean remove(long id) {
		synchronized (mStore) {
			boolean removed = mStore.remove(mStore.info(mEntityClass), id);
			mStore.save();
			return removed;
		}
	}

	public void remove(Collection<T> entities) {
		synchronized (mStore) {
			EntityInfo<T> info = mStore.info(mEntityClass);
			for (T entity : entities) {
				mStore.remove(info, info.getIdGetter().getId(entity));
			}
			mStore.save();
		}
	}

	/** Binds a new entity to the store, so its to-many lists can be filled before it is put. */
	public void attach(T entity) {
		mStore.attach(entity);
	}

	public QueryBuilder<T> query() {
		return new QueryBuilder<>(mStore, mStore.info(mEntityClass));
	}
}
