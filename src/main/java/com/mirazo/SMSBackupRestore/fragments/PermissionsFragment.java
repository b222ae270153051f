/*
 * Walks the user through granting the app's basic permissions and hands control back to the
 * hosting activity once the process ends. A request is made when the fragment is created. If every
 * permission is granted, the holder is told the process is complete. If any is denied, the denial
 * rationale is stored, a pending-user-action flag is set, and the buttons and texts are redrawn to
 * offer skip or exit, plus try again or open settings. The pending flag, the rationale and the
 * PermissionManager's in-flight state are saved across recreation, so a recreated fragment does
 * not fire a second request. After a detour to system settings, onResume checks whether minimal
 * permissions are now held.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;

public class PermissionsFragment extends Fragment {

    private static final String KEY_CURRENT_PERMISSION_DENIAL_RATIONALE = "current_permission_denial_rationale";
    private static final String KEY_PENDING_USER_ACTION = "pending_user_action";

    /**
     * This request code goes to requestBasicAppPermissions and is passed back to
     * parsePermissionResult.
     */
    private static final int PERMISSION_REQUEST_BASIC = 7;

    private IPermissionsFragmentHolder mPermissionsFragmentHolder;

    /**
     * This flag is set only by the settings button and read in onResume. It is not written to the
     * saved state.
     */
    private boolean mAwaitingManualPermissionResult;
    /**
     * This flag is true after a denial. It stops onCreate from asking again automatically and
     * makes onResume redraw the rationale.
     */
    private boolean mPendingUserAction;
    private PermissionManager mPermissionManager;
    private String mCurrentPermissionDenialRationale;
    private TextView mPermissionHeadingTextView;
    private TextView mPermissionRationaleTextView;

    private final View.OnClickListener mSettingsButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(Common.createSettingsIntent(getActivity()));
            // The flag is raised when settings are opened, so the next onResume checks for
            // permissions granted there.
            mAwaitingManualPermissionResult = true;
        }
    };

    private final View.OnClickListener mSkipButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This listener is attached only when minimal permissions are already held, so the
            // user continues with reduced permissions.
            mPermissionsFragmentHolder.onPermissionProcessComplete();
        }
    };

    private final View.OnClickListener mExitButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PermissionsFragment.this.getActivity().finish();
        }
    };

    private final View.OnClickListener mRetryButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Try again repeats the same request. Its outcome arrives again in
            // onRequestPermissionsResult.
            mPermissionManager.requestBasicAppPermissions(PERMISSION_REQUEST_BASIC);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the holder interface, because every completion path
        // calls it. Attaching to any other context throws.
        if (!(context instanceof IPermissionsFragmentHolder)) {
            throw new RuntimeException(context.toString() + " must implement IPermissionsFragmentHolder");
        }
        mPermissionsFragmentHolder = (IPermissionsFragmentHolder) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPermissionManager = new PermissionManager(this);

        // Saved state is restored before the request decision below, because that decision depends
        // on both restored flags.
        if (savedInstanceState != null) {
            mPermissionManager.restoreState(savedInstanceState);
            mPendingUserAction = savedInstanceState.getBoolean(KEY_PENDING_USER_ACTION);
            mCurrentPermissionDenialRationale = savedInstanceState.getString(KEY_CURRENT_PERMISSION_DENIAL_RATIONALE);
        }

        // A request is made only if no denial is waiting for the user and none is in flight. For
        // example, recreating the fragment while the system dialog is open finds
        // isAwaitingPermissionResult true, so no second dialog appears.
        if (!mPendingUserAction && !mPermissionManager.isAwaitingPermissionResult()) {
            mPermissionManager.requestBasicAppPermissions(PERMISSION_REQUEST_BASIC);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View result = inflater.inflate(R.layout.permissions_fragment, container, false);

        mPermissionHeadingTextView = result.findViewById(R.id.permissions_fragment_title_textView);
        mPermissionRationaleTextView = result.findViewById(R.id.permissions_fragment_rationale_textView);

        TextView grantAccessMessage2TextView = result.findViewById(R.id.grant_access_message2_textView);
        if (grantAccessMessage2TextView != null) {
            grantAccessMessage2TextView.setText(getString(R.string.app_minimum_permissions, getString(R.string.app_name)));
        }

        // Before any denial, the rationale view shows the general rationale for the basic
        // permissions.
        mPermissionRationaleTextView.setText(mPermissionManager.getRationaleForBasicAppPermissions());

        return result;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionManager.PermissionRequestResult requestResult = mPermissionManager.parsePermissionResult(permissions, grantResults, requestCode);

        if (requestResult.wereAllPermissionsGranted()) {
            mPermissionsFragmentHolder.onPermissionProcessComplete();
        } else {
            // The denial rationale may be empty. updateRationaleView then shows the grant-access
            // and settings variant instead of try again.
            mCurrentPermissionDenialRationale = requestResult.getRequestDenialRationale();
            updateRationaleView();
            mPendingUserAction = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Completion is reported only when the user came back from settings and minimal
        // permissions now pass. The flag is cleared first, so a later resume does not report it
        // again.
        if (mAwaitingManualPermissionResult && PermissionManager.checkPermissionsForMinimalUse(getActivity())) {
            mAwaitingManualPermissionResult = false;
            mPermissionsFragmentHolder.onPermissionProcessComplete();
        } else if (mPendingUserAction) {
            // Redrawing on resume keeps the buttons in line with the current permissions, for
            // example after they changed while the app was in the background.
            updateRationaleView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(KEY_PENDING_USER_ACTION, mPendingUserAction);
        state.putString(KEY_CURRENT_PERMISSION_DENIAL_RATIONALE, mCurrentPermissionDenialRationale);
        // The manager's state is saved only while a request is in flight.
        if (mPermissionManager.isAwaitingPermissionResult()) {
            mPermissionManager.saveState(state);
        }
    }

    /**
     * This does nothing until the view exists. The primary button becomes skip when minimal
     * permissions are held and exit otherwise. The secondary button depends on the rationale: a
     * non-empty rationale gives are-you-sure text, the rationale plus a data-protection note, and
     * try again. An empty one gives grant-access text and a settings link. For example, a denial
     * with a rationale while minimal permissions are missing shows exit and try again.
     */
    private void updateRationaleView() {
        View rootView = getView();
        if (rootView != null) {
            Button primaryButton = rootView.findViewById(R.id.permissions_button_layout_first_button);
            Button secondaryButton = rootView.findViewById(R.id.permissions_button_layout_second_button);
            mPermissionHeadingTextView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.permissions_action_bar).setVisibility(View.VISIBLE);
            boolean hasMinimalPermissions = PermissionManager.checkPermissionsForMinimalUse(getContext());
            if(hasMinimalPermissions){
                primaryButton.setText(R.string.skip);
                primaryButton.setOnClickListener(mSkipButtonClickListener);
            } else{
                primaryButton.setText(R.string.exit);
                primaryButton.setOnClickListener(mExitButtonClickListener);
            }

            TextView rationaleTextView = rootView.findViewById(R.id.permissions_fragment_rationale_textView);
            if (!TextUtils.isEmpty(mCurrentPermissionDenialRationale)) {
                mPermissionHeadingTextView.setText(R.string.are_you_sure);
                // The rationale is followed by a blank line and the data-protection message.
                String rationaleText = mCurrentPermissionDenialRationale + "\n\n" + getString(R.string.data_contents_protected);
                rationaleTextView.setVisibility(View.VISIBLE);
                rationaleTextView.setText(rationaleText);

                secondaryButton.setText(R.string.try_again);
                secondaryButton.setOnClickListener(mRetryButtonClickListener);
            } else {
                rationaleTextView.setVisibility(View.GONE);
                rootView.findViewById(R.id.grant_access_message1_textView).setVisibility(View.VISIBLE);
                // The second grant-access message appears only while minimal permissions are still
                // missing.
                rootView.findViewById(R.id.grant_access_message2_textView).setVisibility(hasMinimalPermissions ? View.GONE : View.VISIBLE);
                mPermissionHeadingTextView.setText(R.string.grant_access);
                secondaryButton.setText(R.string.settings_link);
                secondaryButton.setOnClickListener(mSettingsButtonOnClickListener);
            }
        }
    }

    /**
     * Activities hosting this fragment implement this to learn when permission handling has
     * finished, whether through a grant, a skip, or a return from settings.
     */
    public interface IPermissionsFragmentHolder {
        void onPermissionProcessComplete();
    }
}
