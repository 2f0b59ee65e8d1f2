/*
 * Reads the VM's heap figures from Runtime.
 */
package app.ads;

/**
 * Heap the app may still fill before it runs out of memory.
 */
public abstract class MemoryInfo {
    /**
     * The heap limit less what is in use now, in bytes.
     */
    public static long getAvailableMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is totalMemory minus freeMemory; heap not yet allocated still counts as
        // available.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }
}
