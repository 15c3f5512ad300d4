package com.britedex.widget.models.user

import com.britedex.widget.models.ISearch

/**
 * Interface des données de la class User search
 */
interface IUserSearch: ISearch<String>
