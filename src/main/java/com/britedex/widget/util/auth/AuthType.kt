/*
 * Maps the provider identifier strings that a backend reports onto the sign-in types the app
 * knows.
 */
package com.britedex.widget.util.auth

import java.util.Locale

enum class AuthType(private val desc: String) {

    EMAIL("PASSWORD"),
    GOOGLE("GOOGLE.COM"),
    FACEBOOK("FACEBOOK.COM"),
    TWITTER("TWITTER.COM");

    companion object {
        fun valOf(name: String?): AuthType? {
            return name?.let {
                // Matching ignores case and drops leading and trailing whitespace or control
                // characters. For example, " google.com " gives GOOGLE, while unknown or null
                // input gives null.
                val uName = it.uppercase(Locale.getDefault()).trim { c -> c <= ' ' }
                for( e in values()) {
                    if(e.desc == uName) return e
                }
                null
            }
        }
    }

}
