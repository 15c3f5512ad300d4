/*
 * Stores, deletes and looks up device descriptions in an object database. Each blocking method
 * checks its input, runs one box operation and wraps any failure in ManagerException. Each
 * overload that takes a callback passes the same work to the shared async helper and reports the
 * outcome through the callback. On failure it uses error code 0 and writes a log line. Searches go
 * through getQuery, which turns non-null search fields into equality conditions, and getItems
 * pages the sorted results in memory.
 */
package com.britedex.widget.models.device

import android.util.Log

import com.britedex.widget.exception.ManagerException
import com.britedex.widget.models.IModel
import com.britedex.widget.models.IOperationAsync
import com.britedex.widget.util.DBUtilAsync

import io.objectbox.Box
import io.objectbox.BoxStore
import io.objectbox.query.QueryBuilder

class DeviceDescManager(private val provider: BoxStore): IDeviceDescManager {
    private val TAG = "DeviceDescManager"

    /**
     * Shared helper that every callback overload passes its Runnable to.
     */
    private val async = DBUtilAsync.i()

    private fun getDb(): Box<DeviceDesc> = provider.boxFor(DeviceDesc::class.java)

    private fun <CL_DATA: IModel<Long>> getDb(cls: Class<CL_DATA>): Box<CL_DATA> = provider.boxFor(cls)

    @Throws(ManagerException::class)
    override fun saveItem(item: DeviceDesc?) {
        // A null item is reported as a ManagerException wrapping a NullPointerException rather
        // than ignored.
        if (item == null) throw ManagerException(NullPointerException("item is null"))
        try {
            getDb().put(item)
        } catch (e: Exception) {
            throw ManagerException(e)
        }
    }

    /**
     * The callback may be null; the save still runs and only the reporting is skipped. On success
     * the callback receives the same item object that was passed in.
     */
    override fun saveItem(item: DeviceDesc?, result: IOperationAsync<DeviceDesc>?) {
        async.execute(object : Runnable{
            override fun run() {
                try {
                    saveItem(item)
                    result?.success(item)
                } catch (e: ManagerException) {
                    result?.error(0, null, null, e)
                    Log.e(TAG, "saveItem error", e)
                }
            }

        })
    }

    @Throws(ManagerException::class)
    override fun saveItems(items: List<DeviceDesc>?) {
        // An empty list is rejected the same way as null, so callers must check before saving
        // nothing.
        if (items == null || items.isEmpty()) throw ManagerException(NullPointerException("items is null or empty"))
        try {
            getDb().put(items)
        } catch (e: Exception) {
            throw ManagerException(e)
        }
    }

    override fun saveItems(items: List<DeviceDesc>?, result: IOperationAsync<List<DeviceDesc>>?) {
        async.execute(object : Runnable{
            override fun run() {
                try {
                    saveItems(items)
                    result?.success(items)
                } catch (e: ManagerException) {
                    result?.error(0, null, null, e)
                    Log.e(TAG, "saveItems error", e)
                }
            }

        })
    }

    @Throws(ManagerException::class)
    override fun deleteItem(item: DeviceDesc?) {
        if (item == null) throw ManagerException(NullPointerException("item is null"))
        try {
            // An item without an id has nothing to remove, so the method returns without error and
            // the async overload still reports success.
            getDb().remove(item.id ?: return)
        } catch (e: Exception) {
            throw ManagerException(e)
        }
    }

    override fun deleteItem(item: DeviceDesc?, result: IOperationAsync<DeviceDesc>?) {
        async.execute(object : Runnable{
            override fun run() {
                try {
                    deleteItem(item)
                    result?.success(item)
                } catch (e: ManagerException) {
                    result?.error(0, null, null, e)
                    Log.e(TAG, "deleteItem error", e)
                }
            }

        })
    }

    @Throws(ManagerException::class)
    override fun deleteItems(items: List<DeviceDesc>?) {
        if (items == null || items.isEmpty()) throw ManagerException(NullPointerException("items is null or empty"))
        try {
            getDb().remove(items)
        } catch (e: Exception) {
            throw ManagerException(e)
        }
    }

