package sync;

/**
 * The one lock shared by the module loaders.
 */
public final class Lock {
    private static final Lock INSTANCE = new Lock();

    private Lock() {
    }

    public static Lock getInstance() {
        return INSTANCE;
    }
}
