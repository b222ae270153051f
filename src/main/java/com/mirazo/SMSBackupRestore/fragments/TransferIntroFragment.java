/*
 * Turns a tap on the send or receive button into a call on the hosting activity. onAttach stores
 * the activity as the holder and onDetach clears it, so the click handlers only reach the activity
 * between those two calls.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.mirazo.SMSBackupRestore.R;

/**
 * First step of a transfer: the user picks whether this phone sends or receives. The choice goes
 * to the hosting activity, which must implement ITransferIntroFragmentHolder.
 */
public class TransferIntroFragment extends Fragment {
    private ITransferIntroFragmentHolder mTransferIntroFragmentHolder;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Throwing here stops an unsuitable host at attach time, before any button is wired to it.
        if (!(context instanceof ITransferIntroFragmentHolder)) {
            throw new RuntimeException("Context must implement ITransferIntroFragmentHolder");
        }
        mTransferIntroFragmentHolder = (ITransferIntroFragmentHolder) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.transfer_intro, container, false);

        view.findViewById(R.id.transfer_initial_send_button).setOnClickListener(v -> {
            // The holder is null after onDetach, so a tap arriving after the fragment was detached
            // is ignored instead of reaching a finished activity.
            if (mTransferIntroFragmentHolder != null) {
                mTransferIntroFragmentHolder.onUserPickedSend();
            }
        });

        view.findViewById(R.id.transfer_initial_receive_button).setOnClickListener(v -> {
            if (mTransferIntroFragmentHolder != null) {
                mTransferIntroFragmentHolder.onUserPickedReceive();
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releasing the activity reference keeps the fragment from holding on to the activity once
        // detached.
        mTransferIntroFragmentHolder = null;
    }

    public interface ITransferIntroFragmentHolder {
        void onUserPickedReceive();

        void onUserPickedSend();
    }
}
