// Stand-in for ObjectBox's store where its native library is not served (Arm): writes one entity.
package io.objectbox;

import io.objectbox.relation.ToMany;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes entities of one class in a transaction. A put hands its values to the collect methods as
 * pairs of property id and value, a property id of 0 marking an unused slot; the call flagged
 * PUT_FLAG_COMPLETE stores the row under its key, or under a new id when the key is 0.
 */
public abstract class Cursor<T> {

	protected static final int PUT_FLAG_FIRST = 1;
	protected static final int PUT_FLAG_COMPLETE = 2;

	protected final Transaction tx;
	protected final long cursor;
	protected final EntityInfo<T> entityInfo;
	protected final BoxStore boxStoreForEntities;

	private Map<Integer, Object> mRow = new HashMap<>();

	protected Cursor(Transaction tx, long cursor, EntityInfo<T> entityInfo, BoxStore boxStore) {
		this.tx = tx;
		this.cursor = cursor;
		this.entityInfo = entityInfo;
		this.boxStoreForEntities = boxStore;
	}

	public abstract long getId(T entity);

	public abstract long put(T entity);

	protected long collect400000(long cursor, long keyIfComplete, int flags, int idStr1, String valueStr1,
			int idStr2, String valueStr2, int idStr3, String valueStr3, int idStr4, String valueStr4) {
		set(idStr1, valueStr1);
		set(idStr2, valueStr2);
		set(idStr3, valueStr3);
		set(idStr4, valueStr4);
		return done(keyIfComplete, flags);
	}

	protected long collect004000(long cursor, long keyIfComplete, int flags, int idLong1, long valueLong1,
			int idLong2, long valueLong2, int idLong3, long valueLong3, int idLong4, long valueLong4) {
		set(idLong1, valueLong1);
		set(idLong2, valueLong2);
		set(idLong3, valueLong3);
		set(idLong4, valueLong4);
		return done(keyIfComplete, flags);
	}

	protected long collect313311(long cursor, long keyIfComplete, int flags, int idStr1, String valueStr1,
			int idStr2, String valueStr2, int idStr3, String valueStr3, int idBA1, byte[] valueBA1,
			int idLong1, long valueLong1, int idLong2, long valueLong2, int idLong3, long valueLong3,
			int idInt1, int valueInt1, int idInt2, int valueInt2, int idInt3, int valueInt3,
			int idFloat1, float valueFloat1, int idDouble1, double valueDouble1) {
		set(idStr1, valueStr1);
		set(idStr2, valueStr2);
		set(idStr3, valueStr3);
		set(idBA1, valueBA1);
		set(idLong1, valueLong1);
		set(idLong2, valueLong2);
		set(idLong3, valueLong3);
		set(idInt1, (long) valueInt1);
		set(idInt2, (long) valueInt2);
		set(idInt3, (long) valueInt3);
		set(idFloat1, valueFloat1);
		set(idDouble1, valueDouble1);
		return done(keyIfComplete, flags);
	}

	/**
	 * Stores the links of a to-many list after its source was put: targets not yet stored are put
	 * first, in this transaction. A list that was neither read nor changed keeps its stored links.
	 */
	@SuppressWarnings("unchecked")
	protected <TARGET> void checkApplyToManyToDb(List<TARGET> orders, Class<TARGET> targetClass) {
		if (!(orders instanceof ToMany) || !((ToMany<TARGET>) orders).internalIsResolved()) {
			return;
		}
		ToMany<TARGET> toMany = (ToMany<TARGET>) orders;
		EntityInfo<TARGET> target = tx.store.info(targetClass);
		long[] ids = new long[toMany.size()];
		for (int i = 0; i < ids.length; i++) {
			TARGET entity = toMany.get(i);
			ids[i] = target.getIdGetter().getId(entity);
			if (ids[i] == 0 || tx.store.row(target.getEntityId(), ids[i]) == null) {
				ids[i] = tx.createCursor(targetClass).put(entity);
			}
		}
		tx.store.link(toMany.internalRelationId(), entityInfo.getEntityId(), getId((T) toMany.internalSource()), ids);
	}

	private void set(int propertyId, Object value) {
		if (propertyId != 0) {
			mRow.put(propertyId, value);
		}
	}

	private long done(long key, int flags) {
		if ((flags & PUT_FLAG_COMPLETE) == 0) {
			return 0;
		}
		long id = tx.store.write(entityInfo, key, mRow);
		mRow = new HashMap<>();
		return id;
	}
}
