package app.util;

public abstract class RandomUtils {
    /**
     * The factor an image is shrunk by before it is blurred: its long edge then measures at most
     * 512 px, so a blur radius looks the same on the preview and on the full-size save. Never
     * below 1.
     */
    public static float getScaleFactor(int maxEdge) {
        return Math.max(1f, maxEdge / 512f);
    }
}
