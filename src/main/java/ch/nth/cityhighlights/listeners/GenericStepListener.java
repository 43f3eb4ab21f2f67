/*
 * Reports progress as the current step number together with maxSteps as the total.
 */
package ch.nth.cityhighlights.listeners;

public interface GenericStepListener
{
    void onStepReceived(int currentStep, int maxSteps);
}