    override fun deleteItems(items: List<DeviceDesc>?, result: IOperationAsync<List<DeviceDesc>>?) {
        async.execute(object : Runnable{
            override fun run() {
                try {
                    deleteItems(items)
                    result?.success(items)
                } catch (e: ManagerException) {
                    result?.error(0, null, null, e)
                    Log.e(TAG, "deleteItems error", e)
                }
            }

        })
    }

    @Throws(ManagerException::class)
    override fun getItem(search: DeviceDescSearch?): DeviceDesc? {
        if (search == null) throw ManagerException(NullPointerException("search is null"))
        return try {
            getQuery(search).build().findFirst()
        } catch (e: Exception) {
            throw ManagerException(e)
        }
    }

    override fun getItem(search: DeviceDescSearch?, result: IOperationAsync<DeviceDesc>?) {
        // Unlike the save and delete overloads, a null callback means no query runs at all, since
        // there is nowhere to send the result.
        result?.let {
            async.execute(object : Runnable{
                override fun run() {
                    try {
                        it.success(getItem(search))
                    } catch (e: ManagerException) {
                        it.error(0, null, null, e)
                        Log.e(TAG, "getItem error", e)
                    }
                }

            })
        }
    }

    @Throws(ManagerException::class)
    override fun getItems(search: DeviceDescSearch?): List<DeviceDesc>? {
        return try {
            val _query = getQuery(search)
            // With no search the whole box is returned unsorted, with no paging.
            if (search === null) {
                return _query.build().find()
            }
            // A null or non-positive offset means start at 0.
            val _offset = if ((search.offset ?: 0L) <= 0L) 0L else search.offset!!
            // A null or non-positive limit means no limit: a second query from the same search
            // counts all matches, so zero matches gives null rather than an empty list.
            val _limit = if ((search.limit ?: 0L) <= 0L) getQuery(search).build().count() else search.limit!!
            return if (_limit == 0L) null else {
                val _list = _query.build().find()
                // Paging is done on the full result list. With 6 matches, offset 5 and limit 3
                // give subList(5, 6), which is one item, while offset 6 gives null. The returned
                // list is a view into the found list.
                if (_offset >= _list.size) null else _list.subList(_offset.toInt(), kotlin.math.min(_offset + _limit, _list.size.toLong()).toInt())
            }
        } catch (e: Exception) {
            throw ManagerException(e)
        }
    }

    override fun getItems(
        search: DeviceDescSearch?,
        result: IOperationAsync<List<DeviceDesc>>?,
    ) {
        result?.let { op ->
            async.execute(object : Runnable{
                override fun run() {
                    try {
                        op.success(getItems(search))
                    } catch (e: ManagerException) {
                        op.error(0, null, null, e)
                        Log.e(TAG, "getItems error", e)
                    }
                }

            })
        }

    }

    /**
     * Only non-null search fields become equality conditions, with and placed before each one
     * after the first; offset and limit are not used here.
     */
    private fun getQuery(search: DeviceDescSearch?): QueryBuilder<DeviceDesc> {
        val _queryBuild = getDb().query()
        if (search === null) {
            return _queryBuild
        }

        var _hasCondition = false;
        if (search.id != null) {
            _queryBuild.equal(DeviceDesc_.id, search.id!!); _hasCondition = true
        }
        if (search.address != null) {
            if (_hasCondition) _queryBuild.and();
            _queryBuild.equal(DeviceDesc_.address, search.address!!); _hasCondition = true
        }
        if (search.type != null) {
            if(_hasCondition) _queryBuild.and();
            // The type column holds a string, so the enum is compared by its name.
            _queryBuild.equal(DeviceDesc_.type, search.type?.name!!); _hasCondition = true
        }
        if (search.userId != null) {
            if (_hasCondition) _queryBuild.and();
            _queryBuild.equal(DeviceDesc_.userId, search.userId!!); _hasCondition = true
        }
        if (search.lastSelect != null) {
            if (_hasCondition) _queryBuild.and();
            _queryBuild.equal(DeviceDesc_.lastSelect, search.lastSelect!!)
        }
        // Every non-null search is sorted by dateSelect descending, so the most recent selection
        // comes first and getItem's findFirst picks it.
        _queryBuild.orderDesc(DeviceDesc_.dateSelect)
        return _queryBuild
    }
}
