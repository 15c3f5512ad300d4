/*
 * Shows a menu of four monitoring tiles and opens the chosen screen inside fragment_layout. When
 * the Real manager has no connected device, it instead launches a device search that restarts this
 * activity with the chosen type. The goToType field carries the pending destination: onCreate may
 * seed it from the arguments, showScreen sets it, and goToMonitoring consumes it by replacing the
 * fragment and resetting it to Default. goToMonitoring runs on every resume and first rebuilds the
 * Fake or Real choice from the DEMO_MODE flag in the activity intent's PARAM_FORM bundle. The
 * manager button flips the manager and writes that flag back, so the flag and the manager stay in
 * step.
 */
package com.valdelin.demo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valdelin.demo.utils.MonitoringType;
import com.valdelin.demo.utils.Settings;
import com.britedex.widget.engine.WidgetEngine;
import com.britedex.widget.presenter.search.ActivityParamDevSearch;
import com.britedex.widget.service.models.DeviceType;

public class MonitoringSelectionFragment extends Fragment {

    private ConstraintLayout mMeditationLayout;
    private ConstraintLayout mSignalMonitoringLayout;
    private ConstraintLayout mStateMonitoringLayout;
    private ConstraintLayout mSleepLayout;
    /**
     * Pending destination, where Default means stay on this menu; a target set before onResume is
     * opened there.
     */
    private MonitoringType goToType = MonitoringType.Default;
    /**
     * Set by the first tile tap and never cleared in this class, so from then on goToMonitoring
     * discards any target while the Real manager has no connected device.
     */
    private boolean onClickWas = false;

    /**
     * Stores the type under the same "GoToMonitoring" key that the device-search path puts into
     * its relaunch intent.
     */
    public static MonitoringSelectionFragment newInstance(MonitoringType goToMonitoring) {
        MonitoringSelectionFragment fragment = new MonitoringSelectionFragment();
        Bundle args = new Bundle();
        args.putSerializable("GoToMonitoring", goToMonitoring);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment has already pushed the requested screen.
        if(getArguments() != null && savedInstanceState == null) {
            goToType = (MonitoringType)getArguments().getSerializable("GoToMonitoring");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.monitoring_selection_fragment, container, false);
        setupViews(view);
        return view;
    }

