/*
 * Contract for moving through a multi-step flow, enabling the next step, sharing keyed data, and
 * finishing or cancelling.
 */
package com.mirazo.SMSBackupRestore;

public interface IWizardController {
    void showNextStep();

    void setNextState(boolean enable);

    Object getWizardData(String key);

    void setWizardData(String key, Object value);

    void showPreviousStep();

    void finishWizard();

    void cancelWizard();
}
