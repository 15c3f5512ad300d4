// Stand-in for Firestore (not served here): an in-memory store with the members the project calls.
package com.google.firebase.firestore;

/**
 * A document as a query found it.
 */
public class QueryDocumentSnapshot {

	private final DocumentReference mReference;
	private final Object mData;

	QueryDocumentSnapshot(DocumentReference reference, Object data) {
		mReference = reference;
		mData = data;
	}

	public DocumentReference getReference() {
		return mReference;
	}

	/**
	 * The stored object, if it is of the given class.
	 */
	public <T> T toObject(Class<T> cls) {
		return cls.isInstance(mData) ? cls.cast(mData) : null;
	}
}
