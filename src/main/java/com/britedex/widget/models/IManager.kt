/*
 * Contract for data managers over models keyed by CL_PK and found through CL_SEARCH criteria.
 * Every read, save and delete comes in two forms: the plain form returns its result or throws
 * ManagerException, and the overload with an IOperationAsync reports its outcome through that
 * callback. All parameters are nullable, so implementations must decide how to treat a null item,
 * list or search.
 */
package com.britedex.widget.models

import com.britedex.widget.exception.ManagerException

interface IManager<CL_PK, CL_DATA: IModel<CL_PK>, CL_SEARCH: ISearch<CL_PK>> {

  @Throws(ManagerException::class)
  fun getItem(search: CL_SEARCH?): CL_DATA?

  @Throws(ManagerException::class)
  fun getItems(search: CL_SEARCH?): List<CL_DATA>?

  @Throws(ManagerException::class)
  fun saveItem(item: CL_DATA?)

  @Throws(ManagerException::class)
  fun saveItems(items: List<CL_DATA>?)

  @Throws(ManagerException::class)
  fun deleteItem(item: CL_DATA?)

  @Throws(ManagerException::class)
  fun deleteItems(items: List<CL_DATA>?)

  /**
   * These async overloads return nothing, so results arrive only through the result callback's
   * success or error, and that callback may be null.
   */
  @Throws(ManagerException::class)
  fun getItem(search: CL_SEARCH?, result: IOperationAsync<CL_DATA>?)

  @Throws(ManagerException::class)
  fun getItems(search: CL_SEARCH?, result: IOperationAsync<List<CL_DATA>>?)

  @Throws(ManagerException::class)
  fun saveItem(item: CL_DATA?, result: IOperationAsync<CL_DATA>?)

  @Throws(ManagerException::class)
  fun saveItems(items: List<CL_DATA>?, result: IOperationAsync<List<CL_DATA>>?)

  @Throws(ManagerException::class)
  fun deleteItem(item: CL_DATA?, result: IOperationAsync<CL_DATA>?)

  @Throws(ManagerException::class)
  fun deleteItems(items: List<CL_DATA>?, result: IOperationAsync<List<CL_DATA>>?)
}
