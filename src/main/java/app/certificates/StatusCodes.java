package app.certificates;

final class StatusCodes {
    private static final int[] VALUES = {1, 2, 3};

    private StatusCodes() {
    }

    /**
     * Maps a stored index (0..2) to its status 1..3; any other index gives the default status 1.
     */
    static int normalize(int index) {
        return index >= 0 && index < VALUES.length ? VALUES[index] : 1;
    }
}
