/*
 * Lets scroll handlers show, hide and check visibility of the FAB.
 */
package mypass.utilities;

public interface OnViewScroll {
    void showFAB();
    void hideFAB();
    boolean isVisible();
}
