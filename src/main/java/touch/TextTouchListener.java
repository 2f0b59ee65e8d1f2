/*
 * One boolean callback, so the same method receives both the touch and the release.
 */
package touch;

/**
 * Told by SquareImageView when a touch lands on one of its texts (true) or ends away from any
 * text (false), so the host can show or hide its text tools.
 */
public interface TextTouchListener {
    void onTextTouched(boolean touched);
}
