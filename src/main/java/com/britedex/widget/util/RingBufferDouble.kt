/*
 * Keeps the most recent values of a stream of doubles in a fixed-size circular array, together
 * with a running sum, optional running min and max, and a count of every value added since the
 * last clear. Writers use the add overloads, and readers use the getters and readData, which
 * address values by their absolute position in the stream. One fair lock guards all state. If a
 * thread is interrupted while waiting for it, the call returns a fallback value or skips its
 * update instead of throwing.
 */
package com.britedex.widget.util

import java.util.concurrent.locks.ReentrantLock
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * With findMinMax false, adds never touch min and max, so getMin and getMax keep returning their
 * empty-buffer sentinels.
 */
class RingBufferDouble(maxCapacity:Int,private val findMinMax:Boolean) {
    constructor(maxCapacity:Int):this(maxCapacity,true)

    /**
     * lockInterruptibly can throw before the lock is acquired, so each finally unlocks only when
     * isHeldByCurrentThread is true; this avoids an IllegalMonitorStateException.
     */
    private val mutexData:ReentrantLock = ReentrantLock(true)
    /**
     * Capacity is at least 1, so the modulo and slot arithmetic below never divides by zero or
     * indexes an empty array.
     */
    private val buffer:DoubleArray = DoubleArray(max(1,maxCapacity))
    /**
     * Slot for the next value; it always equals totalLen % capacity, so the value at absolute
     * position p sits in slot p % capacity.
     */
    private var nextIdx:Int=0
    /**
     * Number of values held, from 0 up to capacity; once it reaches capacity it stays there until
     * clear.
     */
    private var size: Int = 0
    /**
     * Sum of the held values, kept incrementally: each add adds the new value and, when full,
     * subtracts the evicted one.
     */
    private var sum: Double = 0.0
    private var min: Double = Double.MAX_VALUE
    private var max: Double = -Double.MAX_VALUE
    /**
     * Values added since construction or the last clear; positions below totalLen - size have been
     * overwritten.
     */
    private var totalLen:Long = 0L

    private fun getIdxReal(offset: Long):Int {
        if (offset<totalLen && totalLen - offset < size) {
            return if (size < buffer.size) {
                offset.toInt()
            } else {
                (offset -  floor((offset / size).toDouble())*size).toInt()
            }
        }
        return -1
    }

    fun capacity():Int {
        return try {
            mutexData.lockInterruptibly()
            buffer.size
        } catch (ie:InterruptedException) {
            0
        } finally {
            if (mutexData.isHeldByCurrentThread) mutexData.unlock()
        }
    }
    /**
     * Resets counters and statistics only; the array keeps its old contents, which later adds
     * overwrite.
     */
    fun clear() {
        try {
            mutexData.lockInterruptibly()
            size     = 0
            nextIdx     = 0
            sum     = 0.0
            totalLen=0L
            min = Double.MAX_VALUE
            max = -Double.MAX_VALUE
        } catch (ie:InterruptedException) {
        } finally {
            if (mutexData.isHeldByCurrentThread) mutexData.unlock()
        }
    }

    /**
     * Slot of the oldest value: 0 while the buffer is filling, and nextIdx once it is full,
     * because that slot is overwritten next. Example: a full capacity-3 buffer with nextIdx 1
     * gives slot 1.
     */
    private fun getIdxRealFirst(): Int {
        val idx = if (size < buffer.size) 0 else {
            if (nextIdx >= buffer.size) buffer.size - nextIdx else nextIdx
        }
        return if (idx >= size) idx - size else idx
    }

    private fun getFirst(): Double {
        val idx = getIdxRealFirst()
        return buffer[idx]
    }

    private fun checkMinMax(v: Double) {
        if (v < min) {
            min = v
        }
        if (v > max) {
            max = v
        }
    }

    /**
     * Rescans slots 0..size-1, which hold exactly the current values whether or not the buffer has
     * wrapped; it steps down two slots per pass and then takes the odd one left over.
     */
    private fun findMinMax() {
        min = Double.MAX_VALUE
        max = -Double.MAX_VALUE
        var i =  size
        while (i>1) {
            checkMinMax(buffer[--i])
            checkMinMax(buffer[--i])
        }
        if (i != 0) {
            checkMinMax(buffer[--i])
        }
    }

