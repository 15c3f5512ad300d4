/*
 * Pairs a timestamp with an optional Serializable payload and carries both across a Parcel, for
 * example as a fragment argument.
 */
package com.britedex.widget.calendar;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SliderCalendarItem<T extends Serializable> implements Parcelable {

    public static final Creator<SliderCalendarItem> CREATOR = new Creator<SliderCalendarItem>() {
        @Override
        public SliderCalendarItem createFromParcel(Parcel in) {
            return new SliderCalendarItem(in);
        }

        @Override
        public SliderCalendarItem[] newArray(int size) {
            return new SliderCalendarItem[size];
        }
    };

    private long time;

    private T data;

    public SliderCalendarItem(){
    }

    public SliderCalendarItem(T data,long time){
        this.data=data;
        this.time=time;
    }

    /**
     * Reads in the order writeToParcel writes: the long time, then a flag int. The payload follows
     * only when the flag is 1, so a missing payload comes back as null.
     */
    protected SliderCalendarItem(Parcel in) {
        this.time=in.readLong();
        if(in.readInt()==1){
            this.data=(T)in.readSerializable();
        }
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }


    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.time);
        // A null payload fails the isInstance check, so only flag 0 is written, with no payload
        // bytes after it.
        if(Serializable.class.isInstance(this.data)) {
            dest.writeInt(1);
            dest.writeSerializable(data);
        }else{
            dest.writeInt(0);
        }
    }
}
