/*
 * Static entry points for building, converting and sizing maps; each method forwards its arguments
 * unchanged to MapsJvmKt or MapsKtCore and returns that result.
 */
package app.collections;

import java.util.Map;

import app.core.Pair;

public abstract class MapsKt extends MapsKtBase {
    /**
     * Goes to MapsJvmKt, while every other method here delegates to MapsKtCore.
     */
    public static int mapCapacity(int expectedSize) {
        return MapsJvmKt.mapCapacity(expectedSize);
    }

    public static Map emptyMap() {
        return MapsKtCore.emptyMap();
    }

    public static Map mapOf(Pair... pairs) {
        return MapsKtCore.mapOf(pairs);
    }

    public static Map toMapFromPairs(Iterable iterable) {
        return MapsKtCore.toMapFromPairs(iterable);
    }

    public static Map toMap(Map map) {
        return MapsKtCore.toMap(map);
    }

    public static Map optimizeReadOnlyMap(Map map) {
        return MapsKtCore.optimizeReadOnlyMap(map);
    }
}