    /**
     * Appends one value and returns true, or returns false if interrupted while waiting for the
     * lock.
     */
    fun add(value:Double, invokeChange:Boolean):Boolean {
        return try {
            mutexData.lockInterruptibly()
            // Read before the write below, because in a full buffer this is the value about to be
            // evicted from slot nextIdx.
            val firstVal = getFirst()
            sum+=value
            // Checked before size grows, so the oldest value leaves the sum only when the buffer
            // was already full.
            val needSubFirst = size==buffer.size
            if (size < buffer.size) {
                size++
            }
            if (needSubFirst) {
                sum-=firstVal
            }
            buffer[nextIdx]  = value
            if (findMinMax) {
                // A new value can only widen the range unless the evicted value was the min or
                // max, and then all values are rescanned. Example: capacity 3 holding 5, 1, 4 has
                // min 1 and max 5; adding 2 evicts 5, the max, and the rescan of 2, 1, 4 gives max
                // 4.
                if (size < buffer.size || (min != firstVal && max != firstVal)) {
                    min = min(min,value)
                    max = max(max,value)
                } else if (min == firstVal || max == firstVal) {
                    findMinMax()
                }
            }
            totalLen+=1L
            // Wraps at capacity, which keeps nextIdx equal to totalLen % capacity.
            if (nextIdx+1>=buffer.size)
                nextIdx=0
            else
                nextIdx++
            true
        } catch (ie: InterruptedException) {
            false
        } finally {
            if (mutexData.isHeldByCurrentThread) mutexData.unlock()
        }
    }

    fun add(value:Double):Boolean {
        return add(value,true)
    }

    /**
     * A null value changes nothing and is reported as false.
     */
    fun add(value:Double?):Boolean {
        return value != null && add(value,true)
    }

    /**
     * A list longer than the capacity replaces the whole buffer with its last capacity values,
     * each in the slot of its position mod capacity. Example: capacity 4, empty, and values v0..v5
     * give [v4,v5,v2,v3], with totalLen up by 6 and nextIdx 2. A null stored here becomes 0.0
     * but is left out of sum, min and max.
     */
    fun add(list: Array<Double?>?) {
        if (!list.isNullOrEmpty())
            if(list.size > buffer.size)
                try {
                    mutexData.lockInterruptibly()
                    totalLen+=list.size
                    // Each value sits in the slot of its absolute position mod capacity, so the
                    // next slot follows from the new totalLen alone.
                    nextIdx     = (totalLen % buffer.size).toInt()
                    size     = buffer.size
                    sum     = 0.0
                    min = Double.MAX_VALUE
                    max = -Double.MAX_VALUE
                    // only the last buffer.size values are kept
                    var srcIdx = list.size
                    for (i in size downTo 1) {
                        // Walks the list backwards from its last element, filling slots nextIdx -
                        // 1 down around to nextIdx, so the newest value lands just before nextIdx.
                        val (idxV,valV)=(nextIdx+i-1) % size to list[--srcIdx]
                        if (valV!=null) {
                            buffer[idxV] = valV
                            if (findMinMax) {
                                min = min(min, valV)
                                max = max(max, valV)
                            }
                            sum+=valV
                        } else {
                            buffer[idxV]=0.0
                        }
                    }
                } catch (ie:InterruptedException) {
                } finally {
                    if (mutexData.isHeldByCurrentThread) mutexData.unlock()
                }
            else
                for (v in list) {
                    if (v!=null)
                        add(v,false)
                }
    }

    /**
     * Same rules as the Array<Double?> overload without nulls: a longer array keeps its last
     * capacity values and raises totalLen by its full length, while a shorter one is added value
     * by value.
     */
    fun add(list:DoubleArray?) {
        if(list != null && list.isNotEmpty())
            if (list.size > buffer.size)
                try {
                    mutexData.lockInterruptibly()
                    totalLen+=list.size
                    nextIdx     = (totalLen % buffer.size).toInt()
                    size     = buffer.size
                    sum     = 0.0
                    min = Double.MAX_VALUE
                    max = -Double.MAX_VALUE
                    // only the last buffer.size values are kept
                    var srcIdx = list.size
                    for (i in size downTo 1) {
                        val (idxV,valV)=(nextIdx+i-1) % size to list[--srcIdx]
                        buffer[idxV] = valV
                        if (findMinMax) {
                            min = min(min, valV)
                            max = max(max, valV)
                        }
                        sum+=valV
                    }

                } catch (ie:InterruptedException) {
                } finally {
                    if (mutexData.isHeldByCurrentThread) mutexData.unlock()
                }
            else
                for (v in list) {
                    add(v,false)
                }
    }

    fun getSum() :Double =try {
            mutexData.lockInterruptibly()
            sum
        } catch (ie: InterruptedException) {
            0.0
        } finally {
            if (mutexData.isHeldByCurrentThread) mutexData.unlock()
        }

    fun getAvg() :Double =try {
            mutexData.lockInterruptibly()
            // Mean of the held values only, not of everything ever added; 0.0 when empty.
            if (size!=0) sum/(size) else 0.0
        } catch (ie: InterruptedException) {
            0.0
        } finally {
            if (mutexData.isHeldByCurrentThread) mutexData.unlock()
        }

