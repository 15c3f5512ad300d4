// Stand-in for ObjectBox's store where its native library is not served (Arm): the database. Rows
// live in memory and are saved to one file in the store's directory after every write.
package io.objectbox;

import io.objectbox.annotation.apihint.Internal;
import io.objectbox.converter.PropertyConverter;
import io.objectbox.query.Query;
import io.objectbox.relation.RelationInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The store: for each entity id, its rows by id, each row a map of property id to value; for each
 * relation id, the target ids of each source. Entities are read back by their no-argument
 * constructor, their fields set by property name through the properties' converters.
 */
public class BoxStore {

	private static final String FILE = "standin-store.bin";

	/** What is saved: rows, relation links and the last id given in each entity. */
	private static class Data implements Serializable {
		final HashMap<Integer, TreeMap<Long, HashMap<Integer, Object>>> rows = new HashMap<>();
		final HashMap<Integer, HashMap<Long, long[]>> links = new HashMap<>();
		final HashMap<Integer, Integer> linkSources = new HashMap<>();
		final HashMap<Integer, Long> lastIds = new HashMap<>();
		byte[] model;
	}

	private final Map<Class<?>, EntityInfo<?>> mInfos = new HashMap<>();
	private final Map<Class<?>, Box<?>> mBoxes = new HashMap<>();
	private final File mFile;
	private Data mData = new Data();

	BoxStore(BoxStoreBuilder builder) {
		for (EntityInfo<?> info : builder.entities) {
			mInfos.put(info.getEntityClass(), info);
		}
		builder.directory.mkdirs();
		mFile = new File(builder.directory, FILE);
		if (mFile.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(mFile))) {
				mData = (Data) in.readObject();
			} catch (IOException | ClassNotFoundException e) {
				throw new RuntimeException("Cannot read " + mFile, e);
			}
		}
		mData.model = builder.model;
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> Box<T> boxFor(Class<T> entityClass) {
		return (Box<T>) mBoxes.computeIfAbsent(entityClass, c -> new Box<>(this, entityClass));
	}

	@SuppressWarnings("unchecked")
	<T> EntityInfo<T> info(Class<T> entityClass) {
		EntityInfo<T> info = (EntityInfo<T>) mInfos.get(entityClass);
		if (info == null) {
			throw new IllegalArgumentException(entityClass + " is not an entity of this store");
		}
		return info;
	}

	TreeMap<Long, HashMap<Integer, Object>> rows(int entityId) {
		return mData.rows.computeIfAbsent(entityId, id -> new TreeMap<>());
	}

	Map<Integer, Object> row(int entityId, long id) {
		return rows(entityId).get(id);
	}

	/** Stores a row under key, or under the next id when key is 0, and gives its id. */
	long write(EntityInfo<?> info, long key, Map<Integer, Object> row) {
		long last = mData.lastIds.getOrDefault(info.getEntityId(), 0L);
		long id = key != 0 ? key : last + 1;
		mData.lastIds.put(info.getEntityId(), Math.max(last, id));
		rows(info.getEntityId()).put(id, new HashMap<>(row));
		return id;
	}

	void link(int relationId, int sourceEntityId, long sourceId, long[] targetIds) {
		mData.linkSources.put(relationId, sourceEntityId);
		mData.links.computeIfAbsent(relationId, id -> new HashMap<>()).put(sourceId, targetIds);
	}

	/** Removes a row and the relation links it is the source of. */
	boolean remove(EntityInfo<?> info, long id) {
		for (Map.Entry<Integer, Integer> source : mData.linkSources.entrySet()) {
			if (source.getValue() == info.getEntityId()) {
				mData.links.get(source.getKey()).remove(id);
			}
		}
		return rows(info.getEntityId()).remove(id) != null;
	}

	synchronized void save() {
		File temp = new File(mFile.getPath() + ".new");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
			out.writeObject(mData);
		} catch (IOException e) {
			throw new RuntimeException("Cannot write " + temp, e);
		}
		if (!temp.renameTo(mFile)) {
			throw new RuntimeException("Cannot replace " + mFile);
		}
	}

	/** The stored targets of one source's to-many relation, in the order they were put. */
	@Internal
	public synchronized <TARGET> List<TARGET> internalTargets(RelationInfo<?, TARGET> relation, long sourceId) {
		List<TARGET> targets = new ArrayList<>();
		long[] ids = mData.links.getOrDefault(relation.relationId, new HashMap<>()).get(sourceId);
		for (long id : ids != null ? ids : new long[0]) {
			Map<Integer, Object> row = row(relation.targetInfo.getEntityId(), id);
			if (row != null) {
				targets.add(read(relation.targetInfo, id, row));
			}
		}
		return targets;
	}

	/** The entities that meet a query, by id or by its descending order, absent values last. */
	@Internal
	@SuppressWarnings({"unchecked", "rawtypes"})
	public synchronized <T> List<T> internalFind(EntityInfo<T> info, Query<T> query) {
		List<Map.Entry<Long, HashMap<Integer, Object>>> found = new ArrayList<>();
		for (Map.Entry<Long, HashMap<Integer, Object>> row : rows(info.getEntityId()).entrySet()) {
			if (query.internalMatches(row.getKey(), row.getValue())) {
				found.add(row);
			}
		}
		Property<T> order = query.internalOrderDesc();
		if (order != null) {
			Comparator<Comparable> values = Comparator.nullsFirst(Comparator.naturalOrder());
			found.sort((a, b) -> values.compare((Comparable) b.getValue().get(order.id),
					(Comparable) a.getValue().get(order.id)));
		}
		List<T> entities = new ArrayList<>();
		for (Map.Entry<Long, HashMap<Integer, Object>> row : found) {
			entities.add(read(info, row.getKey(), row.getValue()));
		}
		return entities;
	}

	/** The store an entity was read from, put into or attached to; null for a new entity. */
	@Internal
	public static BoxStore internalAttached(Object entity) {
		Field field = field(entity.getClass(), "__boxStore");
		try {
			return field != null ? (BoxStore) field.get(entity) : null;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	void attach(Object entity) {
		set(entity, "__boxStore", this);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	<T> T read(EntityInfo<T> info, long id, Map<Integer, Object> row) {
		try {
			Constructor<T> constructor = info.getEntityClass().getDeclaredConstructor();
			constructor.setAccessible(true);
			T entity = constructor.newInstance();
			for (Property<T> property : info.getAllProperties()) {
				Object value = property == info.getIdProperty() ? id : row.get(property.id);
				if (property.converterClass != null) {
					PropertyConverter converter = (PropertyConverter) property.converterClass.getDeclaredConstructor()
							.newInstance();
					value = converter.convertToEntityProperty(value);
				}
				set(entity, property.name, value);
			}
			attach(entity);
			return entity;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot read " + info.getEntityName(), e);
		}
	}

	/** Sets a field, turning a stored long into the field's int or boolean; null leaves a primitive as is. */
	private static void set(Object entity, String name, Object value) {
		Field field = field(entity.getClass(), name);
		if (field == null) {
			return;
		}
		Class<?> type = field.getType();
		if (value instanceof Long && (type == int.class || type == Integer.class)) {
			value = ((Long) value).intValue();
		} else if (value instanceof Long && (type == boolean.class || type == Boolean.class)) {
			value = (Long) value != 0;
		}
		if (value == null && type.isPrimitive()) {
			return;
		}
		try {
			field.set(entity, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(Class<?> type, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// looks in the superclass
			}
		}
		return null;
	}
}
