// Stand-in for Firestore (not served here): an in-memory store with the members the project calls.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

/**
 * One document of a collection, by its id.
 */
public class DocumentReference {

	private final FirebaseFirestore mStore;
	private final String mCollection;
	private final String mId;

	DocumentReference(FirebaseFirestore store, String collection, String id) {
		mStore = store;
		mCollection = collection;
		mId = id;
	}

	public Task<Void> set(Object data) {
		if (data == null) {
			throw new IllegalArgumentException("Provided data must not be null.");
		}
		return mStore.write(mCollection, mId, data);
	}

	public Task<Void> delete() {
		return mStore.write(mCollection, mId, null);
	}
}
