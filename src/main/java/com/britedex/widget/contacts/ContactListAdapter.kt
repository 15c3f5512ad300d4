/*
 * Supplies phone-number suggestions from the contacts provider to an AutoCompleteTextView.
 * runQueryOnBackgroundThread turns the typed text into a selection. If the text has digits, it
 * matches them against the normalized number. Otherwise it does a case-insensitive match on the
 * display name, and the rows come back sorted by name. newView and bindView fill each row with the
 * name, number, type label and a circular photo, and photos are cached per URI. getItemInfo turns
 * the row at a position into a ContactInfo. initTextView attaches the adapter with an empty
 * placeholder cursor, so the list shows nothing until the first query runs.
 */
package com.britedex.widget.contacts

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.database.AbstractCursor
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Filterable
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.cursoradapter.widget.CursorAdapter
import com.britedex.widget.R
import com.britedex.widget.util.ConverterUtil
import java.io.FileNotFoundException
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * The context is held only weakly, for the permission check. The content resolver is captured
 * once, at construction.
 */
class ContactListAdapter(
    context: Context, cursor: Cursor, autoRequery: Boolean,
    private val wContext: WeakReference<Context> = WeakReference(context),
    private val contentResolver: ContentResolver = context.contentResolver
) :
    CursorAdapter(context, cursor, autoRequery), Filterable {

    /**
     * Карта загруженных картинок.
     */
    private val contactImg = ConcurrentHashMap<String?, RoundedBitmapDrawable?>()

    /**
     * Becomes null once the Context has been collected, and the query then behaves as if
     * permission were denied.
     */
    private val context: Context?
        get() = wContext.get()

    /**
     * Returns null when the URI is null or loading fails. I/O errors are only logged, never
     * thrown.
     */
    private fun getPhoto(resolver: ContentResolver, photoUri: String?): Bitmap? {
        var bitmap: Bitmap? = null
        if (photoUri != null) {
            try {
                val imageUri = Uri.parse(photoUri)
                bitmap = MediaStore.Images.Media.getBitmap(resolver, imageUri)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return bitmap
    }

    /**
     * A custom label takes priority. A numeric type is turned into a localized string through
     * getTypeLabelResource. The result is null when both columns are null.
     */
    private fun getPhoneType(context: Context, cursor: Cursor): String? {
        var phoneType: String? = null
        if (!cursor.isNull(cursor.getColumnIndex(PH_LABEL))) {
            phoneType = getStringValue(cursor, PH_LABEL)
        } else if (!cursor.isNull(cursor.getColumnIndex(PH_TYPE))) {
            val ph_type = getIntValue(cursor, PH_TYPE)
            phoneType = context.resources.getString(
                ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(
                    ph_type
                )
            )

        }
        return phoneType
    }

    @Suppress("SpellCheckingInspection")
    private fun getStringValue(cursor: Cursor, strColumn: String): String? {
        // The column must be in PROJECTION, or the index is -1. A null column gives null.
        val dataIndex = cursor.getColumnIndex(strColumn)
        return cursor.getString(dataIndex)
    }

    @Suppress("SameParameterValue")
    private fun getIntValue(cursor: Cursor, strColumn: String): Int {
        val dataIndex = cursor.getColumnIndex(strColumn)
        return cursor.getInt(dataIndex)
    }

    private fun getLongValue(cursor: Cursor, strColumn: String): Long {
        val dataIndex = cursor.getColumnIndex(strColumn)
        return cursor.getLong(dataIndex)
    }

    /**
     * Only successfully loaded photos are cached, so a URI that fails to load is retried on every
     * bind.
     */
    private fun getContactPhoto(
        context: Context,
        cursor: Cursor
    ): RoundedBitmapDrawable? {
        val photoUrl =
            if (cursor.isNull(cursor.getColumnIndex(PH_PHOTO_URI))) null else getStringValue(
                cursor,
                PH_PHOTO_URI
            )
        var roundedBitmapDrawable: RoundedBitmapDrawable? = null
        if (photoUrl != null) {
            // The cache never holds null, so containsKey followed by get always returns a
            // drawable.
            if (contactImg.containsKey(photoUrl)) {
                roundedBitmapDrawable = contactImg[photoUrl]
            } else {
                val bitmap = getPhoto(contentResolver, photoUrl)
                if (bitmap != null) {
                    roundedBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(context.resources, bitmap)
                }
                if (roundedBitmapDrawable != null) {
                    roundedBitmapDrawable.isCircular = true
                    // ConcurrentHashMap не принимает null-значения
                    contactImg[photoUrl] = roundedBitmapDrawable
                }
            }
        }
        return roundedBitmapDrawable
    }

    private fun updateViewValue(view: View, context: Context, cursor: Cursor) {
        (view.findViewById<View>(R.id.txt_contact_name) as TextView).text =
            getStringValue(cursor, PH_DISPLAY_NAME)
        (view.findViewById<View>(R.id.txt_contact_phone) as TextView).text = getStringValue(
            cursor,
            PH_NUMBER
        )
        (view.findViewById<View>(R.id.txt_type_phone) as TextView).text =
            getPhoneType(context, cursor)
        val drawable = getContactPhoto(context, cursor)
        // The placeholder image must be set explicitly so that a recycled row does not keep the
        // previous contact's photo.
        if (drawable != null)
            (view.findViewById<View>(R.id.img_contact) as AppCompatImageView).setImageDrawable(drawable)
        else
            (view.findViewById<View>(R.id.img_contact) as AppCompatImageView).setImageResource(
                R.drawable.ic_contact_empty
            )
    }

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        updateViewValue(view, context, cursor)
    }

    /**
     * Binding here is repeated, because CursorAdapter's getView calls bindView after newView.
     */
    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        val listItemLayout =
            LayoutInflater.from(context).inflate(R.layout.list_item_contact, parent, false)
        updateViewValue(listItemLayout, context, cursor)
        return listItemLayout
    }

    /**
     * getItem positions the shared cursor at the row. It returns null when the adapter has no
     * data.
     */
    fun getItemInfo(position: Int): ContactInfo? {
        val cursor = getItem(position) as Cursor?
        return if (cursor != null) {
            var phoneNormalize: String? =
                if (cursor.isNull(cursor.getColumnIndex(PH_NORMALIZED_NUMBER))) null
                else getStringValue(cursor, PH_NORMALIZED_NUMBER)
            val phone = getStringValue(cursor, PH_NUMBER)
            // When the provider has no normalized number, ConverterUtil derives one from the raw
            // number.
            if (phoneNormalize == null || phoneNormalize.isEmpty()) {
                phoneNormalize = ConverterUtil.getPhoneNormalize(phone)
            }
            ContactInfo(
                getLongValue(cursor, PH_ID),
                getStringValue(cursor, PH_DISPLAY_NAME), phone, phoneNormalize
            )
        } else {
            null
        }
    }

    /**
     * This is the text placed in the field when a suggestion is chosen. A null name becomes an
     * empty string.
     */
    override fun convertToString(cursor: Cursor): String {
        return getStringValue(cursor, PH_DISPLAY_NAME) ?: ""
    }

    override fun runQueryOnBackgroundThread(constraint: CharSequence?): Cursor? {

        // If the context is gone, let yields null, which never equals PERMISSION_GRANTED.
        // Returning null then leaves the list empty.
        if (PackageManager.PERMISSION_GRANTED != context?.let {
                ContextCompat.checkSelfPermission(
                    it,
                    Manifest.permission.READ_CONTACTS
                )
            }) {
            return null
        }
        // A FilterQueryProvider set on the adapter replaces the built-in query entirely.
        val filter = filterQueryProvider
        if (filter != null) {
            return filter.runQuery(constraint)
        }

        var args: StringBuilder? = null
        var argsArray: Array<String>? = null
        if (constraint != null) {
            val str = constraint.toString()
            val normalize = ConverterUtil.getPhoneNormalize(str)


            // Input counts as a number when its normalized form contains at least one digit.
            // Non-digits are stripped and the rest is wrapped in * for a substring GLOB. For
            // example, if the normalized form is "+7912", the pattern is "*7912*".
            if (normalize != null && normalize.replace("\\D".toRegex(), "").isNotEmpty()) {
                if (!normalize.isEmpty()) {
                    args = StringBuilder()
                    args.append(PH_NORMALIZED_NUMBER).append(" GLOB ?")
                    argsArray = arrayOf("*" + normalize.replace("\\D".toRegex(), "") + "*")
                }
            } else {
                // GLOB is case-sensitive, so both the column and the input are upper-cased. For
                // example, "ann" becomes the pattern "*ANN*", which matches "Joanna".
                args = StringBuilder()
                args.append("UPPER(").append(PH_DISPLAY_NAME).append(") GLOB ?")
                argsArray = arrayOf("*" + str.uppercase(Locale.getDefault()) + "*")
            }
        }

        // A null constraint leaves the selection null, which returns every phone row. Sorting is
        // by PROJECTION[0], the display name.
        return contentResolver.query(
            CONTENT_URI, PROJECTION, args?.toString(), argsArray,
            "${PROJECTION[0]} ASC"
        )
    }

    companion object {
        private const val PH_ID = "_id"
        private const val PH_LOOKUP_KEY = "lookup"
        internal const val PH_NUMBER = "data1"
        private const val PH_DISPLAY_NAME = "display_name"
        private const val PH_PHOTO_URI = "photo_uri"
        private const val PH_TYPE = "data2"
        private const val PH_LABEL = "data3"
        private const val PH_NORMALIZED_NUMBER = "data4"

        /**
         * The first entry must stay the display name because the query sorts by it. All other
         * columns are looked up by name, so their order does not matter.
         */
        internal val PROJECTION = arrayOf(
            PH_DISPLAY_NAME,
            PH_NUMBER,
            PH_PHOTO_URI,
            PH_LOOKUP_KEY,
            PH_NORMALIZED_NUMBER,
            PH_ID, PH_LABEL,
            PH_TYPE
        )
        private val CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI

        /**
         * Подключение ListAdapter к AutoCompleteTextView.
         */
        internal fun initTextView(textView: AutoCompleteTextView) {
            val ctx = textView.context
            if (ctx != null) {
                val adapter = ContactListAdapter(
                    ctx, object : AbstractCursor() {
                        override fun getCount(): Int {
                            return 0
                        }

                        override fun getColumnNames(): Array<String> {
                            return PROJECTION
                        }

                        override fun getString(column: Int): String? {
                            return null
                        }

                        override fun getShort(column: Int): Short {
                            return 0
                        }

                        override fun getInt(column: Int): Int {
                            return 0
                        }

                        override fun getLong(column: Int): Long {
                            return 0
                        }

                        override fun getFloat(column: Int): Float {
                            return 0F
                        }

                        override fun getDouble(column: Int): Double {
                            return 0.0
                        }

                        override fun isNull(column: Int): Boolean {
                            return true
                        }

                    }, true
                )
                textView.setAdapter(adapter)
            }
        }
    }

}
