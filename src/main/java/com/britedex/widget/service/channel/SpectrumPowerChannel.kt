/*
 * Turns a signal channel into a channel of band powers, one value for each sliding window of
 * spectrum data. A SpectrumChannel is built over the source signal in init, and init() subscribes
 * to its length notifications. Each notification may run calcSpecPower, which reads every complete
 * window past nextWindowOffset. For each window it sums the spectrum bins between frequencyHzStart
 * and frequencyHzEnd into a ring buffer, then tells subscribers the new length. readData and
 * totalLength serve only that buffer, so readers see computed powers, never raw samples.
 */
package com.britedex.widget.service.channel

import com.britedex.common.INotificationCallback
import com.britedex.neurosdk.channels.BaseChannel
import com.britedex.neurosdk.channels.ChannelInfo
import com.britedex.neurosdk.channels.ChannelType
import com.britedex.neurosdk.channels.SpectrumChannel
import com.britedex.widget.util.RingBufferDouble
import kotlin.math.min

class SpectrumPowerChannel(private val signalChannel: BaseChannel<Double>?) : BaseChannel<Double>() {
  /**
   * Длина окна в кадрах сигнала(не в секундах)
   */
  var wndLen: Int = 500
    set(value) {
      // Keeps the window at least one frame, so 0 or -5 become 1.
      field = if (value <= 0) 1 else value
    }
  /**
   * Смещение в кадрах сигнала, для обработки следующего окна
   */
  val offsetSample: Long = 1

  /**
   * Start frequency of range
   */
  var frequencyHzStart = 0.0
  /**
   * End frequency or range
   */
  var frequencyHzEnd = 10.0


  private inner class ChInfo : ChannelInfo {
    override val type: ChannelType
      get() = ChannelType.Custom
    override var name: String = "SpectrumPowerChannel"
    /**
     * Mirrors the source channel's index, or 0 when it reports no info.
     */
    override val index: Long
      get() = if (signalChannel != null && signalChannel.info() != null) (signalChannel.info() as ChannelInfo).index else 0
  }

  private val chInfo = ChInfo()

  override fun info(): ChannelInfo = this.chInfo

  /**
   * Holds at most MAX_BUFFER_SIZE (1000) computed power values.
   */
  private val buffer = RingBufferDouble(MAX_BUFFER_SIZE, false)

  private val spectrumChannel: SpectrumChannel
  /**
   * Signal position of the next window to process; it only moves forward.
   */
  private var nextWindowOffset:Long
  init {
    if (signalChannel == null) {
      // The parameter is nullable in the signature, but construction without a source always fails
      // here.
      throw NullPointerException("channels can't be null")
    }
    spectrumChannel = SpectrumChannel(signalChannel)
    // Starts at the signal's current end, so samples already recorded before this channel existed
    // are never turned into powers.
    this.nextWindowOffset = signalChannel.totalLength()
    init()
  }

  private fun calcSpecPower() {
    // Hertz per spectrum bin, used to turn a frequency into a bin index.
    val samplesInSec = this.spectrumChannel.hzPerSpectrumSample()
    if (samplesInSec <= 0.0) {
      return
    }
    val signalChannelSF = this.signalChannel!!.samplingFrequency()
    if (signalChannelSF <= 0.0) {
      return
    }
    val sampleCount = this.spectrumChannel.totalLength()

    if (this.wndLen <= 0)
      return

    var dataAddedToBuffer = false
    //ищем окна для расчета спектра и считаем для них суммарную мощность в диапазоне частот, если такие окна имеются

    while ((this.nextWindowOffset + this.wndLen) <= sampleCount) {
      val data = this.spectrumChannel.readFast(this.nextWindowOffset, this.wndLen.toLong())
      if (data != null && data.isNotEmpty()) {
        // Bin index is frequency divided by bin width, clamped to the last bin. With 0.5 Hz bins
        // and range 0–10 Hz this sums bins 0 through 20 inclusive.
        var startIdx = min(Math.round(frequencyHzStart/samplesInSec), (data.count() - 1).toLong()).toInt()
        val endIdx = min(Math.round(frequencyHzEnd/samplesInSec), (data.count() - 1).toLong()).toInt()
        var pow = 0.0
        while (startIdx <= endIdx){
          pow+=data[startIdx]
          ++startIdx
        }
        this.buffer.add(pow)
        dataAddedToBuffer = true
      }

      // With offsetSample 1 consecutive windows overlap by wndLen - 1 frames, so each new frame
      // yields one power value.
      if (this.offsetSample > 0)
        this.nextWindowOffset += this.offsetSample
      else
        this.nextWindowOffset += this.wndLen
    }
    // Sends one notification per batch, carrying the buffer's total length.
    if (dataAddedToBuffer) {
      this.dataLengthChanged.sendNotification(this, this.buffer.totalLength())
    }
  }

  private fun init() {
    spectrumChannel.dataLengthChanged.subscribe(object :INotificationCallback<Long>{
      override fun onNotify(sender: Any?, data: Long?) {
        if (signalChannel != null) {
          // Frames of the signal not yet covered by a processed window.
          val unprocessed = signalChannel.totalLength() - nextWindowOffset
          if (data == null) {
            // A null payload with a full window already pending skips this round; any other
            // notification triggers calculation.
            if (unprocessed >= wndLen)
              return
          }
          calcSpecPower()
        }
      }
    })
  }

  override fun readData(offset: Long, length: Long): Array<Double?>? {
    // Non-positive length or negative offset yields null rather than an empty array.
    return if (length > 0 && offset >= 0) this.buffer.readDataObj(offset, length.toInt()) else null
  }


  /// Длина обработанных данных
  override fun totalLength(): Long = this.buffer.totalLength()
  /// Частота дискретизации канала
  override fun samplingFrequency(): Float = if (this.wndLen <= 0) 0F
  else {
    val smOffset = this.offsetSample.toFloat()
    // Rate of the spectrum channel, not of the raw signal.
    val baseSF = this.spectrumChannel.samplingFrequency()
    // One value is emitted per offsetSample samples, or per window when there is no offset. With
    // baseSF 250 and offsetSample 1 this gives 250.
    if (smOffset <= 0)
      baseSF / this.wndLen
    else
      baseSF / smOffset
  }

  companion object {
    /**
     * Размер буфера для хранения данных в отсчетах
     */
    private var MAX_BUFFER_SIZE = 1000;
  }
}
