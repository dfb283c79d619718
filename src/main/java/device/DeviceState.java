package device;

/**
 * Stand-in for the fiscal device's state (a device). No fiscal device is attached here, so it is
 * never busy.
 */
public class DeviceState {
    private static final DeviceState instance = new DeviceState();

    public static DeviceState getInstance() {
        return instance;
    }

    public boolean isBusy() {
        return false;
    }
}