    /**
     * Called from onCreateView and again from every onResume, so listeners, the button label and
     * the toolbar layout are reapplied each time the screen comes back.
     */
    private void setupViews(View view) {
        mMeditationLayout = view.findViewById(R.id.meditation_layout);

        mMeditationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(MonitoringType.Meditation);
            }
        });

        mSignalMonitoringLayout = view.findViewById(R.id.signal_monitoring_layout);

        mSignalMonitoringLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(MonitoringType.SignalMonitoring);
            }
        });

        mStateMonitoringLayout = view.findViewById(R.id.state_monitoring_layout);

        mStateMonitoringLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(MonitoringType.StateMonitoring);
            }
        });

        mSleepLayout = view.findViewById(R.id.sleep_layout);
        mSleepLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(MonitoringType.Sleep);
            }
        });

        final Button switchBetweenManagers = (Button)view.findViewById(R.id.switchFromFake);
        switchBetweenManagers.setText(Settings.getInstance().isFake() ? "Fake" : "Real");
        switchBetweenManagers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between Fake and Real. The screens read the manager from the intent's
                // demo flag, so the choice is written there too.
                if(Settings.getInstance().isFake()) {
                    Settings.getInstance().manager = Settings.Manager.Real;
                } else {
                    Settings.getInstance().manager = Settings.Manager.Fake;
                }
                // Without this bundle, the next goToMonitoring call, such as the one on resume,
                // would read the old flag and undo the toggle.
                Bundle form = new Bundle();
                form.putBoolean("DEMO_MODE", Settings.getInstance().isFake());
                getActivity().getIntent().putExtra("PARAM_FORM", form);
                switchBetweenManagers.setText(Settings.getInstance().isFake() ? "Fake" : "Real");
            }
        });
        setupToolbar();
    }

    /**
     * Shows the toolbar with this screen's title and hangs fragment_layout below guideline30. The
     * profile and settings screens hide the toolbar and pin the layout to the parent top, so this
     * call restores the layout when the menu resumes.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        TextView titleTextView = (TextView) toolbar.findViewById(R.id.screen_title_textview);
        titleTextView.setText(getResources().getString(R.string.monitoring_selection));

        ConstraintLayout constraintLayout = (ConstraintLayout) getActivity().findViewById(R.id.container);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        constraintSet.connect(R.id.fragment_layout, ConstraintSet.TOP, R.id.guideline30, ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(constraintLayout);
    }

    /**
     * Three outcomes: the Fake manager opens the screen at once, the Real manager with a connected
     * device does the same, and the Real manager without one starts a search instead.
     */
    private void showScreen(MonitoringType monitoringType) {
        goToType = monitoringType;
        onClickWas = true;
        if(Settings.getInstance().isFake()) {
            goToMonitoring();
        } else {
            if(WidgetEngine.isSelectedDevConnected()) {
                goToMonitoring();
            } else {
                // No connected device: start the device search and come back to this activity afterwards
                Thread thrSearch = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityParamDevSearch activitySearch = new ActivityParamDevSearch(null, DeviceType.BRAINBIT, 1L);
                        // The relaunch intent targets this activity's own class and carries the
                        // chosen type, so after the search the activity starts again aimed at that
                        // screen; the current activity is finished right after the search starts.
                        Intent intent = new Intent(getActivity(), getActivity().getClass());
                        intent.putExtra("GoToMonitoring", goToType);
                        activitySearch.setIntent(intent);
                        activitySearch.setDemoMode(true);
                        activitySearch.setForResult(true);
                        WidgetEngine.startActivitySearch(activitySearch);
                        getActivity().finish();
                    }
                });
                thrSearch.setDaemon(true);
                thrSearch.start();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView is null if no view was created, and then only the navigation step runs.
        if(getView() != null) {
            setupViews(getView());
        }
        // With goToType at Default this pushes nothing, so an ordinary resume leaves the menu
        // showing.
        goToMonitoring();
    }

    /**
     * Returns false when there is no intent, no PARAM_FORM bundle or no DEMO_MODE entry in it,
     * which selects the Real manager in goToMonitoring.
     */
    private boolean isDemoMode() {
        boolean demoMode = false;
        Intent intent = getActivity().getIntent();
        if(intent != null && intent.hasExtra("PARAM_FORM")) {
            demoMode = intent.getBundleExtra("PARAM_FORM").getBoolean("DEMO_MODE");
        }
        return demoMode;
    }

    private void goToMonitoring() {
        // The manager is set from the intent on every call; the button writes its toggle there.
        if(isDemoMode()) {
            Settings.getInstance().manager = Settings.Manager.Fake;
        } else {
            Settings.getInstance().manager = Settings.Manager.Real;
        }

        // Example: a Sleep tap with the Real manager and no device sets goToType to Sleep and
        // starts the search; if this later runs while still disconnected, the target drops to
        // Default and no screen opens.
        if(!Settings.getInstance().isFake() && onClickWas && !WidgetEngine.isSelectedDevConnected()) {
            goToType = MonitoringType.Default;
        }

        Fragment fragment = null;
        // Profile and Mapping have no tile here; they are reached only when the type comes in
        // through the arguments.
        switch (goToType) {
            case Default:
                break;
            case SignalMonitoring:
                fragment = new SignalMonitoringFragment();
                break;
            case Meditation:
                fragment = new MeditationFragment();
                break;
            case Sleep:
                fragment = new SleepFragment();
                break;
            case StateMonitoring:
                fragment = new StateMonitoringFragment();
                break;
            case Profile:
                fragment = new ProfileFragment();
                break;
            case Mapping:
                fragment = new MappingFragment();
                break;
            default:
                break;
        }
        if (fragment != null) {
            // Reset before committing, so a later resume, such as returning from the pushed
            // screen, does not push it again.
            goToType = MonitoringType.Default;
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            // The back-stack entry lets the back key pop the pushed screen and return to this
            // menu.
            transaction.replace(R.id.fragment_layout, fragment).addToBackStack(null).commit();
        }
    }
}
