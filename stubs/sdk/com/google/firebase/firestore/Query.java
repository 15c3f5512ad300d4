// Stand-in for Firestore (not served here): an in-memory store with the members the project calls.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The documents of a collection.
 */
public class Query {

	final FirebaseFirestore mStore;
	final String mCollection;

	Query(FirebaseFirestore store, String collection) {
		mStore = store;
		mCollection = collection;
	}

	public Task<QuerySnapshot> get() {
		return Tasks.forResult(new QuerySnapshot(mStore.documents(mCollection)));
	}
}
