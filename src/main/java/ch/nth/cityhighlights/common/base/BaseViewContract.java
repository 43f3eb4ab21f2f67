/*
 * Declares one query, isActive, that each view implementation answers.
 */
package ch.nth.cityhighlights.common.base;

public interface BaseViewContract {
    boolean isActive();
}
