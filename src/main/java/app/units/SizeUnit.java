package app.units;

/**
 * Units for free-space figures; the factor is the number of bytes in one unit.
 */
public enum SizeUnit {
    MB(1024L * 1024L);

    private final long factor;

    SizeUnit(long factor) {
        this.factor = factor;
    }

    public long getFactor() {
        return factor;
    }
}
