/*
 * Turns system call broadcasts into call-lifecycle callbacks (incoming or outgoing call started or
 * ended, and missed call) that subclasses receive by overriding the open hooks. onReceive handles
 * two kinds of broadcast. For an outgoing-call broadcast it only records the dialed number. For
 * any other broadcast it maps the textual phone state to a TelephonyManager constant and passes it
 * to onCallStateChanged. That method compares the new state with the previous one and picks a
 * callback. The previous state, the number, the direction and the start time live in the companion
 * object, so every instance of the receiver shares them between broadcasts.
 */
package com.britedex.widget.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import java.util.Date
import java.util.Objects

abstract class PhoneCallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // No callback fires here; the stored number is reported later, when the OFFHOOK state
        // arrives and starts the outgoing call.
        if (intent.action == "android.intent.action.NEW_OUTGOING_CALL") {
            // это действие используется только для определения исходящего номера
            savedNumber = Objects.requireNonNull(intent.extras).getString(Intent.EXTRA_PHONE_NUMBER)
        } else {
            // Получение телефонного состояния из намерения
            val state = Objects.requireNonNull(intent.extras).getString(TelephonyManager.EXTRA_STATE)
            // Получите входящий номер из намерения
            val incomingNumber = intent.extras!!.getString(TelephonyManager.EXTRA_INCOMING_NUMBER)
            // A missing or unrecognised state falls back to IDLE.
            val phoneState = when (state) {
                TelephonyManager.EXTRA_STATE_IDLE -> TelephonyManager.CALL_STATE_IDLE
                TelephonyManager.EXTRA_STATE_OFFHOOK -> TelephonyManager.CALL_STATE_OFFHOOK
                TelephonyManager.EXTRA_STATE_RINGING -> TelephonyManager.CALL_STATE_RINGING
                else -> TelephonyManager.CALL_STATE_IDLE
            }
            onCallStateChanged(context, phoneState, incomingNumber)
        }
    }

    fun onCallStateChanged(context: Context, state: Int, number: String?) {
        // Repeated broadcasts of the same state are ignored. The initial IDLE also means the first
        // IDLE broadcast does nothing.
        if (lastState == state) {
            return
        }
        when (state) {
            TelephonyManager.CALL_STATE_IDLE -> {
                // Going from RINGING straight to IDLE means the call was never answered, so it
                // counts as missed.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    // Входящий недоступный звонок в состоянии звонка не пришел
                    onMissedCall(context, savedNumber, callStartTime)
                } else if (isIncoming) {
                    onIncomingCallEnded(
                        context,
                        savedNumber,
                        callStartTime,
                        Date()
                    )
                } else {
                    onOutgoingCallEnded(
                        context,
                        savedNumber,
                        callStartTime,
                        Date()
                    )
                }
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                // OFFHOOK right after RINGING means an incoming call was answered. In that case
                // the start time and number from RINGING are kept and no callback fires. Otherwise
                // an outgoing call starts now.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false
                    callStartTime = Date()
                    onOutgoingCallStarted(context, savedNumber, callStartTime)
                }
            }
            TelephonyManager.CALL_STATE_RINGING -> {
                isIncoming = true
                callStartTime = Date()
                // Overwrites any dialed number, so the end callbacks report the caller's number.
                savedNumber = number
                onIncomingCallStarted(context, number, callStartTime)
            }
        }
        // Updated only after the callbacks, so the branches above still see the previous state.
        lastState = state
    }

    protected open fun onIncomingCallStarted(ctx: Context, number: String?, start: Date?) {}
    protected open fun onOutgoingCallStarted(ctx: Context, number: String?, start: Date?) {}
    protected open fun onIncomingCallEnded(
        ctx: Context,
        number: String?,
        start: Date?,
        end: Date?
    ) {
    }

    protected open fun onOutgoingCallEnded(
        ctx: Context,
        number: String?,
        start: Date?,
        end: Date?
    ) {
    }

    protected open fun onMissedCall(ctx: Context, number: String?, start: Date?) {}

    companion object {
        // сохраненный номер телефона
        private var savedNumber: String? = null

        // является ли текущий звонок входящим
        private var isIncoming = false

        // время начала звонка
        private var callStartTime: Date? = null

        // последнее состояние звонка
        private var lastState = TelephonyManager.CALL_STATE_IDLE
    }

}
