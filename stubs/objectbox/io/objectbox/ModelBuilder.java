// Stand-in for ObjectBox's store where its native library is not served (Arm): the model's text.
package io.objectbox;

import java.nio.charset.StandardCharsets;

/** Writes the model as lines of text: entities with their ids, properties and relations. */
public class ModelBuilder {

	private final StringBuilder mText = new StringBuilder();

	public ModelBuilder lastEntityId(int id, long uid) {
		return line("lastEntityId " + id + ":" + uid);
	}

	public ModelBuilder lastIndexId(int id, long uid) {
		return line("lastIndexId " + id + ":" + uid);
	}

	public ModelBuilder lastRelationId(int id, long uid) {
		return line("lastRelationId " + id + ":" + uid);
	}

	public EntityBuilder entity(String name) {
		line("entity " + name);
		return new EntityBuilder();
	}

	/**
	 * Gives the model as UTF-8 lines of text, unlike ObjectBox, whose builder encodes it as a
	 * FlatBuffers binary.
	 */
	public byte[] build() {
		return mText.toString().getBytes(StandardCharsets.UTF_8);
	}

	private ModelBuilder line(String text) {
		mText.append(text).append('\n');
		return this;
	}

	public class EntityBuilder {

		public EntityBuilder id(int id, long uid) {
			line("  id " + id + ":" + uid);
			return this;
		}

		public EntityBuilder lastPropertyId(int id, long uid) {
			line("  lastPropertyId " + id + ":" + uid);
			return this;
		}

		public EntityBuilder flags(int flags) {
			line("  flags " + flags);
			return this;
		}

		public PropertyBuilder property(String name, int type) {
			line("  property " + name + " type " + type);
			return new PropertyBuilder();
		}

		public EntityBuilder relation(String name, int id, long uid, int targetEntityId, long targetEntityUid) {
			line("  relation " + name + " " + id + ":" + uid + " to " + targetEntityId + ":" + targetEntityUid);
			return this;
		}

		public ModelBuilder entityDone() {
			return ModelBuilder.this;
		}
	}

	public class PropertyBuilder {

		public PropertyBuilder id(int id, long uid) {
			line("    id " + id + ":" + uid);
			return this;
		}

		public PropertyBuilder flags(int flags) {
			line("    flags " + flags);
			return this;
		}
	}
}
