package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.CallSuper;
import androidx.cardview.widget.CardView;

import com.mirazo.SMSBackupRestore.models.OperationResult;

/**
 * Base card that requires its context to implement ICardHolder; only the layout editor preview may
 * omit it. Subclasses build their views in setupView.
 */
public abstract class CustomCardView extends CardView {

    private ICardHolder mCardHolder;
    private boolean mIsInitialized;

    public CustomCardView(Context context) {
        super(context);
        // internalSetup calls the abstract setupView from the constructor, so subclass fields are
        // not yet initialized when it runs.
        internalSetup(context);
    }

    public CustomCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalSetup(context);
    }

    public CustomCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        internalSetup(context);
    }

    /**
     * This method is intended for any card view initialization that
     * can't be done normally during construction. Override the method
     * to implement any required functionality. Be sure to call super.
     */
    @CallSuper
    public void initialize() {
        // Marks setup that had to wait until after construction. Overrides must call super or
        // isInitialized stays false.
        mIsInitialized = true;
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // INVISIBLE and GONE both count as hidden. The hooks fire on every call, even when
        // visibility did not change.
        if (visibility == VISIBLE) {
            onShow();
        } else {
            onHide();
        }
    }

    /**
     * This method is invoked whenever card view is displayed.
     */
    abstract void onShow();

    /**
     * This method is invoked whenever card view is hidden or detached.
     */
    abstract void onHide();

    /**
     * This method is invoked whenever the UI needs to be refreshed
     * due to some state change
     */
    public abstract void updateDisplay();

    protected abstract void setupView(Context context);

    protected ICardHolder getCardHolder() {
        return mCardHolder;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // A hidden card can get onHide twice, once from setVisibility and again on detach, so
        // implementations must tolerate repeated calls.
        onHide();
    }

    private void internalSetup(Context context) {
        if (mCardHolder == null) {
            if (context instanceof ICardHolder) {
                mCardHolder = (ICardHolder) context;
            } else if (!isInEditMode()) {
                throw new RuntimeException(context + " must implement ICardHolder");
            }
        }

        setupView(context);
    }

    public interface ICardHolder {
        void dismissMessagesMissingCardView();

        void dismissPrivacyCardView();

        void dismissStorageManagementCard();

        void showStorageUsageUpdate();

        void dismissUnsafeLocationCard();

        void openPrivacyPolicy();

        void dismissAutoRevokeCardView();

        void openAutoRevokeSettings();

        void changeBackupLocation(boolean enableLocalBackup);

        void openPendingUploadsActivity();

        void getOldPasswordAndRetryArchiveModeBackup();

        void onViewBackupDetails();

        void startScheduleProcess();

        void startBackup();

        void onOperationComplete(OperationResult operationResult);

        void openCloudSettings(String cloudName);

        void onCancelCurrentOperation(int operationCode);
    }
}
