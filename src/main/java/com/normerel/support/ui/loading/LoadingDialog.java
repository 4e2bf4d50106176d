package com.normerel.support.ui.loading;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.normerel.support.R;

/**
 * Progress dialog with a 'Cancel' option. Show and hide may come more than once and in any order
 * (for example a hide from an SDK callback after cancel); only a change of state takes effect.
 */
public class LoadingDialog extends DialogFragment implements LoadingView {
    private static final String TAG = LoadingDialog.class.getName();
    private FragmentManager mFragmentManager;
    private OnCancelListener mOnCancelListener;
    private View mCancelButton;
    private boolean mCancelEnabled = true;
    private boolean mShown = false;

    /**
     * Creates the dialog; it appears on showLoadingIndicator
     *
     * @param fragmentManager  manager of the screen that shows the dialog
     * @param onCancelListener called once 'Cancel' has been clicked
     * @return the dialog as a LoadingView
     */
    public static LoadingView view(@NonNull FragmentManager fragmentManager, OnCancelListener onCancelListener) {
        LoadingDialog dialog = new LoadingDialog();
        dialog.mFragmentManager = fragmentManager;
        dialog.mOnCancelListener = onCancelListener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only 'Cancel' closes it: Back and outside touches don't.
        setCancelable(false);
        // Kept across a rotation, so the screen's listener and its hide still reach this dialog.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_loading, container, false);
        mCancelButton = view.findViewById(R.id.loadingCancelButton);
        // cancelEnabled may have come before the view existed.
        mCancelButton.setEnabled(mCancelEnabled);
        mCancelButton.setOnClickListener(v -> {
            hideLoadingIndicator();
            if (mOnCancelListener != null) {
                mOnCancelListener.onCancel();
            }
        });
        return view;
    }

    @Override
    public void cancelEnabled(boolean enable) {
        mCancelEnabled = enable;
        if (mCancelButton != null) {
            mCancelButton.setEnabled(enable);
        }
    }

    @Override
    public void showLoadingIndicator() {
        // A manager whose state is saved can't take a transaction.
        if (!mShown && !mFragmentManager.isStateSaved()) {
            mShown = true;
            show(mFragmentManager, TAG);
        }
    }

    @Override
    public void hideLoadingIndicator() {
        if (mShown) {
            mShown = false;
            dismissAllowingStateLoss();
        }
    }
}
