// Stand-in for ObjectBox's store where its native library is not served (Arm): a write transaction.
package io.objectbox;

/** A write on the store; the store holds its lock while it runs and saves its data after it. */
public class Transaction {

	final BoxStore store;

	Transaction(BoxStore store) {
		this.store = store;
	}

	<T> Cursor<T> createCursor(Class<T> entityClass) {
		return store.info(entityClass).getCursorFactory().createCursor(this, 0, store);
	}
}
