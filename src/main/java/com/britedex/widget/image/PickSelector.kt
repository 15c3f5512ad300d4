/*
 * Lets the user choose an image from the gallery and hands the result to a listener as a File.
 * pickImage stores the listener, then either asks for read permission or launches the picker. The
 * host activity must forward its permission and activity results to onRequestPermissionsResult and
 * onActivityResult, which resume or finish the flow. A returned bitmap is written as PNG to a
 * fixed cache file, while a returned content Uri is resolved to a file path.
 */
package com.britedex.widget.image

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.britedex.widget.R
import com.britedex.widget.util.FormUtil
import java.io.File
import java.io.FileOutputStream

/**
 * Picture selector
 */
class PickSelector
{
    // Held between pickImage and the result callbacks; null means no pick is pending.
    private var listener: IPickListener? = null

    interface IPickListener
    {
        fun change(fImg: File)
        fun error(msg: String, ex: java.lang.Exception)
    }

    /**
     * Haal context op
     */
    private val context: Activity?
        get()
        {
            return FormUtil.i()?.activity
        }

    /**
     * Is er een permissie om foto's te lezen
     */
    private val canRead: Boolean
        get()
        {
            // Reports no permission when there is no activity to check against.
            val a: Activity = context ?: return false
            return ContextCompat.checkSelfPermission(a, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Vraag permissie voor foto's
     */
    private fun requestStoragePermissions(code: Int)
    {
        val a: Activity = context ?: return
        ActivityCompat.requestPermissions(a, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), code)
    }

    /**
     * Get a temporary file for a picture of camera
     *
     * @return null in case of an error
     */
    private val tempFile: File? get()
    {
        val a: Activity = context ?: return null

        // Uses the same name every time, so each bitmap result overwrites the previous one.
        val bm = File(a.externalCacheDir, TEMP_IMAGE_NAME)
        bm.parentFile?.mkdirs()
        bm.deleteOnExit()
        return bm
    }

    /**
     * Open form to pick image
     */
    @Suppress("DEPRECATION")
    fun pickImage(listener: IPickListener)
    {
        this.listener = listener

        val a: Activity = context ?: return

        // Without read access the picker is not opened; the flow resumes in
        // onRequestPermissionsResult with this request code.
        if (!canRead) {
            requestStoragePermissions(PHOTO_PERMISSION_REQUEST)
            return
        }

        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        // The crop extras ask for a square 256 by 256 image returned in the result data.
        intent.putExtra("crop", "true")
        intent.putExtra("scale", true)
        intent.putExtra("outputX", 256)
        intent.putExtra("outputY", 256)
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 1)
        intent.putExtra("return-data", true)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile))

        a.startActivityForResult(intent, PHOTO_CHANGE)
    }

    /**
     * Fotoveranderingen van de gebruiker
     */
    fun onRequestPermissionsResult(requestCode: Int)
    {
        if (requestCode == PHOTO_PERMISSION_REQUEST)
        {
            // Grant results are not read; permission is checked again directly, and a grant
            // re-runs pickImage with the stored listener.
            if (canRead) {
                listener ?: return
                pickImage(listener!!)
            } else {
                listener = null
            }
            return
        }
    }

    @SuppressLint("Recycle")
    @Suppress("DEPRECATION")
    fun getPath(uri: Uri?): String?
    {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = uri?.let { context?.contentResolver?.query(it, projection, null, null, null) }
        // Without a cursor, for instance when the query returns null, the raw Uri path is returned
        // instead.
        return if (cursor != null)
        {
            val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            val ret = cursor.getString(column_index)
            cursor.close()
            ret
        }
        else uri?.path
    }

    @Suppress("DEPRECATION")
    fun onActivityResult(requestCode: Int, data: Intent?): Boolean
    {
        // With no pending pick, even this class's own request codes are reported as not handled.
        if (listener == null) return false

        if (requestCode == PHOTO_PERMISSION_REQUEST)
        {
            if (canRead) pickImage(listener!!)
            else listener = null
            return true
        }

        if (requestCode == PHOTO_CHANGE)
        {
            // The bitmap branch is taken only when the result has no Uri but carries a bitmap
            // under either extra key.
            if (data != null && data.data == null && (data.hasExtra("data") || data.hasExtra(IMAGE_DAT)))
            {
                var bm: Bitmap? = data.getParcelableExtra<Parcelable>("data") as Bitmap?
                if (bm == null) bm = data.getParcelableExtra<Parcelable>(IMAGE_DAT) as Bitmap?

                if (bm != null)
                {
                    val f = tempFile
                    if (f != null)
                    {
                        try {
                            val out = FileOutputStream(f)
                            // The quality argument of 100 does not change lossless PNG output.
                            bm.compress(Bitmap.CompressFormat.PNG, 100, out)
                            out.close()

                            listener!!.change(f)
                        }
                        catch (ex: Exception)
                        {
                            // A write failure is reported with a localized message, but only when
                            // an activity is still available.
                            val c = context
                            if (c != null)
                            {
                                val msg: String = c.getString(R.string.msg_error_photo_change)
                                listener!!.error(msg, ex)
                            }
                        }
                    }
                }
            }
            else if (data != null && data.data != null)
            {
                val path = getPath(data.data)
                // An empty or unresolved path produces no callback.
                if (path != null && path.isNotEmpty()) listener!!.change(File(path))
            }
            // Cleared on every PHOTO_CHANGE result, including a cancelled pick with null data,
            // where the listener receives no call.
            listener = null

            return true
        }

        // Other request codes are left for the host to handle.
        return false
    }

    companion object
    {
        private const val PHOTO_CHANGE = 40284
        const val PHOTO_PERMISSION_REQUEST = 40283
        private const val IMAGE_DAT = "dat"

        private const val TEMP_IMAGE_NAME = "tmpImg"
    }
}