    /**
     * Double.MAX_VALUE when the buffer is empty, when min and max are not tracked, or when
     * interrupted.
     */
    fun getMin() : Double = try {
            mutexData.lockInterruptibly()
            min
        } catch (ie: InterruptedException) {
            Double.MAX_VALUE
        } finally {
            if (mutexData.isHeldByCurrentThread) mutexData.unlock()
        }

    /**
     * -Double.MAX_VALUE when the buffer is empty or min and max are not tracked.
     */
    fun getMax() :Double= try {
            mutexData.lockInterruptibly()
            max
        } catch (ie: InterruptedException) {
            Double.MIN_VALUE
        } finally {
            if (mutexData.isHeldByCurrentThread) mutexData.unlock()
        }

    fun size() :Int = try {
            mutexData.lockInterruptibly()
            size
        } catch (ie: InterruptedException) {
            0
        } finally {
            if (mutexData.isHeldByCurrentThread) mutexData.unlock()
        }

    /**
     * Counts since the last clear, so totalLength() - size() is the absolute position of the
     * oldest held value.
     */
    fun totalLength() :Long = try {
            mutexData.lockInterruptibly()
            totalLen
        } catch (ie: InterruptedException) {
            0L
        } finally {
            if (mutexData.isHeldByCurrentThread) mutexData.unlock()
        }

    /**
     * Copies values by absolute position, counted from the first value added since the last clear,
     * returning at most length values up to the newest. A range starting before the oldest kept
     * value is cut to begin there. Null is returned when offset >= totalLen, nothing remains to
     * copy, or the wait is interrupted.
     */
    fun readData(offset: Long, length: Int): DoubleArray? {
        var getOffset =  offset
        var getCount =  length
        try {
            mutexData.lockInterruptibly()
            if (getOffset < totalLen) {
                // Example: capacity 4 after six single adds holds positions 2..5 as [v4,v5,v2,v3]
                // with nextIdx 2; readData(0, 5) moves the start to 2 and lowers the count to 3.
                if (totalLen-getOffset>size) {
                    val firstVal = totalLen-size
                    getCount-=abs(firstVal - getOffset).toInt()
                    getOffset=firstVal
                }
                if (getCount>0) {
                    // While filling, the position is the slot itself; once full, the slot is
                    // position mod capacity, so in the example position 2 maps to slot 2.
                    var idx = if (size < buffer.size) getOffset.toInt() else (getOffset - floor((getOffset / size).toDouble()) * size).toInt()
                    // Caps the count at the values from slot idx to the newest, counting around
                    // the wrap. In the example idx equals nextIdx, so 4 remain, and slots 2, 3 and
                    // 0 are copied, giving v2, v3 and v4.
                    getCount = min(getCount, if (idx < nextIdx) nextIdx - idx else (size - idx) + nextIdx)
                    if (getCount > 0) {
                        val out = DoubleArray(getCount)
                        var idxOut = 0
                        while (getCount > 0) {
                            if (idx >= size)
                                idx = 0
                            out[idxOut++] = buffer[idx++]
                            getCount--
                        }
                        return out
                    }
                }
            }
        } catch (ie: InterruptedException) {
        } finally {
            if (mutexData.isHeldByCurrentThread) mutexData.unlock()
        }
        return null
    }

    /**
     * Same range rules as readData, but returns a boxed array whose entries are never null.
     */
    fun readDataObj(offset: Long, length: Int): Array<Double?>? {
        var getOffset =  offset
        var getCount =  length
        try {
            mutexData.lockInterruptibly()
            if (getOffset < totalLen) {
                if (totalLen - getOffset > size) {
                    val firstVal = totalLen - size
                    getCount -= abs(firstVal - getOffset).toInt()
                    getOffset = firstVal
                }
                if (getCount > 0) {
                    var idx = if (size < buffer.size) getOffset.toInt() else (getOffset - floor(
                        (getOffset / size).toDouble()
                    ) * size).toInt()
                    getCount = min(
                        getCount, if (idx < nextIdx) nextIdx - idx else (size - idx) + nextIdx
                    )
                    if (getCount > 0) {
                        val out = arrayOfNulls<Double>(getCount)
                        var idxOut = 0
                        while (getCount > 0) {
                            if (idx >= size)
                                idx = 0
                            out[idxOut++] = buffer[idx++]
                            getCount--
                        }
                        return out
                    }
                }
            }
        } catch (ie:InterruptedException) {
        } finally {
            if (mutexData.isHeldByCurrentThread) mutexData.unlock()
        }
        return null
    }
}
