/*
 * Declares two boolean checks a step answers before moving to the next or the previous step.
 */
package com.mirazo.SMSBackupRestore;

public interface IWizardStep {
    boolean onBeforeNextStep();

    boolean onBeforePreviousStep();
}
