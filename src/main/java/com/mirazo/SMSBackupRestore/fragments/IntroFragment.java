/*
 * Welcome screen that locks the host activity to portrait and greets the user. The host must
 * implement IIntroFragmentHolder, which onAttach enforces. The holder reports whether the user is
 * new and receives taps on the get-started button. A link opens the privacy policy screen.
 * Returning users see a welcome-back heading, and the new-user info text is hidden below
 * Marshmallow or when the minimal permissions are already granted.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.PrivacyPolicyActivity;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;

/**
 * An intro fragment welcoming new or returning users.
 */
public class IntroFragment extends Fragment {

    /**
     * Assigned in onAttach; onCreateView and the button listener dereference it without a null
     * check.
     */
    private IIntroFragmentHolder mIntroFragmentHolder = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time if the host cannot act as the holder, instead of failing later
        // on a button tap.
        if (context instanceof IIntroFragmentHolder) {
            mIntroFragmentHolder = (IIntroFragmentHolder) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IIntroFragmentHolder");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // This changes the orientation of the whole host activity, not just this fragment's view.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final View view = inflater.inflate(
                R.layout.intro_fragment, container, false);

        final View getStartedButton = view.findViewById(R.id.get_started_button);

        // Only this button is null-checked; the other views looked up below are assumed to exist
        // in the layout.
        if (getStartedButton != null) {
            getStartedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIntroFragmentHolder.onContinueButtonListener();
                }
            });
        }

        view.findViewById(R.id.welcome_privacy_policy_textView).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // User clicked on the Privacy Policy link
                        startActivity(new Intent(
                                getActivity(),
                                PrivacyPolicyActivity.class));
                    }
                });

        ((TextView) view.findViewById(R.id.welcome_info_textView)).setText(getString(
                R.string.welcome_info,
                getString(R.string.app_name)));

        // Only returning users get a changed heading; new users keep the one from the layout.
        if (!mIntroFragmentHolder.isNewUser()) {
            ((TextView) view.findViewById(R.id.welcome_textView)).setText(R.string.welcome_back);
        }

        // Hidden before Marshmallow, where this check is skipped, and on later versions once the
        // minimal permission set is granted.
        if (!SdkHelper.hasMarshmallow() || PermissionManager.checkPermissionsForMinimalUse(getContext())) {
            view.findViewById(R.id.welcome_new_user_info_textView).setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Implemented by the host activity; isNewUser picks the heading and onContinueButtonListener
     * handles the get-started tap.
     */
    public interface IIntroFragmentHolder {
        boolean isNewUser();
        void onContinueButtonListener();
    }
}
