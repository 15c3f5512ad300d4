// Stand-in for Firestore (not served here): an in-memory store with the members the project calls.
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {

	private final boolean mPersistenceEnabled;

	private FirebaseFirestoreSettings(boolean persistenceEnabled) {
		mPersistenceEnabled = persistenceEnabled;
	}

	public static final class Builder {

		private boolean mPersistenceEnabled = true;

		public Builder setPersistenceEnabled(boolean enabled) {
			mPersistenceEnabled = enabled;
			return this;
		}

		public FirebaseFirestoreSettings build() {
			return new FirebaseFirestoreSettings(mPersistenceEnabled);
		}
	}
}
