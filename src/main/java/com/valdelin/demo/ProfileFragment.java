/*
 * Shows a profile screen with an editable user name, a list of previously used devices read from
 * WidgetEngine's history, a close button and a privacy-policy link. It hides the shared toolbar
 * and pins fragment_layout to the top of the container. The device list is rebuilt on every
 * resume. Each BrainBitInfo entry's subscription is released on pause and again before each
 * rebuild, so every visible period starts from fresh entries. Detaching closes the adapter and
 * unsubscribes the Settings battery-level event, and devCb logs device callbacks and reports a
 * disconnection with a snackbar.
 */
package com.valdelin.demo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valdelin.demo.ui.DeviceListAdapter;
import com.valdelin.demo.utils.Settings;
import com.britedex.widget.engine.WidgetEngine;
import com.britedex.widget.exception.ManagerException;
import com.britedex.widget.models.device.DeviceDesc;
import com.britedex.widget.notify.Alert;
import com.britedex.widget.service.models.DevElState;
import com.britedex.widget.service.models.DevErrorType;
import com.britedex.widget.service.models.DevWrap;
import com.britedex.widget.service.models.IDevCallback;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends BaseFragment {

    private RecyclerView.LayoutManager mLayoutManager;
    private DeviceListAdapter mDeviceListAdapter;

    private RecyclerView mDevicesListView;
    private ImageView mCloseButton;
    private Button mEditUserNameButton;
    private EditText mEditUserNameField;
    private TextView mUserName;
    private TextView privacyPolicy;

    private InputMethodManager mInputMethodManager;

    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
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
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // Fetched before setupViews because the edit and focus listeners use it to show and hide
        // the keyboard.
        mInputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        setupViews(view);
        return view;
    }

    @Override
    protected void setupViews(View view) {
        mDevicesListView = view.findViewById(R.id.devices_list_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mDevicesListView.setLayoutManager(mLayoutManager);

        mUserName = view.findViewById(R.id.user_name);

        mEditUserNameButton = view.findViewById(R.id.edit_profile_button);
        // Editing swaps the label for the field, copies the current name in and focuses the field
        // so the keyboard can open; SHOW_IMPLICIT asks for the keyboard without forcing it.
        mEditUserNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditUserNameField.setVisibility(View.VISIBLE);
                mUserName.setVisibility(View.INVISIBLE);
                mEditUserNameField.setText(mUserName.getText());
                mEditUserNameField.requestFocus();
                mInputMethodManager.showSoftInput(mEditUserNameField, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        mEditUserNameField = view.findViewById(R.id.edit_user_name);
        // Losing focus ends editing: the keyboard is hidden, the label comes back and takes the
        // field's text. In this class the name lives only in these two views.
        mEditUserNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    mEditUserNameField.setVisibility(View.INVISIBLE);
                    mUserName.setVisibility(View.VISIBLE);
                    mUserName.setText(mEditUserNameField.getText());
                }
            }
        });

        mCloseButton = view.findViewById(R.id.close_profile_img_view);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing behaves like the back key.
                getActivity().onBackPressed();
            }
        });

        privacyPolicy = view.findViewById(R.id.privacy_policy_text_view);

        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address comes from Settings, and ACTION_VIEW hands it to whichever app
                // handles that kind of link.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Settings.getInstance().privacyPolicyUrl));
                // The click can arrive after the fragment is detached, when getActivity returns
                // null.
                if (getActivity() != null) {
                    getActivity().startActivity(intent);
                }
            }
        });

        setupToolbar();

    }

    /**
     * Unlike the selection menu, this hides the toolbar and connects fragment_layout's top to the
     * container's top, so the profile uses the full height.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);

        ConstraintLayout constraintLayout = (ConstraintLayout) getActivity().findViewById(R.id.container);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        constraintSet.connect(R.id.fragment_layout, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
        constraintSet.applyTo(constraintLayout);
    }

    /**
     * Owned by this fragment and shared with the current adapter; each entry holds a subscription
     * that must be released before the list is cleared.
     */
    private List<BrainBitInfo> devicesList = new ArrayList<>();

    /**
     * Unsubscribes and clears the old entries first, then wraps each history descriptor in a
     * BrainBitInfo and installs a new adapter. If getDevHistory throws ManagerException, the trace
     * is printed and the list shown is empty.
     */
    private void setDevicesList() {
        for (BrainBitInfo info : devicesList) {
            info.unsubscribe();
        }

        devicesList.clear();
        try {
            List<DeviceDesc> devHistory = WidgetEngine.getDevHistory();
            for (DeviceDesc desc : devHistory) {
                devicesList.add(new BrainBitInfo(desc));
            }
        } catch (ManagerException e) {
            e.printStackTrace();
        }

        mDeviceListAdapter = new DeviceListAdapter(devicesList, getActivity());
        mDevicesListView.setAdapter(mDeviceListAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Closes the adapter made by the last setDevicesList call.
        mDeviceListAdapter.closeAdapter();
        // Also drops the subscription on the Settings battery-level event.
        Settings.getInstance().onBatteryLevelChanged.unsubscribe();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume: subscriptions are released here, and new entries are built when the
        // screen resumes.
        for (BrainBitInfo info : devicesList) {
            info.unsubscribe();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setDevicesList();
    }

    /**
     * Device callback in which only a disconnection reaches the UI.
     */
    private IDevCallback devCb = new IDevCallback() {

        @Override
        public void state(DevWrap dev, boolean connected) {
            Log.i("Device State", connected ? "Connected" : "Disconnected");
            if(!connected) {
                // Views must be touched on the main thread, so the snackbar is posted there; by
                // then the view may be gone, hence the null check.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(getView() != null) {
                            Alert.snackError(getView(), "Device disconnected");
                        }
                    }
                });
            }
        }

        // Power and electrode updates are ignored.
        @Override
        public void powerValue(DevWrap dev, int value) {
        }

        @Override
        public void electrodeState(DevWrap dev, DevElState state) {
        }

        @Override
        public void error(DevWrap dev, Integer code, Exception ex, DevErrorType type) {
            // Errors are only logged, with the error type and the exception text.
            Log.i("SignalError", type.toString() + ", " + ex.toString());
        }
    };
}
