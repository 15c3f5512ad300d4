/*
 * Shows BrainBit devices in a RecyclerView, with a trailing add-device row that opens the
 * library's BrainBit device search. A device row shows the name and battery, lets the user delete
 * the device from history, and on tap asks WidgetEngine to select that device. A modal dialog then
 * waits for the selection callback or a 90-second timer. One shared battery callback updates the
 * matching list entry on the UI thread and refreshes only its battery text through a payload bind.
 * A row is highlighted when its address matches the connected selected device.
 */
package com.valdelin.demo.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.valdelin.demo.BrainBitInfo;
import com.valdelin.demo.MonitoringActivity;
import com.valdelin.demo.R;
import com.valdelin.demo.utils.Settings;
import com.britedex.common.INotificationCallback;
import com.britedex.widget.engine.WidgetEngine;
import com.britedex.widget.exception.ManagerException;
import com.britedex.widget.notify.Alert;
import com.britedex.widget.presenter.search.ActivityParamDevSearch;
import com.britedex.widget.service.ISelectedDevice;
import com.britedex.widget.service.models.DeviceType;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

public class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "BrainBit" ;
    /**
     * Starts at -1, meaning no row. It is set when the selection callback reports success for an
     * address that is in the list.
     */
    private int selected_position = -1; // Variable to store the currently selected position
    /**
     * Payload passed with notifyItemChanged so the payload bind rewrites only the battery label
     * instead of rebinding the whole row.
     */
    private static final String PAYLOADBATTERY = "Battery_value";
    private RecyclerView mRecyclerView;
    private List<BrainBitInfo>mDeviceList;
    private Context context;
    /**
     * View type of the last row; device rows keep the default type returned by
     * super.getItemViewType.
     */
    private static final int FOOTER_VIEW = 1;
    /**
     * One dialog shared by all device rows. Each DeviceViewHolder constructor replaces it, so the
     * dialog built by the most recently created holder is the one shown and cancelled.
     */
    private AlertDialog selectingDevice = null;

    public DeviceListAdapter(List<BrainBitInfo>mDeviceList,
                             Context context){
        this.mDeviceList = mDeviceList;
        // Appends an empty entry as the footer placeholder to the caller's own list, so the list's
        // last element serves as the add-device row that getItemViewType relies on.
        this.mDeviceList.add(new BrainBitInfo());
        this.context = context;
    }


    @Override
    public void onAttachedToRecyclerView(@NotNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept as the anchor view for the snackbars shown after a device switch.
        mRecyclerView = recyclerView;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == FOOTER_VIEW) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_device_list_item, parent, false);
            return new FooterViewHolder(row);
        }
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_item, parent, false);
        return new DeviceViewHolder(row);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {

            // Full bind. Any exception is only printed, so one failing row does not interrupt
            // layout.
            if (holder instanceof DeviceViewHolder) {
                ((DeviceViewHolder) holder).bindView(position);
            } else if (holder instanceof FooterViewHolder) {
                FooterViewHolder footerHolder = (FooterViewHolder) holder;

            }
        }catch(Exception e){
            e.printStackTrace();
        }



    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        try {
            if (holder instanceof DeviceViewHolder) {
            DeviceViewHolder view_holder = (DeviceViewHolder) holder;
            // An empty payload list means a full rebind; otherwise only the recognised payloads
            // are applied.
            if (!payloads.isEmpty()) {
                // Several queued changes can arrive merged into one payload list, so each entry is
                // checked and unknown payloads are ignored.
                for (Object slot : payloads) {
                    if (slot.equals(PAYLOADBATTERY)) {
                        view_holder.updateBatteryValue(position);
                    }
                }
            } else {
                view_holder.bindView(position);
            }
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;

        }
        }catch(Exception e){
            e.printStackTrace();
        }
    }



    // Gets the number of devices in the list
    @Override
    public int getItemCount() {
        return mDeviceList.size();
    }


    // Return the hardware info about device at the
    // given position.
    //
    // @param position
    // @return device information
    public BrainBitInfo getItem(int position){
        // Past the end of the list this returns null instead of throwing; for example, position 3
        // with size 3 gives null.
        if (mDeviceList != null && mDeviceList.size() > position) {
            return mDeviceList.get(position);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        //Make position for item - the last
        if (position == (mDeviceList.size() - 1)){
            return FOOTER_VIEW;
        }
        return super.getItemViewType(position);
    }

    /**
     * Drops notifications, updates WidgetEngine's history or current device, and then removes the
     * entry. Positions outside 0 to itemCount-1 are ignored.
     */
    public void removeItem(int position) throws ManagerException {
        if(position >= this.getItemCount() || position < 0){
            return;
        }
        // Battery notifications are dropped before removal; bindView subscribes the shared
        // callback again on the next bind.
        Settings.getInstance().onBatteryLevelChanged.unsubscribe();
        mDeviceList.get(position).unsubscribe();

        //If current dev address is null and item with position 'position' is not Add device item
        if(WidgetEngine.getSelectedDevAddress() == null &&  mDeviceList.get(position).address != null) {
            WidgetEngine.removeDevHistory(mDeviceList.get(position).address);
        }
        //If current dev address is not null and item with position 'position' is not Add device item
        else if(WidgetEngine.getSelectedDevAddress()!= null &&  mDeviceList.get(position).address != null) {
            //If current device is not the same as removed device then we don't delete current device
            if(!WidgetEngine.getSelectedDevAddress().equals(mDeviceList.get(position).address)) {
                WidgetEngine.removeDevHistory(mDeviceList.get(position).address);
            }
            //If current device is the same as removed device then we delete current device
            else {
                WidgetEngine.clearCurrentDevs();
            }

        }

        // notifyItemRemoved lets RecyclerView shift the later rows to match the shortened list.
        mDeviceList.remove(position);
        notifyItemRemoved(position);
    }

    public void closeAdapter(){
        if(selectingDevice != null){
            selectingDevice.cancel();
        }
    }

    /**
     * Runs on whichever thread raises the event, so list changes are posted to the UI thread
     * through the activity, which requires context to be a MonitoringActivity. Only the first
     * entry with the same address is updated, and then the loop stops.
     */
    private final INotificationCallback<BrainBitInfo> batteryCallback = new INotificationCallback<BrainBitInfo>() {
        @Override
        public void onNotify(Object sender, BrainBitInfo bbi) {
            ((MonitoringActivity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mDeviceList.size(); i++) {
                        if(bbi != null && bbi.address != null && bbi.address.equals(mDeviceList.get(i).address)){
                            mDeviceList.get(i).battery = bbi.battery;
                            // Same string as PAYLOADBATTERY, so the payload bind rewrites only the
                            // battery label.
                            notifyItemChanged(i, "Battery_value");
                            break;
                        }
                    }
                }
            });
        }
    };


    public class FooterViewHolder extends RecyclerView.ViewHolder {
        private FooterViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {//Start activity search
                    // Resetting the shared channel state and starting the search run on a separate
                    // daemon thread rather than on the UI thread, and the daemon flag keeps the
                    // thread from holding the process open.
                    Thread switchDeviceThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Clears the data of the four channel keys and zeroes their counters,
                            // so drawing starts fresh for whichever device the search returns.
                            Settings.getInstance().channelData.clear();
                            Settings.getInstance().channelData.put("T3", null);
                            Settings.getInstance().channelData.put("T4", null);
                            Settings.getInstance().channelData.put("O1", null);
                            Settings.getInstance().channelData.put("O2", null);

                            Settings.getInstance().drawSignalUpdate.put("T3", 0);
                            Settings.getInstance().drawSignalUpdate.put("T4", 0);
                            Settings.getInstance().drawSignalUpdate.put("O1", 0);
                            Settings.getInstance().drawSignalUpdate.put("O2", 0);

                            Settings.getInstance().debugChannelUpdate.put("T3", 0);
                            Settings.getInstance().debugChannelUpdate.put("T4", 0);
                            Settings.getInstance().debugChannelUpdate.put("O1", 0);
                            Settings.getInstance().debugChannelUpdate.put("O2", 0);
                            // Searches for BrainBit devices in demo mode and returns the choice as
                            // an activity result.
                            ActivityParamDevSearch activityParamDevSearch = new ActivityParamDevSearch(null, DeviceType.BRAINBIT, 1L);
                            activityParamDevSearch.setDemoMode(true);
                            activityParamDevSearch.setForResult(true);
                            WidgetEngine.startActivitySearch(activityParamDevSearch, true);
                        }
                    });
                    switchDeviceThread.setDaemon(true);
                    switchDeviceThread.start();
                }
            });
        }
        public void bindView(int position) {
        }
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder{

        /**
         * Callback for WidgetEngine.selectDevice. It sets deviceSelected first, so a timeout that
         * is already queued does not also report failure. On success it moves the highlight to the
         * row with the matching address, closes the dialog and resubscribes every entry. On
         * failure it closes the dialog and shows an error.
         */
        private ISelectedDevice iSelectedDevice = new ISelectedDevice() {
            @Override
            public void selectedState(@NotNull String address, boolean selected) {
                deviceSelected = true;
                if (selected){
                    ((MonitoringActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < mDeviceList.size(); i++) {
                                if (address.equals(mDeviceList.get(i).address)) {
                                    // The old row is refreshed before selected_position moves and
                                    // the new row after, so a move from 0 to 2 redraws both rows.
                                    notifyItemChanged(selected_position);
                                    selected_position = i; // Updating the selected item position
                                    notifyItemChanged(selected_position);
                                    Log.i("SwitchDevices", "End device switching to " + address);
                                    selectingDevice.cancel();
                                    Alert.snackSuccess(mRecyclerView, "Device switched");
                                }
                                // Subscribes every entry, not only the selected one, which undoes
                                // the unsubscribe done when the row was tapped.
                                mDeviceList.get(i).subscribe();
                            }
                            // Full refresh so bindView recomputes each highlight from
                            // WidgetEngine's current state.
                            notifyDataSetChanged();
                        }
                    });
                }
                else{
                    ((MonitoringActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            selectingDevice.cancel();
                            Alert.snackError(mRecyclerView, "Device not switched");
                        }
                    });
                }
                // The timer is stopped on either outcome so the timeout task does not run later.
                if(waitSelectedDeviceTimer != null){
                    waitSelectedDeviceTimer.cancel();
                    waitSelectedDeviceTimer = null;
                }
            }
        };
        public TextView device_name;
        public TextView battery_level;
        public Button trashButton;
        public ImageView deviceLogo;
        /**
         * A new timer is created for each tap; the field is cleared when the callback or the
         * timeout finishes.
         */
        private Timer waitSelectedDeviceTimer;
        /**
         * Set by the selection callback. The timeout task reads it to decide whether to report
         * failure and then resets it to false.
         */
        boolean deviceSelected = false;

        /**
         * Timeout that runs 90 seconds after a tap. If no callback has arrived, it closes the
         * dialog and reports failure, then cancels its own timer so the fixed-rate schedule does
         * not repeat.
         */
        private class WaitSelectedDeviceTask extends TimerTask{
            @Override
            public void run() {
                ((MonitoringActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!deviceSelected){
                            selectingDevice.cancel();
                            Alert.snackError(mRecyclerView, "Device not switched");
                        }
                        deviceSelected = false;
                        if(waitSelectedDeviceTimer != null){
                            waitSelectedDeviceTimer.cancel();
                            waitSelectedDeviceTimer = null;
                        }
                    }
                });

            }
        }


        /**
         * Payload path that reads the entry's current battery, so a value of 87 shows "Battery
         * 87%".
         */
        public void updateBatteryValue(int position){
            BrainBitInfo device = getItem(position);
            battery_level.setText("Battery " + device.battery + "%");
        }
        public void bindView(int position) {
                BrainBitInfo device = getItem(position);
                // Each bind subscribes the entry again, because tapping a row unsubscribes all
                // entries before switching.
                device.subscribe();
                device_name.setText(device.deviceName);
                trashButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Uses the holder's position at click time rather than the bound
                            // position, since earlier removals shift the rows.
                            removeItem(getAdapterPosition());
                        } catch (ManagerException e) {
                            e.printStackTrace();
                        }
                    }
                });
                battery_level.setText("Battery " + device.battery + "%");

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every entry stops notifications during the switch; the success callback
                        // resubscribes them.
                        for (int i = 0; i < mDeviceList.size(); i++) {
                            mDeviceList.get(i).unsubscribe();
                        }
                        // Channel buffers are reset only when switching to a different device, so
                        // re-tapping the selected device keeps its data.
                        if(!getItem(getAdapterPosition()).address.equals(WidgetEngine.getSelectedDevAddress())) {
                            Settings.getInstance().channelData.put("T3", null);
                            Settings.getInstance().channelData.put("T4", null);
                            Settings.getInstance().channelData.put("O1", null);
                            Settings.getInstance().channelData.put("O2", null);

                            Settings.getInstance().drawSignalUpdate.put("T3", 0);
                            Settings.getInstance().drawSignalUpdate.put("T4", 0);
                            Settings.getInstance().drawSignalUpdate.put("O1", 0);
                            Settings.getInstance().drawSignalUpdate.put("O2", 0);

                            Settings.getInstance().debugChannelUpdate.put("T3", 0);
                            Settings.getInstance().debugChannelUpdate.put("T4", 0);
                            Settings.getInstance().debugChannelUpdate.put("O1", 0);
                            Settings.getInstance().debugChannelUpdate.put("O2", 0);
                        }
                        deviceSelected = false;
                        String selecting = getItem(getAdapterPosition()).address;
                        Log.i("SwitchDevices", "Start device switching to " + selecting);

                        // The dialog cannot be cancelled by the user, so it stays open until the
                        // callback or the timeout closes it.
                        WidgetEngine.selectDevice(DeviceType.BRAINBIT, mDeviceList.get(getAdapterPosition()).address, iSelectedDevice);
                        selectingDevice.show();
                        // Any earlier wait is cancelled before the new 90-second timeout is
                        // scheduled, so each holder keeps at most one active timer.
                        if(waitSelectedDeviceTimer != null){
                            waitSelectedDeviceTimer.cancel();
                        }
                        waitSelectedDeviceTimer = null;
                        waitSelectedDeviceTimer = new Timer();
                        WaitSelectedDeviceTask waitTask = new WaitSelectedDeviceTask();
                        waitSelectedDeviceTimer.scheduleAtFixedRate(waitTask,90000, 90000);
                    }
                });


            // One callback serves every row, so a rebind does not add another.
            Settings.getInstance().onBatteryLevelChanged.unsubscribe(batteryCallback);
            Settings.getInstance().onBatteryLevelChanged.subscribe(batteryCallback);


                boolean isSelected = false;
                // Highlighted only while the selected device is connected and its address matches
                // this row.
                if (WidgetEngine.isSelectedDevConnected() && device.address.equals(WidgetEngine.getSelectedDevAddress())) {
                    isSelected = true;
                }
                Log.i("DeviceAdapter", "address = " + device.address + "selected = " + isSelected);
                // Highlight the selected device
                itemView.setSelected(isSelected);
        }

        public DeviceViewHolder(View v){
            super(v);

            device_name = (TextView)v.findViewById(R.id.brain_bit_name);
            battery_level = (TextView)v.findViewById(R.id.brain_bit_battery_level);
            trashButton = (Button) v.findViewById(R.id.trash_button);
            deviceLogo = (ImageView) v.findViewById(R.id.brain_bit_logo);
            // Each holder builds a new non-cancellable progress dialog and stores it in the
            // adapter-wide field, replacing the dialog built by the previous holder.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(R.layout.selecting_device_dialog)
                    .setCancelable(false);
            selectingDevice = builder.create();
        }
    }
}
