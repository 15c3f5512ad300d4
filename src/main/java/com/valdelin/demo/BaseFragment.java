/*
 * Shared base for the screens that start and stop the signal. setupViews wires three icons:
 * profile, start/stop and settings. Profile and settings open new screens through showScreen. The
 * start/stop icon toggles getSignal and calls updateSignal, which swaps the icon on the UI thread.
 * In fake mode it calls the NeuroManager directly; otherwise it runs the WidgetEngine start or
 * stop on a daemon thread. The shared startingSignal flag makes updateSignal do nothing while a
 * WidgetEngine call runs, and a failed start resets the state and calls updateSignal again.
 */
package com.valdelin.demo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valdelin.demo.neuro_api.NeuroManager;
import com.valdelin.demo.utils.Settings;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.britedex.widget.engine.WidgetEngine;
import com.britedex.widget.notify.Alert;

import java.io.IOException;

/***
 Fragment class contains basic functional
 shared by the screens that control the signal
 ***/
public class BaseFragment extends Fragment {

    protected static final String TAG = "BitBrainApp";
    // manager used in demo mode
    protected NeuroManager mNeuroManager;
    // button for start/stop signal
    protected ImageView mStopButton;
    // field indicate was last state was start or stop signal
    protected boolean getSignal = true;
    // field indicate process of start/stop signal
    protected boolean startingSignal = false;

    // configure interface components
    protected void setupViews(View view){
        // The fragment must be attached here, because the SVG below is loaded through
        // getActivity().
        ImageView mProfileButton = (ImageView) view.findViewById(R.id.icon_profile);
        mProfileButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        goToProfile();
                    }
                }
        );
        // use svg image
        mProfileButton.setImageBitmap(createBitmapFromSVG("profilesvg.svg"));

        mStopButton = (ImageView) view.findViewById(R.id.icon_start);
        mStopButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // getSignal starts true, so the first tap makes it false and takes the
                        // stop branch, showing the start icon.
                        getSignal = !getSignal;
                        updateSignal();
                    }
                }
        );

        ImageView mSettingsButton = (ImageView) view.findViewById(R.id.icon_settings);
        mSettingsButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        goToSettings();
                    }
                }
        );
    }

    // showSettings screen
    protected void goToSettings() {
        showScreen(new SettingsFragment());
    }

    // showSettings profile screen
    protected void goToProfile(){
        showScreen(new ProfileFragment());
    }

    // method for replacing fragment
    protected void showScreen(Fragment fragment) {
        // Needs an attached activity, since getActivity() is dereferenced directly.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // addToBackStack(null) lets Back return to the screen being replaced.
        transaction. replace(R.id.fragment_layout, fragment).addToBackStack(null).commit();
    }

    // method for switching signal
    protected void updateSignal() {
        // While a background WidgetEngine start or stop is running, the call does nothing,
        // although the tap on the icon has already flipped getSignal.
        if (!startingSignal) {
            if (getSignal) {
                // if we need to start signal
                // show correct icon
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The stop icon is shown before the outcome of the start is known; a
                        // failed start switches it back through the call to updateSignal further
                        // down.
                        mStopButton.setImageResource(R.drawable.tabbar_stop);
                    }
                });

                // call start method
                if (Settings.getInstance().isFake()) {
                    // In fake mode the demo manager starts the signal on the calling thread,
                    // without the background thread or the startingSignal guard.
                    mNeuroManager.startSignal();
                } else {
                    Thread startSignalThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            startingSignal = true;
                            // try start signal using WidgetEngine
                            if (!WidgetEngine.startSignal()) {
                                // Failure puts the state back to stopped; startingSignal must be
                                // cleared before updateSignal below, or that call would do
                                // nothing.
                                getSignal = false;
                                startingSignal = false;
                                // The user may have left the screen while the start was running.
                                if (getActivity() == null) return;
                                // if receive false value, it means error
                                // get false if sensor is offline
                                if (!WidgetEngine.isSelectedDevConnected()) {
                                    // The alert depends on the device state: an error if the
                                    // selected device is offline, a warning if it is connected but
                                    // produced no signal.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The view may be gone by the time the runnable runs,
                                            // so the alert is skipped then.
                                            if (getView() != null)
                                                Alert.snackError(getView(), "Device disconnected, no signal");

                                        }
                                    });
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getView() != null)
                                                Alert.snackWarning(getView(), "Device connected, no signal");
                                        }
                                    });
                                }
                                // With getSignal now false, this takes the stop branch: the icon
                                // returns to start and a stop is issued.
                                updateSignal();
                            }
                            startingSignal = false;
                        }
                    });
                    // As a daemon, the thread does not keep the process alive while WidgetEngine
                    // blocks.
                    startSignalThread.setDaemon(true);
                    startSignalThread.start();
                }
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStopButton.setImageResource(R.drawable.tabbar_start);
                    }
                });
                // call stop method
                if (Settings.getInstance().isFake()) {
                    mNeuroManager.stopSignal();
                } else {
                    // The stop runs off the calling thread; startingSignal blocks further toggles
                    // until it returns, and its result is ignored.
                    Thread stopSignalThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            startingSignal = true;
                            WidgetEngine.stopSignal();
                            startingSignal = false;
                        }
                    });
                    stopSignalThread.setDaemon(true);
                    stopSignalThread.start();
                }
            }
        }
    }


    // method for converting svg image
    private Bitmap createBitmapFromSVG(String svgFileName) {
        SVG svg = null;
        try {
            svg = SVG.getFromAsset(getActivity().getAssets(), svgFileName);
        } catch (SVGParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Renders onto a fixed 500x500 bitmap that is first filled white, so transparent areas of
        // the SVG show as white.
        Bitmap bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRGB(255, 255, 255);
        svg.renderToCanvas(canvas);
        return bitmap;
    }

    // return true if started app in demo mode
    protected boolean isDemoMode(){
        // Demo mode holds only when the intent's PARAM_FORM bundle has DEMO_MODE set and the
        // selected device is not connected. A connected sensor overrides the flag, and a missing
        // extra leaves it false.
        boolean isDemoMode = false;
        Intent data = getActivity().getIntent();
        if (data != null && data.hasExtra("PARAM_FORM")) {
            Bundle bundleData = data.getBundleExtra("PARAM_FORM");
            isDemoMode = bundleData.getBoolean("DEMO_MODE");
        }
        if (WidgetEngine.isSelectedDevConnected())
            // could be used real sensor
            isDemoMode = false;
        return isDemoMode;
    }


    /**
     * These lifecycle overrides only delegate to Fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
