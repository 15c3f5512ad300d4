package com.britedex.widget.engine

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.annotation.StringRes

import com.britedex.neurosdk.Device
import com.britedex.neurosdk.channels.ChannelType
import com.britedex.widget.R
import com.britedex.widget.exception.ExceptionBase
import com.britedex.widget.exception.ManagerException
import com.britedex.widget.models.device.DeviceDesc
import com.britedex.widget.models.device.DeviceDescSearch
import com.britedex.widget.models.json.JSONLoader
import com.britedex.widget.models.provider.DBFab
import com.britedex.widget.presenter.ActivityParam
import com.britedex.widget.presenter.ActivityType
import com.britedex.widget.presenter.FormMap
import com.britedex.widget.presenter.appsite.AppSiteBrainbitActivity
import com.britedex.widget.presenter.search.ActivityParamDevSearch
import com.britedex.widget.presenter.search.DevSearchActivity
import com.britedex.widget.service.ISelectedDevice
import com.britedex.widget.service.ISrvCallback
import com.britedex.widget.service.SrvFab
import com.britedex.widget.service.conf.DevConf
import com.britedex.widget.service.disp.ServiceNotify
import com.britedex.widget.service.models.ChannelCustomType
import com.britedex.widget.service.models.DevElState
import com.britedex.widget.service.models.DeviceType
import com.britedex.widget.service.models.IChannelData
import com.britedex.widget.service.models.IDevCallback
import com.britedex.widget.service.processing.DevHolderManager
import com.britedex.widget.util.FormUtil

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object WidgetEngine {

    /**
     * Holds the Future of the last configuration load started by init. setConfigure waits on it;
     * while it is null there is nothing to wait for.
     */
    private val loadDevConfTask = AtomicReference<Future<*>>()
    /**
     * Two worker threads run the configuration loads started by init.
     */
    private val es: ExecutorService = Executors.newFixedThreadPool(2)

    /**
     * Инициализация прикладного объекта
     *
     * @param application           приложение
     * @param idRes идентификатор файла с конфигурацией устройств
     */
    @JvmStatic
    fun init(application: Application, @RawRes idRes: Int? = null) {
        // Repeated init calls register the forms only once, but every call with a resource id
        // still starts a new load.
        if (!FormUtil.isInit()) {
            FormUtil.init(application)
            FormMap.i()
                    .putFormClass(R.layout.activity_dev_search, DevSearchActivity::class.java, ActivityType.DEV_SEARCH)
            FormMap.i()
                    .putFormClass(R.layout.activity_app_site_brainbit, AppSiteBrainbitActivity::class.java, ActivityType.APP_SITE_BB)
        }
        // загрузка конфигурации устройств выполняется асинхронно
        idRes?.let {
            // Checked again because FormUtil.init may not have completed initialisation. In that
            // case no load is started.
            if (FormUtil.isInit()) {
                // Each init call with a resource id replaces the stored Future, so setConfigure
                // waits only for the most recent load.
                loadDevConfTask.lazySet(
                        es.submit(Runnable {
                            // An exception from loadDevConfigure is not logged here. It is kept in
                            // the Future and comes out of get() in setConfigure.
                            if (loadDevConfigure(it)) {
                                Log.d("LOADED_DEV_CONF", "OK")
                            } else {
                                Log.d("LOADED_DEV_CONF", "FAILED")
                            }
                        }))
            }
        }

    }

    @JvmStatic
    fun setServiceIcon(@DrawableRes icDevService: Int) {
        ServiceNotify.icNotifyBlind = icDevService
    }

    /**
     * Создание стандартного шаблона для объекта ISrvCallback
     */

    internal fun createSrvCallback(): ISrvCallback {
        // Default callback: close does nothing and checkInit always reports success.
        return object : ISrvCallback {
            override fun close() {
            }

            override fun checkInit(context: Context): Boolean {
                return true
            }

        }
    }

    /**
     * Запуск сервиса.
     *
     * @param autoClose                 флаг, если
     *                                  true - происходит закрытие сервиса при закрытии всех активити, связанных с сервисом
     *                                  и отключение всех девайсов. При false сервис не закрывается
     *
     * @param autoCloseApplication      флаг автоматического закрытия приложения, связанного с сервисом
     * @param srvCallback               интерфейс callback-а, для проверки фунций сервиса
     */
    @JvmStatic
    fun startService(autoClose: Boolean, autoCloseApplication: Boolean, srvCallback: ISrvCallback) {
        // Without an application context (FormUtil not initialised) the call does nothing.
        FormUtil.getApplicationContext()?.let {
            SrvFab.i().startService(it, autoClose, autoCloseApplication, srvCallback)
        }
    }

    /**
     * Запуск сервиса в синхронном режиме.
     *
     * @param autoClose                 флаг, если
     *                                  true - происходит закрытие сервиса при закрытии всех активити, связанных с сервисом
     *                                  и отключение всех девайсов. При false сервис не закрывается
     *
     * @param autoCloseApplication      флаг автоматического закрытия приложения, связанного с сервисом
     * @param srvCallback               интерфейс callback-а, для проверки фунций сервиса
     * @return                          true - служба стартовала, false - нет
     */
    @JvmStatic
    fun startServiceSync(autoClose: Boolean, autoCloseApplication: Boolean, srvCallback: ISrvCallback): Boolean {

        // Without an application context nothing is started and false is returned. Otherwise the
        // result is whatever SrvFab.waitInit reports.
        startService(autoClose, autoCloseApplication, srvCallback)
        FormUtil.getApplicationContext()?.let {
            return SrvFab.i().waitInit(it)
        }
        return false
    }

    /**
     * Запуск сервиса.
     *
     */
    @JvmStatic
    fun startService() {
        FormUtil.getApplicationContext()?.let {
            // Same as the full overload with autoClose and autoCloseApplication both true and the
            // default callback.
            SrvFab.i().startService(it, true, true, createSrvCallback())
        }
    }

    /**
     * Запуск сервиса в синхронном режиме.
     *
     * @return                          true - служба стартовала, false - нет
     */
    @JvmStatic
    fun startServiceSync(): Boolean {
        startService()
        FormUtil.getApplicationContext()?.let {
            return SrvFab.i().waitInit(it)
        }
        return false
    }

    /**
     * Остановка сервиса
     *
     * @param stopApplication      флаг автоматического закрытия приложения, связанного с сервисом
     */
    @JvmStatic
    fun stopService(stopApplication: Boolean) {

        FormUtil.getApplicationContext()?.let {
            SrvFab.i().stopService(it, stopApplication)
        }
    }


    /**
     * Проверка состояния сервиса.
     *
     * @return          true - сервис запущен и можно пользоваться его функциями, false - нет
     */
    @JvmStatic
    fun isServiceRunning(): Boolean {
        return SrvFab.i().isServiceRunning
    }

    /**
     * Загрузка конфигураций устройств из ресурсного файла. Выполняет в синхронном режиме
     *
     * @param idRes         идентификатор файла с конфигурацией устройств
     *
     * @return              true - синхронизация прошла удачно, false - с ошибками
     */
    @JvmStatic
    @Throws(ExceptionBase::class)
    fun loadDevConfigure(@RawRes idRes: Int): Boolean {
        return JSONLoader.i().saveDeviceConfigure(idRes)
    }

    /**
     * Установка конфигурации для работы с определенным устройством.
     *
     * Предварительно необходимо вызвать @see #loadDevConfigure(int)
     * @param deviceType             тип устройства для поиска
     * @param confId                 идентификатор конфигурации устройства
     */
    @JvmStatic
    fun setConfigure(deviceType: DeviceType, confId: Long) {

        // если асинхронная загрузка еще не завершена, ожидаем ее завершения не дольше секунды
        loadDevConfTask.get()?.let { runLdTask ->
            if (!runLdTask.isDone) {
                // Waits at most one second for the pending load. On timeout, on a failed load (the
                // Future wraps its exception) or on interruption, this returns without changing
                // the device type or the configuration id.
                try {
                    runLdTask.get(1, TimeUnit.SECONDS)
                } catch (e: Exception) {
                    return
                }
            }
        }
        // The device type is switched before the configuration id is set.
        DevHolderManager.i().change(deviceType)
        DevHolderManager.i().setDevConfCurrent(confId)
    }

    /**
     * Запрос флага установки конфигурации для работы с устройством.
     *
     * @return                true - конфигурация установлена, false - нет
     */
    @JvmStatic
    fun isConfigureSet(): Boolean {
        return DevHolderManager.i().isConfigureSet()
    }

    /**
     * Старт активити для поиска устройства. Если сервис запущен и есть связанное с ним устройство,
     * то активити поиска не открывается.
     *
     * @param nextActivityParam         объект стартового активити
     * @param force                     true - всегда открывается активити поиска, false - нет
     */
    @JvmStatic
    fun startActivitySearch(nextActivityParam: ActivityParamDevSearch, force: Boolean) {

        // Runs before any screen is chosen, so this call can block the caller for up to one second
        // while a configuration load finishes.
        setConfigure(nextActivityParam.deviceType, nextActivityParam.deviceConfigId)
        val activityType = ActivityType.DEV_SEARCH

        // With force set to true, the connection check is skipped and the search screen always
        // opens.
        if (!force && SrvFab.i().isDevConnected(FormUtil.i()?.activity)) {
            // устройство подключено
            if (nextActivityParam.openAppSite && nextActivityParam.deviceType == DeviceType.BRAINBIT) {
                val nextActP = ActivityParam(
                        ActivityType.APP_SITE_BB,
                        isFinish = false,
                        isClearHistory = false
                )
                nextActP.bundle = Bundle()
                // The requested screen's parameters are nested under this key so the intermediate
                // screen can open them afterwards. forResult is copied so the final result still
                // reaches the caller.
                nextActP.bundle!!.putParcelable("PARAM_FORM_NEXT", nextActivityParam)
                nextActP.forResult = nextActivityParam.forResult
                FormUtil.i()?.openActivity(nextActP)
            } else {
                FormUtil.i()?.openActivity(nextActivityParam)
            }
            return
        }
        val nextActP = ActivityParam(
                activityType,
                isFinish = false,
                isClearHistory = false
        )
        nextActP.bundle = Bundle()
        // Uses the same key as the app site branch, so the search screen reads the next screen's
        // parameters the same way.
        nextActP.bundle!!.putParcelable("PARAM_FORM_NEXT", nextActivityParam)
        nextActP.forResult = nextActivityParam.forResult
        FormUtil.i()?.openActivity(nextActP)

    }

    @JvmStatic
    fun startActivitySearch(nextActivityParam: ActivityParamDevSearch) {
        startActivitySearch(nextActivityParam, false)
    }

    /**
     * Добавление callback интерфейса @see IDevCallback устройству.
     *
     * @param callback           экземпляр @see IDevCallback
     * @param address            адрес устройства, если null то берется текущее
     */
    @JvmStatic
    @JvmOverloads
    fun addDevCallback(callback: IDevCallback, address: String? = null) {
        // A null activity or a null address is passed on unchanged, and SrvFab decides how to
        // handle it.
        SrvFab.i().addDevProcessCb(FormUtil.i()?.activity, address, callback)
    }

    /**
     * Удаление callback интерфейса @see IDevCallback
     *
     * @param callback           экземпляр @see IDevCallback
     * @param address            адрес устройства, если null то берется текущее
     */
    @JvmStatic
    @JvmOverloads
    fun removeDevCallback(callback: IDevCallback, address: String? = null) {
        SrvFab.i().removeProcessDevCb(FormUtil.i()?.activity, address, callback)
    }

    /**
     *   Установка callback для работы с каналами
     * @param channelType          тип канала
     * @param callback             callback интерфейс IChannelData типа данных, который соответствует типу канала
     * @param channelId            уникальный идентификатор (имя) канала
     * @param address              адрес устройства, если null то берется текущее
     */
    @JvmStatic
    @JvmOverloads
    fun <T> addChannelDataCallback(channelType: ChannelType, callback: IChannelData<T>, channelId: String?, address: String? = null): Boolean {
        // The result is the one reported by SrvFab for the registration.
        return SrvFab.i().addChannelDataCallback(FormUtil.i()?.activity, channelType, callback, channelId, address)
    }
    /**
     *  Удаление callback для работы с каналами
     * @param channelType          тип канала
     * @param callback             callback интерфейс IChannelData типа данных, который соответствует типу канала
     * @param channelId            уникальный идентификатор (имя) канала
     * @param address              адрес устройства, если null то берется текущее
     */
    @JvmStatic
    @JvmOverloads
    fun <T> removeChannelDataCallback(channelType: ChannelType, callback: IChannelData<T>, channelId: String?, address: String? = null) {
        SrvFab.i().removeChannelDataCallback(FormUtil.i()?.activity, channelType, callback, channelId, address)
    }

    /**
     *   Установка callback для работы с пользовательскими каналами
     * @param channelType          пользовательский тип канала
     * @param callback             callback интерфейс IChannelData типа данных, который соответствует типу канала
     * @param channelId            уникальный идентификатор (имя) канала
     * @param address              адрес устройства, если null то берется текущее
     */
    @JvmStatic
    @JvmOverloads
    fun <T> addChannelDataCallback(channelType: ChannelCustomType, callback: IChannelData<T>, channelId: String?, address: String? = null): Boolean {
        return SrvFab.i().addChannelDataCallback(FormUtil.i()?.activity, channelType, callback, channelId, address)
    }
    /**
     *  Удаление callback для работы с пользовательскими каналами
     * @param channelType          пользовательский тип канала
     * @param callback             callback интерфейс IChannelData типа данных, который соответствует пользовательскому типу канала
     * @param channelId            уникальный идентификатор (имя) канала
     * @param address              адрес устройства, если null то берется текущее
     */
    @JvmStatic
    @JvmOverloads
    fun <T> removeChannelDataCallback(channelType: ChannelCustomType, callback: IChannelData<T>, channelId: String?, address: String? = null) {
        SrvFab.i().removeChannelDataCallback(FormUtil.i()?.activity, channelType, callback, channelId, address)
    }

    /**
     * Запуск сигнала (измерение)
     *
     * @param address адрес устройства, если null то берется текущее
     *
     * @return true команда отправлена на исполнение, false команда не отправлена на исполнение
     */
    @JvmStatic
    @JvmOverloads
    fun startSignal(address: String? = null): Boolean {
        // The returned flag only says whether the command was sent, not whether measurement
        // started.
        return SrvFab.i().startSignal(FormUtil.i()?.activity, address)
    }

    /**
     * Остановка сигнала (измерение)
     *
     * @param address адрес устройства, если null то берется текущее
     *
     * @return true команда отправлена на исполнение, false команда не отправлена на исполнение
     */
    @JvmStatic
    @JvmOverloads
    fun stopSignal(address: String? = null): Boolean {
        return SrvFab.i().stopSignal(FormUtil.i()?.activity, address)
    }

    /**
     * Запрос списка активных обработчиков устройств
     *
     * @return                          коллекция конфигураций устройств
     */
    @JvmStatic
    fun getDevProcessList(): Collection<DevConf> = SrvFab.i().getDevProcessList(FormUtil.i()?.activity)

    /**
     *  Удаление сообщений с устройства отображения состояния (BLIND)
     */
    @JvmStatic
    fun clearBlind() {
        SrvFab.i().clearBlind(FormUtil.i()?.activity)
    }

    /**
     * Отправка сообщения с устройства (BLIND)
     *
     * @param msgId             идентификатор ресурсной строки,
     * @param formatArgs        аргументы в строку
     */
    @JvmStatic
    fun sentNotifyBlind(@StringRes msgId: Int?, vararg formatArgs: Any) {
        SrvFab.i().sentNotifyBlind(FormUtil.i()?.activity, msgId, *formatArgs)
    }

    /**
     * Отправка сообщения с устройства (BLIND)
     *
     * @param msg              строка
     */
    @JvmStatic
    fun sentNotifyBlind(msg: String) {
        SrvFab.i().sentNotifyBlind(FormUtil.i()?.activity, msg)
    }

    /**
     * Очистит на данный момент активное устройство для записи - остановка
     * действующего сканирования и очищение прошлого устройства
     */
    @JvmStatic
    fun clearCurrentDevs() {
        // Scanning is stopped before the current device is cleared.
        DevHolderManager.i().stopScan()
        DevHolderManager.i().clearCurrentDevs()
    }
    /**
     *  Получить адрес текущего устройства
     *
     * @return                         адрес
     */
    @JvmStatic
    fun getSelectedDevAddress() = DevHolderManager.i().getCurrentAddress()

    /**
     *  Получить тип текущего устройства
     * @return                         тип устройства
     */
    @JvmStatic
    fun getSelectedDevType() = DevHolderManager.i().getCurrentType()

    /**
     *  Возвращает флаг, подключено ли устройство
     *
     * @return                        true - устройство связано с обработчиком, false - нет
     */
    @JvmStatic
    fun isSelectedDevConnected() = DevHolderManager.i().isDevSelectedConnected()

    /**
     *  Получить уровень зарядки активного устройства
     *
     * @return                         уровень зарядки (%)
     */
    @JvmStatic
    fun getSelectedDevPower(): Int? {
        // Returns null when the selected device is not connected or the service holds no wrapper
        // for its address.
        if (isSelectedDevConnected()) {
            SrvFab.i().getDevWrap(FormUtil.i()?.activity, getSelectedDevAddress())?.let {
                return it.getBatteryValue()
            }
        }
        return null
    }

    /**
     *  Получить текущее активное устройство.
     *  Возвращает null, если устройство не подключено к сервису
     * @return                         устройство
     */
    @JvmStatic
    fun getSelectedDev(): Device? {
        // Same rules as getSelectedDevPower: null unless the device is connected and a wrapper
        // exists.
        if (isSelectedDevConnected()) {
            SrvFab.i().getDevWrap(FormUtil.i()?.activity, getSelectedDevAddress())?.let {
                return it.device
            }
        }
        return null
    }


    /**
     *  Метод просмотра последних подключенных устройств из БД
     *
     * @param deviceType          фильтр поиска по типу устройства
     * @param userId              уникальный идентификатор пользователя
     */
    @JvmStatic
    @Throws(ManagerException::class)
    fun getDevHistory(deviceType: DeviceType?, userId: String? = null): List<DeviceDesc> {
        val devDescSearch: DeviceDescSearch?
        devDescSearch = if (deviceType != null || !TextUtils.isEmpty(userId)) {
            DeviceDescSearch()
        } else {
            null
        }
        devDescSearch?.type = deviceType
        devDescSearch?.userId = userId
        // A missing manager or a null result both give an empty list.
        return DBFab.deviceDescManager?.getItems(devDescSearch) ?: emptyList()
    }

    @JvmStatic
    @Throws(ManagerException::class)
    fun getDevHistory(deviceType: DeviceType): List<DeviceDesc> {
        return getDevHistory(deviceType, null)
    }

    @JvmStatic
    @Throws(ManagerException::class)
    fun getDevHistory(): List<DeviceDesc> {
        return getDevHistory(null, null)
    }

    /**
     *  Метод удаления данных про последних подключенных устройствах из БД
     *
     * @param address                  адрес устройства
     * @param userId                   уникальный идентификатор пользователя
     */
    @JvmStatic
    @JvmOverloads
    @Throws(ManagerException::class)
    fun removeDevHistory(address: String, userId: String? = null): Boolean {

        val deviceDescManager = DBFab.deviceDescManager
        if (deviceDescManager != null) {
            val descSearch = DeviceDescSearch()
            descSearch.address = address
            descSearch.userId = userId
            // Returns true whenever getItems gives a list, even an empty one. It returns false
            // when there is no manager or the result is null.
            deviceDescManager.getItems(descSearch)?.let {
                for (dd in it){
                    deviceDescManager.deleteItem(dd)
                    // Clearing the current device compares only the type and the lastSelect flag,
                    // not the address.
                    if (dd.type == DevHolderManager.i().getCurrentType() && dd.lastSelect) {
                        clearCurrentDevs()
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * Выбор устройства и синхронизация с состоянием обработчика
     *
     * @param deviceType                    тип устройства
     * @param address                       адрес устройства
     * @param selectedDeviceCallback        callback
     */

    @JvmStatic
    fun selectDevice(deviceType: DeviceType, address: String, selectedDeviceCallback: ISelectedDevice?) {
        DevHolderManager.i().selectDevice(deviceType, address, selectedDeviceCallback)
    }

    /**
     * Флаг восстановления предыдущей сессии работы устройства.
     *
     * @param restore флаг
     */
    @JvmStatic
    fun setRestorePrevConnection(restore: Boolean) {
        DevHolderManager.restorePrevConnection = restore
    }
    /**
     * Получить список флага чувствительности накладных электродов
     * @param addressSelectedDevice         адрес устройства
     * @return                             список флагов чувствительности для каждого электрода
     */
    @JvmStatic
    fun getElectrodeState(addressSelectedDevice: String?): Collection<DevElState>? = DevHolderManager.i().getElectrodeState(addressSelectedDevice)
}
