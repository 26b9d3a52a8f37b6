package mypass.callbacks;

/**
 * Interface that implements the FAB scrolling visibility callbacks.
 */
public interface OnViewScroll {

    /**
     * Method to hide the FAB button.
     */
    void hideFAB();

    /**
     * Method to show the FAB button.
     */
    void showFAB();

    /**
     * Method to know if the FAB button is currently seen in view.
     */
    boolean isVisible();
}
