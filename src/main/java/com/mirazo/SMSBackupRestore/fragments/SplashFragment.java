package com.mirazo.SMSBackupRestore.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.mirazo.SMSBackupRestore.R;

/**
 * Splash shown by IntroActivity while it finds out whether the user is new. It only shows the app
 * name (layout splash_fragment); IntroActivity replaces it with the intro screen.
 */
public class SplashFragment extends Fragment {

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.splash_fragment, container, false);
	}
}
