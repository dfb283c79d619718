package app.certificates;

final class ModeCodes {
    private static final int[] VALUES = {1, 2, 3, 4, 5, 6};

    private ModeCodes() {
    }

    /**
     * Maps a stored index (0..5) to its mode 1..6; any other index gives the default mode 1.
     */
    static int normalize(int index) {
        return index >= 0 && index < VALUES.length ? VALUES[index] : 1;
    }
}
