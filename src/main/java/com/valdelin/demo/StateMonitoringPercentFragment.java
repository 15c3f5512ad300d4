/*
 * Percentage page: four StateProgressView bars, each set up once to show one field of an
 * EmotionalState (relax, attention, stress, meditation). The parent fragment pushes each new state
 * through SetStateProgress, and onResume redraws the last state saved in Settings.mWaves.
 */
package com.valdelin.demo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.valdelin.demo.ui.StateProgressView;
import com.valdelin.demo.utils.Settings;
import com.britedex.extensions.channels.eeg.EmotionalState;

public class StateMonitoringPercentFragment extends Fragment {
    private StateProgressView mRelax, mAttention, mMeditation, mStress ;

    public StateMonitoringPercentFragment() {
    }

    /**
     * Both parameters are ignored; the fragment gets an empty argument bundle.
     */
    public static StateMonitoringPercentFragment newInstance(String param1, String param2) {
        StateMonitoringPercentFragment fragment = new StateMonitoringPercentFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.state_percent_view, container, false);

        mRelax = view.findViewById(R.id.relax_progress_bar);
        mAttention = view.findViewById(R.id.attention_progress_bar);
        mStress = view.findViewById(R.id.stress_progress_bar);
        mMeditation = view.findViewById(R.id.meditation_progress_bar);

        // Each bar later reads its own field from the whole state, so this choice must be made
        // before the first update.
        mRelax.setEmotionalStateToShow(StateProgressView.EmotionalStateToShow.Relax);
        mAttention.setEmotionalStateToShow(StateProgressView.EmotionalStateToShow.Attention);
        mStress.setEmotionalStateToShow(StateProgressView.EmotionalStateToShow.Stress);
        mMeditation.setEmotionalStateToShow(StateProgressView.EmotionalStateToShow.Meditation);

        return view;
    }

    /**
     * Ignored until onCreateView has bound all four bars, so updates that arrive before the view
     * exists are dropped. Each bar animates to its own field of the same state.
     */
    public void SetStateProgress(EmotionalState state){
        if(     mRelax != null &&
                mAttention != null &&
                mStress != null &&
                mMeditation != null ) {
            mRelax.setProgressWithAnimation(state);
            mAttention.setProgressWithAnimation(state);
            mMeditation.setProgressWithAnimation(state);
            mStress.setProgressWithAnimation(state);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the most recent real-mode state when the page returns, so it shows values
        // before the next timer tick.
        if (Settings.getInstance().mWaves != null) {
            if ( mRelax != null &&
                    mAttention != null &&
                    mStress != null &&
                    mMeditation != null ) {
                SetStateProgress(Settings.getInstance().mWaves);
            }
        }
    }
}
