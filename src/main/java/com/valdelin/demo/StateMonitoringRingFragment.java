/*
 * Ring page: a RingSurfaceView and a StateTextView, both driven by one state index. The parent
 * fragment calls SetState on each update, and onResume redraws from the last EmotionalState kept
 * in Settings.mWaves.
 */
package com.valdelin.demo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.valdelin.demo.ui.RingSurfaceView;
import com.valdelin.demo.ui.StateTextView;
import com.valdelin.demo.utils.Settings;

public class StateMonitoringRingFragment extends Fragment {
    private StateTextView StateText ;
    private RingSurfaceView RingSurface;

    public StateMonitoringRingFragment() {
    }

    /**
     * Attaches an empty argument bundle; no values are read from it.
     */
    public static StateMonitoringRingFragment newInstance() {
        StateMonitoringRingFragment fragment = new StateMonitoringRingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * tag is an already converted state index; calls made before onCreateView are ignored.
     */
    public void SetState(int tag){
        if(RingSurface != null && StateText != null) {
            RingSurface.setTargetState(tag);
            StateText.setStateText(tag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.emotion_state_view, container, false);
        RingSurface = view.findViewById(R.id.brain_surface_view);
        StateText = view.findViewById(R.id.stateTextView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Settings.getInstance().mWaves != null) {
            if(RingSurface != null && StateText != null) {
                // Uses the same conversion as the parent fragment, so a stored State of 4 shows as
                // index 8.
                SetState(convertBrainStateToNormal(Settings.getInstance().mWaves.State));
            }
        }
    }

    /**
     * Must match the mapping in StateMonitoringFragment. Example: -1 gives 11 + 1 = 12, and 5
     * gives 12 - 5 = 7.
     */
    private int convertBrainStateToNormal(int neuroState) {
        if (neuroState > 0) {
            return 12 - neuroState;
        } else {
            return 11 - neuroState;
        }
    }
}
