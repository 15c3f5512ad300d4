package com.britedex.widget.contacts

/**
 * Отслеживание события, при смене выбранного контакта.
 *
 */
interface ContactChangeListener {

    /**
     * Receives the newly chosen contact. Any of its fields may be null.
     */
    fun onContactChange(contactInfo: ContactInfo)

}
