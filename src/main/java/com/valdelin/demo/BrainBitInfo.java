/*
 * Holds a device's name, address and last battery level. When built from a DeviceDesc, it
 * subscribes to the WidgetEngine Battery channel for that address. Each sample updates battery and
 * publishes a fresh BrainBitInfo snapshot through the onBatteryLevelChanged notifier in Settings.
 * isSubscribe keeps each instance registered at most once.
 */
package com.valdelin.demo;

import com.valdelin.demo.utils.Settings;
import com.britedex.neurosdk.channels.ChannelType;
import com.britedex.widget.engine.WidgetEngine;
import com.britedex.widget.models.device.DeviceDesc;
import com.britedex.widget.service.models.ChannelCustomType;
import com.britedex.widget.service.models.IChannelData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 *  Class for store Battery level information and provide access to it
 */
public class BrainBitInfo {

    public String deviceName;
    public String address;
    /**
     * Stays 0 until the first battery sample arrives.
     */
    public int battery =0;

    private DeviceDesc deviceDesc;

    // flag used for remove channel callback
    private boolean isSubscribe = false;

    /**
     * Only the first sample of each batch is used. Inside this anonymous class, "this" is the
     * callback itself, so that is the sender passed to the notification.
     */
    private IChannelData<Integer> batteryChannelCallback = new IChannelData<Integer>() {
        @Override
        public void received(@Nullable String devAdr, @Nullable String channelId, @NotNull Integer[] samples, double timestamp, double duration, @Nullable ChannelType channelType, @NotNull ChannelCustomType customType) {
            // write receive value in field
            battery = samples[0];
            // send notification with updated BrainBitInfo instance
            Settings.getInstance().onBatteryLevelChanged.sendNotification(this, new BrainBitInfo(deviceName, address, battery));
        }
    };

    public BrainBitInfo() {}
    /**
     * Plain value constructor; it registers no callback, which suits the snapshots sent to
     * listeners.
     */
    public BrainBitInfo(String deviceName, String address, int battery) {
        this.deviceName = deviceName;
        this.address = address;
        this.battery = battery;
    }

    public BrainBitInfo(DeviceDesc device){
        deviceName = device.getName();
        address = device.getAddress();
        deviceDesc =  device;
        WidgetEngine.addChannelDataCallback(ChannelType.Battery, batteryChannelCallback, "Battery", address);
        isSubscribe = true;
    }

    public  void unsubscribe(){
        if (isSubscribe) {
            // Removal passes the same callback object, channel name and address that were used to
            // register it.
            WidgetEngine.removeChannelDataCallback(ChannelType.Battery, batteryChannelCallback, "Battery", address);
            isSubscribe = false;
        }
    }

    public void subscribe(){
        if (!isSubscribe) {
            WidgetEngine.addChannelDataCallback(ChannelType.Battery, batteryChannelCallback, "Battery", address);
            isSubscribe = true;
        }
    }

}
