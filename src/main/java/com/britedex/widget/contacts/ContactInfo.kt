package com.britedex.widget.contacts

/**
 * Информация о телефонном контакте.
 *
 */
class ContactInfo(
    var id: Long? = null,
    var name: String? = null,
    var phone: String? = null,
    var phoneNormalize: String? = null
)
