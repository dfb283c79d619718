package account;

import com.mellelor.pos.lib.AppPrefs;

/**
 * Stand-in for the sign-in service (an outside account server that is not part of this code).
 * A user counts as signed in while the settings hold a user id.
 */
public class AccountManager {
    private static final AccountManager instance = new AccountManager();

    public static AccountManager getInstance() {
        return instance;
    }

    public boolean isAuthorized() {
        return !AppPrefs.getUserId().isEmpty();
    }
}
