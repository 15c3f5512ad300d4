/*
 * Shows a settings screen with a close button, a version label, a Fake/Real manager toggle, three
 * debug checkboxes and a crash-test button. setupViews hides the shared toolbar and pins
 * fragment_layout to the container top, as the profile screen does. Each control gets a small
 * listener class from this package that receives this fragment. The checkboxes write debug flags
 * into the Settings singleton. The toggle switches the manager, stores it as the intent's
 * DEMO_MODE flag and relabels the button.
 */
package com.valdelin.demo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valdelin.demo.ui.FilterInfo;
import com.valdelin.demo.ui.FilterListAdapter;
import com.valdelin.demo.utils.Settings;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment {


    private RecyclerView mFilterListView;
    private RecyclerView.LayoutManager mLayoutManager;
    private FilterListAdapter mFilterListAdapter;
    private List<FilterInfo> filtersList = new ArrayList<>();

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings, container, false);
        setupViews(view);
        return view;
    }

    /**
     * Runs once per view creation, from onCreateView.
     */
    private void setupViews(View view) {
        ImageView closeButton = view.findViewById(R.id.close_settings_img_view);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // The toolbar and container belong to the activity, so they are looked up there and not in
        // this fragment's view.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);

        ConstraintLayout constraintLayout = (ConstraintLayout) getActivity().findViewById(R.id.container);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        constraintSet.connect(R.id.fragment_layout, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
        constraintSet.applyTo(constraintLayout);

        final TextView versionTextView = (TextView)view.findViewById(R.id.versionTextView);
        versionTextView.setText("Version 1.06");
        final Button switchBetweenManagers = (Button)view.findViewById(R.id.switchBetweenManagers);
        final CheckBox showDebugValueHeatMap = (CheckBox)view.findViewById(R.id.showDebugValueHeatMap);
        final CheckBox showDebugStateValue = (CheckBox)view.findViewById(R.id.showStateData);
        final CheckBox showDebugSignalValue = (CheckBox)view.findViewById(R.id.showSignalDebugValue);
        final Button testCrashButton = (Button)view.findViewById(R.id.testCrashButton);
        // The debug checkboxes and the crash button are made invisible but keep their listeners;
        // invisible views still take layout space and receive no taps.
        showDebugValueHeatMap.setVisibility(View.INVISIBLE);
        showDebugStateValue.setVisibility(View.INVISIBLE);
        showDebugSignalValue.setVisibility(View.INVISIBLE);
        testCrashButton.setVisibility(View.INVISIBLE);
        // The label shows the current manager before any click.
        switchBetweenManagers.setText(Settings.getInstance().isFake() ? "Fake" : "Real");
        // The toggle listener gets the button so it can relabel it after each switch.
        switchBetweenManagers.setOnClickListener(new SwitchManagersListener(this, switchBetweenManagers));
        showDebugValueHeatMap.setOnCheckedChangeListener(new DebugHeatMapListener(this));
        showDebugStateValue.setOnCheckedChangeListener(new DebugStateListener(this));
        showDebugSignalValue.setOnCheckedChangeListener(new DebugSignalListener(this));
        testCrashButton.setOnClickListener(new TestCrashListener(this));
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
