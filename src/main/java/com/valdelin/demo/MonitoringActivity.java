/*
 * Hosts the monitoring screens. It keeps the screen on, starts the WidgetEngine service, and on a
 * fresh start places a MonitoringSelectionFragment in fragment_layout, opened at the
 * MonitoringType passed as the "GoToMonitoring" extra or at Default otherwise. The DEMO_MODE flag
 * inside the "PARAM_FORM" bundle is only logged here.
 */
package com.valdelin.demo;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.valdelin.demo.utils.MonitoringType;
import com.britedex.widget.engine.WidgetEngine;
import com.britedex.widget.presenter.ActivityBase;

public class MonitoringActivity extends ActivityBase implements SleepFragment.OnFragmentInteractionListener{
    private static final String TAG = "BitBrainApp";

    MonitoringSelectionFragment mSelectionFragment;
    FragmentTransaction mTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_main);

        //prevent screen timeout
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Runs on every onCreate, including when the activity is recreated from saved state.
        WidgetEngine.startService();

        Intent intent = getIntent();
        if(intent != null && intent.hasExtra("PARAM_FORM")){
            Bundle b = intent.getBundleExtra("PARAM_FORM");
            boolean isDemoMode = b.getBoolean("DEMO_MODE");
            Log.i("MainActivity", "Intent = " + isDemoMode);
        }

        // A recreated activity, e.g. after a rotation, gets its fragments back from the saved state.
        if (savedInstanceState != null) {
            return;
        }
        // This is reached only on a fresh start, so the selection fragment is added once and not
        // stacked again on recreation.
        mTransaction = getSupportFragmentManager().beginTransaction();
        if(intent != null && intent.hasExtra("GoToMonitoring")){
            MonitoringType type = (MonitoringType) intent.getSerializableExtra("GoToMonitoring");
            mSelectionFragment =  MonitoringSelectionFragment.newInstance(type);
        }else{
            mSelectionFragment =  MonitoringSelectionFragment.newInstance(MonitoringType.Default);
        }
        mTransaction.replace(R.id.fragment_layout, mSelectionFragment);
        mTransaction.commit();


    }

    /**
     * When the BLUETOOTH permission is granted, launches the system request to enable Bluetooth
     * with request code 1; otherwise it does nothing.
     */
    private void requestPermissions(){
        //ask to enable bluetooth if the permission is granted
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH);
        if(permissionCheck == PackageManager.PERMISSION_GRANTED){
            Intent enableB = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableB, 1);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
