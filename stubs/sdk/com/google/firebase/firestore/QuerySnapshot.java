// Stand-in for Firestore (not served here): an in-memory store with the members the project calls.
package com.google.firebase.firestore;

import java.util.List;

public class QuerySnapshot {

	private final List<QueryDocumentSnapshot> mDocuments;

	QuerySnapshot(List<QueryDocumentSnapshot> documents) {
		mDocuments = documents;
	}

	public List<QueryDocumentSnapshot> getDocuments() {
		return mDocuments;
	}
}
