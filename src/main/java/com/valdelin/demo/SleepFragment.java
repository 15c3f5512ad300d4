/*
 * Shows a sleep-monitoring screen. Before sleep starts it shows a get-ready panel. Pressing the
 * start button hides the panel, starts sleep updates on a NeuroManager created in fake mode, and
 * enables a stop/start toggle. Manager and settings events arrive through callbacks and are posted
 * to the UI thread, where they feed the graph view, the summary texts and the time-window label.
 * The left and right arrows step the graph back and forth through windows one hour apart, tracked
 * by two counters. Views are built in onCreateView and notifiers are subscribed on each onResume.
 * onPause and onDetach stop updates, ending the session unless the user left for the profile or
 * settings screen.
 */
package com.valdelin.demo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.valdelin.demo.neuro_api.NeuroManager;
import com.valdelin.demo.sleepdata.SleepData;
import com.valdelin.demo.ui.SleepGraphView;
import com.valdelin.demo.ui.SleepViewMode;
import com.valdelin.demo.utils.Settings;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.britedex.common.INotificationCallback;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SleepFragment extends BaseFragment {
    private OnFragmentInteractionListener mListener;
    private ImageView mProfileView;
    private ImageView mStopButton;
    private ImageView mSettingsButton;
    private SleepGraphView mSleepGraphView;
    private ImageView mLeftArrow;
    private ImageView mRightArrow;
    private TextView mDataText;
    private View mGetReadyForSleeping;
    private TextView mScreenName;
    private Button mStartSleep;
    private TextView mAwakeTime;
    private TextView mLightSleepTime;
    private TextView mDeepSleepTime;
    private TextView mSleepingTime;
    private TextView mQualityOfSleep;
    private TextView mSleepDuration;
    private TextView mAsleepTime;

    String TAG = "BitBrainApp";
    /**
     * Becomes true once the start-sleep button is pressed; setupScreen reads it to choose between
     * the get-ready panel and the sleep title.
     */
    private boolean isSleeping = false;
    /**
     * Desired update state: true means updates should run and the toggle shows the stop icon. It
     * is flipped by the toggle and forced to false when the manager reports the sleep stopped.
     */
    private boolean getSignal = true;
    /**
     * True while the user has navigated to profile or settings, so onPause keeps the sleep session
     * instead of ending it; the back key clears it.
     */
    boolean goToProfile = false;
    /**
     * Set by onCreateView and cleared by the next onResume, so onResume can tell a fresh view from
     * a return to an existing one.
     */
    boolean isOnCreate = false;
    /**
     * Number of earlier graphs the left arrow may still step to; it hides the left arrow when it
     * reaches 0.
     */
    int countGraphs = 0;

    /**
     * How many one-hour steps back from the graph start the current view is; 0 means the live,
     * current graph.
     */
    private int countLeftArrow = 0;

    /**
     * Arguments are an empty Bundle, so getArguments in onCreate returns a non-null, empty bundle.
     */
    public static SleepFragment newInstance() {
        SleepFragment fragment = new SleepFragment();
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
        View view = inflater.inflate(R.layout.fragment_sleep, container, false);
        mNeuroManager = new NeuroManager(getActivity(), Settings.Manager.Fake);

        setupViews(view);
        isOnCreate = true;

        return view;
    }

    /**
     * Called from every onResume; each callback posts its work with runOnUiThread because the
     * views may only be touched on the UI thread.
     */
    private void subscribeNotifiers() {

        mNeuroManager.onSleepTimeUpdate.subscribe(new INotificationCallback<int[]>() {
            @Override
            public void onNotify(Object o, final int[] samples) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSleepGraphView.setSamples(samples);
                    }
                });
            }
        });

        mNeuroManager.onSleepStop.subscribe(new INotificationCallback<Long>() {
            @Override
            public void onNotify(Object o, final Long time) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Samples are saved and the graph marked ended before the button is
                        // updated, so the right-arrow logic can later see getEnd() as true.
                        mSleepGraphView.saveSamples();
                        mSleepGraphView.setEnd();
                        String temp = mSleepingTime.getText().toString();
                        if (Settings.getInstance().isFake()) {
                            // This only runs in fake mode. time is already the simulated end of
                            // the night.
                            mSleepingTime.setText(temp.concat(" " + dateToText(time, "h:mm a")));
                        }
                        // Forcing false makes updateSleepButton show the start icon and call
                        // stopSleepUpdate, so the next toggle press restarts updates.
                        getSignal = false;
                        updateSleepButton();
                    }
                });
            }
        });

        mNeuroManager.onSleepDataUpdate.subscribe(new INotificationCallback<SleepData>() {
            @Override
            public void onNotify(Object o, final SleepData data) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Duration, awake, light and deep values all go through
                        // convertTimeToString, which splits a value into two parts, the quotient
                        // and remainder of dividing by 60.
                        mQualityOfSleep.setText(data.getQuality() + "%");
                        mSleepDuration.setText(convertTimeToString(data.getDuration()));
                        mAwakeTime.setText(convertTimeToString(data.getAwake()));
                        mLightSleepTime.setText(convertTimeToString(data.getLightsleep()));
                        mDeepSleepTime.setText(convertTimeToString(data.getDeepsleep()));
                    }
                });
            }
        });

        Settings.getInstance().onStartSleepTimeUpdate.subscribe(new INotificationCallback<Long>() {
            @Override
            public void onNotify(Object o, final Long time) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each new start time adds one reachable earlier graph, so the left arrow
                        // becomes available.
                        countGraphs += 1;
                        mLeftArrow.setVisibility(View.VISIBLE);
                        // Because 60 minutes is a multiple of 30, the remainder equals time % 30
                        // min, so the end is always the rounded-down start plus 90 minutes.
                        // Example: 17 minutes past a half-hour mark gives start = that mark and
                        // end = time + 90 − 17 = mark + 90 minutes.
                        long sleepTime = time + 90 * 60 * 1000;
                        long remainder = (time + 60 * 60 * 1000) % (30 * 60 * 1000);
                        sleepTime = sleepTime - remainder;
                        mDataText.setText(dateToText(time - time % (30 * 60 * 1000), "hh:mm") + " - " + dateToText(sleepTime, "hh:mm"));
                    }
                });
            }
        });
    }

    /**
     * Example: 135 gives 135 / 60 = 2 and 135 % 60 = 15, so "2h 15m". Negative input keeps Java's
     * sign on both parts.
     */
    private String convertTimeToString(long time) {
        long minutes = time / 60;
        long seconds = time % 60;
        return minutes + "h " + seconds + "m";
    }

    /**
     * A time of 0 is shown as zeros in the shape of the pattern instead of being formatted. For
     * example, "hh:mm" becomes "00:00" and "h:mm a" becomes "0:00 a", because only the h and m
     * letters are replaced.
     */
    private String dateToText(long time, String format) {
        if (time == 0) {
            String tempFormat = "";
            tempFormat = format.replace("h", "0");
            tempFormat = tempFormat.replace("m", "0");
            return tempFormat;
        }
        Date date = new Date(time);
        Timestamp timestamp = new Timestamp(date.getTime());
        Locale locale = new Locale("en", "UK");
        // A new SimpleDateFormat is built on each call, with the "en"/"UK" locale, so the text
        // does not depend on the device locale.
        SimpleDateFormat format1 = new SimpleDateFormat(format, locale);
        return format1.format(timestamp);
    }


    @Override
    protected void setupViews(View view) {
        mLeftArrow = (ImageView) view.findViewById(R.id.left_arrow);
        mLeftArrow.setVisibility(View.INVISIBLE);
        mLeftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping back uses up one reachable graph; at 0 the left arrow hides, and the
                // right arrow is always shown, since there is now a later window.
                countGraphs -= 1;
                if (countGraphs == 0) {
                    mLeftArrow.setVisibility(View.INVISIBLE);
                }
                countLeftArrow += 1;
                mSleepGraphView.setSleepViewMode(SleepViewMode.Previous);
                mSleepGraphView.showPreviousGraph(countLeftArrow);
                mRightArrow.setVisibility(View.VISIBLE);
                // The window starts countLeftArrow hours before the graph start; for example, 2
                // steps back from a 23:10 start gives a base time of 21:10 and a label of
                // 21:00–22:30, shown in the 12-hour "hh" format.
                long time = mSleepGraphView.getStartTime() - countLeftArrow * 60 * 60 * 1000;
                long sleepTime = time + 90 * 60 * 1000;
                long remainder = (time + 60 * 60 * 1000) % (30 * 60 * 1000);
                sleepTime = sleepTime - remainder;
                mDataText.setText(dateToText(time - time % (30 * 60 * 1000), "hh:mm") + " - " + dateToText(sleepTime, "hh:mm"));
            }
        });
        mRightArrow = (ImageView) view.findViewById(R.id.right_arrow);
        mRightArrow.setVisibility(View.INVISIBLE);
        mRightArrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                countGraphs += 1;
                mLeftArrow.setVisibility(View.VISIBLE);
                // The step count is kept from going below 0 even if the right arrow is pressed
                // while already current.
                if (countLeftArrow > 0) {
                    countLeftArrow -= 1;
                }
                if (countLeftArrow <= 0) {
                    mSleepGraphView.setSleepViewMode(SleepViewMode.Current);
                    mLeftArrow.setVisibility(View.VISIBLE);
                    mRightArrow.setVisibility(View.INVISIBLE);
                } else
                    mSleepGraphView.showPreviousGraph(countLeftArrow);
                // After the session has ended there is no live graph to return to, so step 0 is
                // shown as a saved graph and the right arrow is hidden.
                if (mSleepGraphView.getEnd() && countLeftArrow == 0) {
                    mSleepGraphView.showPreviousGraph(countLeftArrow);
                    mRightArrow.setVisibility(View.INVISIBLE);
                }
                // When going forward, the window is computed from the graph start minus one hour
                // per remaining step, as the left arrow and the graph step. At step 0 it is the
                // current window.
                long time = mSleepGraphView.getStartTime() - countLeftArrow * 60 * 60 * 1000;
                long sleepTime = time + 90 * 60 * 1000;
                long remainder = (time + 60 * 60 * 1000) % (30 * 60 * 1000);
                sleepTime = sleepTime - remainder;
                mDataText.setText(dateToText(time - time % (30 * 60 * 1000), "hh:mm") + " - " + dateToText(sleepTime, "hh:mm"));
            }
        });
        mProfileView = (ImageView) view.findViewById(R.id.icon_profile);
        mProfileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileFragment profileFragment = new ProfileFragment();
                // goToProfile is set so the onPause that follows this navigation does not end the
                // sleep session.
                showScreen(profileFragment);
                goToProfile = true;

            }
        });
        mProfileView.setImageBitmap(createBitmapFromSVG("profilesvg.svg"));
        mStopButton = (ImageView) view.findViewById(R.id.icon_start);
        // The toggle stays disabled with the start icon until the start-sleep button is pressed.
        mStopButton.setEnabled(false);
        mStopButton.setImageResource(R.drawable.tabbar_start);
        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press reverses the desired state, and updateSleepButton then starts or
                // stops updates to match.
                getSignal = !getSignal;
                updateSleepButton();
            }
        });
        mSettingsButton = (ImageView) view.findViewById(R.id.icon_settings);
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsFragment settingsFragment = new SettingsFragment();
                showScreen(settingsFragment);
                goToProfile = true;
            }
        });

        mDataText = (TextView) view.findViewById(R.id.data_text);
        mAwakeTime = (TextView) view.findViewById(R.id.awake_time);
        mLightSleepTime = (TextView) view.findViewById(R.id.light_sleep_time);
        mDeepSleepTime = (TextView) view.findViewById(R.id.deep_sleep_time);
        mSleepingTime = (TextView) view.findViewById(R.id.sleeping_time);
        mQualityOfSleep = (TextView) view.findViewById(R.id.quality_of_sleep);
        mSleepDuration = (TextView) view.findViewById(R.id.sleep_duration);
        mAsleepTime = (TextView) view.findViewById(R.id.asleep_time);

        // Show a 90-minute range starting at the current time rounded down to half an hour
        long time = System.currentTimeMillis();
        long remainder = time % (30 * 60 * 1000);
        time = time - remainder;
        mDataText.setText(dateToText(time, "hh:mm") + " - " + dateToText(time + 90 * 60 * 1000, "hh:mm"));
        // Shows the start time followed by a dash; in fake mode onSleepStop appends the end time
        // after it.
        mSleepingTime.setText(dateToText(System.currentTimeMillis(), "h:mm a") + " -");

        // setupToolbar must run before setupScreen, because it assigns mScreenName, which
        // setupScreen writes the title into.
        setupToolbar();
        mGetReadyForSleeping = view.findViewById(R.id.get_ready_layout);
        setupScreen();
        // The start button is looked up inside the get-ready layout, so mGetReadyForSleeping must
        // be assigned first.
        mStartSleep = (Button) mGetReadyForSleeping.findViewById(R.id.start_sleep_button);
        mStartSleep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSleeping = true;
                setupScreen();
                mStopButton.setEnabled(true);
                mStopButton.setImageResource(R.drawable.tabbar_stop);
            }
        });

        mSleepGraphView = (SleepGraphView) view.findViewById(R.id.diagram_view);

        // Both arrow handlers count their hour offsets back from this start time.
        mSleepGraphView.setStartTime(System.currentTimeMillis());

        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean catchIt = false;
                // Back is consumed (returns true) and only clears goToProfile, so the next pause
                // ends the session; other keys pass through unhandled.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    goToProfile = false;
                    catchIt = true;
                }
                return catchIt;
            }
        });
    }

    private Bitmap createBitmapFromSVG(String filename) {
        SVG svg = null;
        try {
            svg = SVG.getFromAsset(getActivity().getAssets(), filename);
        } catch (SVGParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The SVG is drawn onto a fixed 500×500 ARGB canvas filled with white first, so any
        // transparent areas come out white.
        Bitmap bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRGB(255, 255, 255);
        svg.renderToCanvas(canvas);

        return bitmap;
    }

    /**
     * Both the icon and the manager call follow getSignal: true shows the stop icon and starts
     * updates, false shows the start icon and stops them.
     */
    private void updateSleepButton() {
        if (getSignal) {
            mStopButton.setImageResource(R.drawable.tabbar_stop);
            mNeuroManager.startSleepUpdate();
        } else {
            mStopButton.setImageResource(R.drawable.tabbar_start);
            mNeuroManager.stopSleepUpdate();
        }
    }

    private void setupToolbar() {
        // Reaches into the host activity's views, so it needs the activity to have a toolbar and a
        // ConstraintLayout container with these ids.
        Toolbar toolBar = getActivity().findViewById(R.id.toolbar);
        toolBar.setVisibility(View.VISIBLE);

        mScreenName = toolBar.findViewById(R.id.screen_title_textview);

        ConstraintLayout layout = getActivity().findViewById(R.id.container);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);
        // Attaches the top of the fragment layout to the bottom of the guideline, placing the
        // fragment below the now-visible toolbar.
        constraintSet.connect(R.id.fragment_layout, ConstraintSet.TOP, R.id.guideline30, ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(layout);
    }

    private void setupScreen() {
        if (isSleeping) {
            mScreenName.setText(getResources().getString(R.string.sleep));
            mGetReadyForSleeping.setVisibility(View.GONE);
            // Updates are started here as well as by updateSleepButton, so starting sleep begins
            // updates even though the toggle has not been pressed.
            mNeuroManager.startSleepUpdate();
        } else {
            mScreenName.setText(getResources().getString(R.string.sleep_monitoring));
            mGetReadyForSleeping.setVisibility(View.VISIBLE);
        }
    }


    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host fails at attach time with
        // a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Both stop calls run on detach whatever goToProfile is, so leaving the fragment for good
        // always ends the session.
        mNeuroManager.stopSleepUpdate();
        mNeuroManager.stopSleepUpdateWithEndSleep();
        Settings.getInstance().onStartSleepTimeUpdate.unsubscribe();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The manager is stopped on every pause. The session is ended too unless the pause came
        // from opening profile or settings.
        mNeuroManager.stop();
        if (!goToProfile) {
            mNeuroManager.stopSleepUpdateWithEndSleep();
        }
        // This unsubscribe balances the subscription made in subscribeNotifiers on each resume.
        Settings.getInstance().onStartSleepTimeUpdate.unsubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On a return rather than a fresh view, goToProfile stays set, and updates restart or stay
        // stopped according to the saved getSignal.
        if (!isOnCreate) {
            goToProfile = true;
            updateSleepButton();
        }
        isOnCreate = false;

        // Runs after setupViews has assigned every view, so the callbacks never meet an unset view
        // field.
        subscribeNotifiers();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
