package com.britedex.widget.models.user

import com.britedex.widget.models.IModel
import com.britedex.widget.util.auth.AuthType

/**
 * Interface des données utilisateur
 */
interface IUser : IModel<String> {
    /**
     * Every field is nullable, so a user from newUser may hold none of them.
     */
    var userId: String?
    var name: String?
    var login: String?
    var icLnk: String?
    var authSystem: AuthType?

    /**
     * Verification si info user est complete
     */
    fun isUserComplete(): Boolean
}
