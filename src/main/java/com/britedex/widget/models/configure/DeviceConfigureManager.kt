/*
 * Saves, deletes and looks up DevConfigure records in an ObjectBox store. Each operation comes in
 * two forms. The direct form rejects null or empty input and rewraps any store exception as
 * ManagerException. The callback form runs the direct form through the DBUtilAsync executor, then
 * reports success, or error(0, null, null, e) plus a log line. Lookups share getQuery, which
 * filters only by id; getItems applies offset and limit to the result list in memory.
 */
package com.britedex.widget.models.configure

import android.util.Log
import com.britedex.widget.exception.ManagerException
import com.britedex.widget.models.IModel
import com.britedex.widget.models.IOperationAsync
import com.britedex.widget.util.DBUtilAsync
import io.objectbox.Box
import io.objectbox.BoxStore
import io.objectbox.query.QueryBuilder
import kotlin.math.min

class DeviceConfigureManager(private val provider: BoxStore): IDeviceConfigureManager {

    private val TAG = "DeviceDescManager"
    /**
     * Executor whose execute(Runnable) carries out every callback-based overload off the caller's
     * thread.
     */
    private val async = DBUtilAsync.i()

    /**
     * Fetched from the BoxStore on each access rather than cached in a field.
     */
    private val db:Box<DevConfigure>
        get() =  provider.boxFor(DevConfigure::class.java)

    private fun <CL_DATA : IModel<Long>> getDb(cls: Class<CL_DATA>): Box<CL_DATA> {
        return provider.boxFor(cls)
    }

    @Throws(ManagerException::class)
    override fun saveItem(item: DevConfigure?) {
        // A null item skips the let and reaches the elvis, so it fails as a ManagerException
        // wrapping a NullPointerException.
        item?.let {
            try {
                db.put(it)
            }catch (e:Exception){
                throw ManagerException(e)
            }
        }?:throw ManagerException(NullPointerException("item is null"))
    }

    override fun saveItem(item: DevConfigure?,
                          result: IOperationAsync<DevConfigure>?) {
        // The callback receives the same item that was passed in; a ManagerException goes to error
        // and is logged, and any other exception is not caught here.
        async.execute(Runnable {
            try {
                saveItem(item)
                result?.success(item)
            }catch (e:ManagerException){
                result?.error(0, null, null, e)
                Log.e(TAG, "saveItem error", e)
            }
        })
    }

    @Throws(ManagerException::class)
    override fun saveItems(items: List<DevConfigure>?) {
        // The check is true for a null list (null != false) and for an empty one, so both end in
        // the "null or empty" ManagerException.
        val send = if(items?.isEmpty()!=false) null else items
        send?.let {
            try {
                db.put(it)
            }catch (e:Exception){
                throw ManagerException(e)
            }
        }?:throw ManagerException(NullPointerException("items is null or empty"))
    }

    override fun saveItems(items: List<DevConfigure>?,
                           result: IOperationAsync<List<DevConfigure>>?) {
        async.execute(Runnable {
            try {
                saveItems(items)
                result?.success(items)
            }catch (e:ManagerException){
                result?.error(0, null, null, e)
                Log.e(TAG, "saveItems error", e)
            }
        })
    }

    @Throws(ManagerException::class)
    override fun deleteItem(item: DevConfigure?) {
        item?.let {
            try {
                // An item whose id is null makes the inner let yield null, which reaches the elvis
                // and throws the same "item is null" error as a null item.
                it.id?.let { id -> db.remove(id)}
            }catch (e:Exception){
                throw ManagerException(e)
            }
        }?:throw ManagerException(NullPointerException("item is null"))
    }

    override fun deleteItem(item: DevConfigure?,
                            result: IOperationAsync<DevConfigure>?) {
        async.execute(Runnable {
            try {
                deleteItem(item)
                result?.success(item)
            }catch (e:ManagerException){
                result?.error(0, null, null, e)
                Log.e(TAG, "deleteItem error", e)
            }
        })
    }

    @Throws(ManagerException::class)
    override fun deleteItems(items: List<DevConfigure>?) {
        // Same null-or-empty guard as saveItems; a non-empty list is removed by the ids of its
        // entities.
        val send = if (items?.isEmpty()!=false) null else items
        send?.let {
            try {
                db.remove(it)
            }catch (e:Exception){
                throw ManagerException(e)
            }
        }?:throw ManagerException(NullPointerException("items is null or empty"))
    }

    override fun deleteItems(items: List<DevConfigure>?,
                             result: IOperationAsync<List<DevConfigure>>?) {
        async.execute(Runnable {
            try {
                deleteItems(items)
                result?.success(items)
            }catch (e:ManagerException){
                result?.error(0, null, null, e)
                Log.e(TAG, "deleteItems error", e)
            }
        })
    }

    @Throws(ManagerException::class)
    override fun getItem(search: DeviceConfigureSearch?): DevConfigure? {
        search?.let {
            try {
                // Returns from getItem directly; findFirst gives null when nothing matches. A
                // search with no id matches every record, so the first stored one is returned.
                return getQuery(it).build().findFirst()
            }catch (e:Exception){
                throw ManagerException(e)
            }
        }
            ?: throw ManagerException(NullPointerException("search is null"))
    }

    override fun getItem(search: DeviceConfigureSearch?,
                         result: IOperationAsync<DevConfigure>?) {
        // With a null callback nothing is scheduled and the query never runs.
        result?.let {
            async.execute(Runnable {
                try {
                    it.success(getItem(search))
                }catch (e:ManagerException){
                    it.error(0, null, null, e)
                    Log.e(TAG, "getItem error", e)
                }
            })
        }
    }

    @Throws(ManagerException::class)
    override fun getItems(search: DeviceConfigureSearch?): List<DevConfigure>? {
        try {
            val query = getQuery(search)
            // A null search returns every record with no paging.
            if (search == null) return query.build().find()
            // Offset defaults to 0 when it is null or not positive.
            val offset = if(search.offset!=null && search.offset!! >0)
                search.offset!! else 0L
            // A missing or non-positive limit becomes the count of all matching records, so the
            // whole tail after offset is returned.
            val limit = if(search.limit!=null && search.limit!! >0) search.limit!!
            else getQuery(search).build().count()
            // A limit of 0 can only come from that count being 0, so an empty match gives null
            // rather than an empty list.
            return if(limit!=0L) {
                val out = query.build().find()
                if (offset < out.size)
                    // For example, 10 matches with offset 8 and limit 5 give subList(8, min(13,
                    // 10)), which is the last 2 records. An offset at or past the size gives null.
                    out.subList(offset.toInt(), min(offset + limit, out.size.toLong()).toInt())
                else null
            }
            else
                null
        }catch (e:Exception){
            throw ManagerException(e)
        }
    }

    override fun getItems(search: DeviceConfigureSearch?,
                          result: IOperationAsync<List<DevConfigure>>?) {
        // As in getItem, a null callback means no work is scheduled.
        result?.let {
            async.execute(Runnable {
                try {
                    it.success(getItems(search))
                }catch (e:ManagerException){
                    it.error(0, null, null, e)
                    Log.e(TAG, "getItems error", e)
                }
            })
        }
    }

    /**
     * Only search.id becomes a query condition; offset and limit are handled by the caller.
     */
    private fun getQuery(search: DeviceConfigureSearch?): QueryBuilder<DevConfigure> {
        val query = db.query()
        if(search==null) return query
        search.id?.let { query.equal(DevConfigure_.id, it) }

        return query
    }
}
