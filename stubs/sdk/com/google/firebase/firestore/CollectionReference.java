// Stand-in for Firestore (not served here): an in-memory store with the members the project calls.
package com.google.firebase.firestore;

public class CollectionReference extends Query {

	CollectionReference(FirebaseFirestore store, String collection) {
		super(store, collection);
	}

	public DocumentReference document(String id) {
		return new DocumentReference(mStore, mCollection, id);
	}
}
