// Stand-in for Firestore (not served here): an in-memory store with the members the project calls.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The process's document store: collections of documents kept in memory. While the network is
 * disabled, writes apply at once but their tasks complete only when it is enabled again.
 */
public class FirebaseFirestore {

	private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

	private final Map<String, Map<String, Object>> mCollections = new LinkedHashMap<>();
	private final List<TaskCompletionSource<Void>> mPending = new ArrayList<>();
	private FirebaseFirestoreSettings mSettings = new FirebaseFirestoreSettings.Builder().build();
	private boolean mOnline = true;

	public static FirebaseFirestore getInstance() {
		return INSTANCE;
	}

	/**
	 * Does nothing in this stub, unlike Firestore, which turns on debug logging.
	 */
	public static void setLoggingEnabled(boolean enabled) {
	}

	public FirebaseFirestoreSettings getFirestoreSettings() {
		return mSettings;
	}

	/**
	 * No check here; Firestore throws IllegalStateException if settings change after the instance
	 * is used.
	 */
	public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
		mSettings = settings;
	}

	public Task<Void> enableNetwork() {
		List<TaskCompletionSource<Void>> pending;
		synchronized (this) {
			mOnline = true;
			pending = new ArrayList<>(mPending);
			mPending.clear();
		}
		for (TaskCompletionSource<Void> write : pending) {
			write.setResult(null);
		}
		return Tasks.forResult(null);
	}

	public synchronized Task<Void> disableNetwork() {
		mOnline = false;
		return Tasks.forResult(null);
	}

	public CollectionReference collection(String path) {
		return new CollectionReference(this, path);
	}

	synchronized List<QueryDocumentSnapshot> documents(String collection) {
		List<QueryDocumentSnapshot> list = new ArrayList<>();
		Map<String, Object> documents = mCollections.get(collection);
		if (documents != null) {
			for (Map.Entry<String, Object> e : documents.entrySet()) {
				list.add(new QueryDocumentSnapshot(new DocumentReference(this, collection, e.getKey()), e.getValue()));
			}
		}
		return list;
	}

	synchronized Task<Void> write(String collection, String id, Object data) {
		Map<String, Object> documents = mCollections.get(collection);
		if (documents == null) {
			documents = new LinkedHashMap<>();
			mCollections.put(collection, documents);
		}
		if (data == null) {
			documents.remove(id);
		} else {
			// Keeps the object itself, unlike Firestore, which copies its fields on set, so later
			// changes to the object show here.
			documents.put(id, data);
		}
		if (mOnline) {
			return Tasks.forResult(null);
		}
		TaskCompletionSource<Void> write = new TaskCompletionSource<>();
		mPending.add(write);
		return write.getTask();
	}
}
