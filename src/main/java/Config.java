public final class Config {
    private static int ticksPerRow = 80;
    private static int rowHeight = 30;
    /**
     * Relies on the two fields above being initialised first; with 30 and 80 the value is
     * 0xFC1E501E.
     */
    public static final int packed = rowHeight | ticksPerRow << 8 | rowHeight << 16 | 0xfc000000;
}
