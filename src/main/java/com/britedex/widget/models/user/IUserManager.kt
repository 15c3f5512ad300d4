/*
 * User manager contract over String ids. It adds creating an empty user, nullable cloning, and
 * lookup by id, which may throw ManagerException.
 */
package com.britedex.widget.models.user

import com.britedex.widget.exception.ManagerException
import com.britedex.widget.models.IManager

interface IUserManager<CL_USER: IUser, CL_SEARCH: IUserSearch>
    : IManager<String,CL_USER,CL_SEARCH> {
    fun newUser(): CL_USER
    fun cloneUser(user: CL_USER?): CL_USER?
    @Throws(ManagerException::class)
    fun getItem(userId: String?): CL_USER?
}
