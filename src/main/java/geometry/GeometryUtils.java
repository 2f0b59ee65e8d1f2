/*
 * Static helpers for 2D vector math on float arrays, where a vector is [x, y] and a line or
 * segment is [x1, y1, x2, y2]; the methods are independent of one another except that
 * projectLength builds on dot.
 */
package geometry;

public abstract class GeometryUtils {
    /**
     * If minVal exceeds maxVal the result is always minVal.
     */
    public static float clamp(float value, float minVal, float maxVal) {
        return Math.max(Math.min(value, maxVal), minVal);
    }

    public static float dot(float[] v1, float[] v2) {
        return (v1[0] * v2[0]) + (v1[1] * v2[1]);
    }

    /**
     * Both inputs are treated as infinite lines, and parallel or coincident lines return null.
     * Example: (0,0)-(2,2) and (0,2)-(2,0) give det 8 and t 0.5, so the result is (1,1).
     */
    public static float[] lineIntersection(float[] v1, float[] v2) {
        float x1 = v1[0], y1 = v1[1], x2 = v1[2], y2 = v1[3];
        float x3 = v2[0], y3 = v2[1], x4 = v2[2], y4 = v2[3];
        float dx12 = x1 - x2, dy12 = y1 - y2;
        float dx34 = x3 - x4, dy34 = y3 - y4;
        float dx24 = x2 - x4;
        float dy42 = y4 - y2;
        float det = dy12 * dx34 - dx12 * dy34;

        if (det == 0) {
            return null;
        }

        // t is the parameter along the first line, measured from (x2, y2) towards (x1, y1).
        float t = (dy42 * dx34 + dy34 * dx24) / det;
        return new float[]{x2 + dx12 * t, y2 + t * dy12};
    }

    /**
     * A zero vector divides 0 by 0, which yields NaN components.
     */
    public static float[] normalize(float[] v) {
        float magnitude = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1]);

        return new float[]{
                v[0] / magnitude,
                v[1] / magnitude
        };
    }

    /**
     * Returns the signed length of v projected onto the direction of r; r must be non-zero.
     */
    public static float projectLength(float[] v, float[] r) {
        float p0 = (float) Math.sqrt(r[0] * r[0] + r[1] * r[1]);
        return dot(v, r) / p0;
    }

    // Vector from pt to its projection on the line through the segment.
    public static float[] segmentOffset(float[] pt, float[] seg) {
        float dx = seg[2] - seg[0];
        float dy = seg[3] - seg[1];

        if ((dx == 0) && (dy == 0)) {
            return null;
        } else {
            // u is not clamped to 0..1, so the offset points to the infinite line rather than the
            // nearest point of the segment.
            float u = (((pt[0] - seg[0]) * dx) + ((pt[1] - seg[1]) * dy)) /
                    (dx * dx + dy * dy);

            return new float[]{
                    seg[0] + u * dx - pt[0],
                    seg[1] + u * dy - pt[1]
            };
        }
    }

    public static float length(float[] v) {
        return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1]);
    }
}
