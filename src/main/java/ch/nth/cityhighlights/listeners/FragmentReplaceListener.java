/*
 * Two argument-free callbacks that signal continue or cancel around a fragment replacement.
 */
package ch.nth.cityhighlights.listeners;

public interface FragmentReplaceListener
{
    void onContinue();

    void onCancel();
}
