// Stand-in for ObjectBox's store where its native library is not served (Arm): opens a store.
package io.objectbox;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Collects the model, the entities and the directory of a store, then opens it. */
public class BoxStoreBuilder {

	final byte[] model;
	final List<EntityInfo<?>> entities = new ArrayList<>();
	File directory;

	public BoxStoreBuilder(byte[] model) {
		this.model = model;
	}

	public void entity(EntityInfo<?> entityInfo) {
		entities.add(entityInfo);
	}

	public BoxStoreBuilder directory(File directory) {
		this.directory = directory;
		return this;
	}

	/** Without a directory of its own, the store lies in the app's files, under objectbox/objectbox. */
	public BoxStoreBuilder androidContext(Object context) {
		if (directory == null) {
			directory = new File(((Context) context).getFilesDir(), "objectbox/objectbox");
		}
		return this;
	}

	public BoxStore build() {
		return new BoxStore(this);
	}
}
