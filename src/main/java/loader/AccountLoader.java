package loader;

import android.content.Context;

import app.db.RxDatabaseHelper;
import app.db.RxDatabaseQueries;
import app.model.Account2;
import loaders.DataLoader;

/**
 * Loads the stored account, or null when nobody is signed in.
 */
public class AccountLoader extends DataLoader<Account2> {

    public AccountLoader(Context context) {
        super(context);
    }

    @Override
    public Account2 loadInBackground() {
        return RxDatabaseQueries.loadAccount(RxDatabaseHelper.getInstance(getContext()).getReadableDatabase());
    }
}
