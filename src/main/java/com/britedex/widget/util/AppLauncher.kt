package com.britedex.widget.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Launch-intent lookup stands in for an install check, so packages without a launchable activity
 * count as absent.
 */
object AppLauncher {
    private fun getAppIntent(packageName: String, context: Context?): Intent? {
        return context?.packageManager?.getLaunchIntentForPackage(packageName)
    }

    /**
     * определяет есть ли приложение на устройстве
     * @return true - приложение есть / false - приложения нет
     */
    @JvmStatic
    fun appExist(packageName: String, context: Context): Boolean {
        return getAppIntent(packageName, context) != null
    }

    /**
     * открывает маркет для загрузки приложения с указанным packageName
     * @return true - открыт маркет / false - приложение есть, маркет не открываем
     */
    @JvmStatic
    fun runDownload(packageName: String, context: Context): Boolean {
        // An installed app means the market is not opened and false is returned.
        if (getAppIntent(packageName, context) != null)
            return false
        val intent = Intent(Intent.ACTION_VIEW)
        // Without NEW_TASK, starting from a context that is not an Activity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setData(Uri.parse("market://details?id=" + packageName))
        context.startActivity(intent);
        return true
    }

    /**
     * запускает приложение
     * @return true - запущено / false - не запущено
     */
    @JvmStatic
    fun runApp(packageName: String, context: Context): Boolean {
        getAppIntent(packageName, context)?.let {
            // NEW_TASK allows launching from a non-Activity context. SINGLE_TOP reuses an instance
            // already on top instead of stacking another.
            it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(it)
            return true
        }
        return false
    }
}
