// Stand-in for the RenderScript support library (androidx.renderscript), which no Maven
// repository serves. BlurScript blurs on the CPU, so the context holds nothing.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {
    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /**
     * Empty here; the library's destroy releases the RenderScript context and its resources.
     */
    public void destroy() {
    }
}
