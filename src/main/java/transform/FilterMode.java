/*
 * Quarter turns in order, so ordinal times 90 gives each constant's degrees.
 */
package transform;

/**
 * Rotation of a filter's second input image, clockwise.
 */
public enum FilterMode {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
