package app.listener;

/**
 * Told which collage view a touch went down on. The index is the view's place in the host's list
 * of views.
 */
public interface TouchListener {
    void onViewTouched(int index);
}
