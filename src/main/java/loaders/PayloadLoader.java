package loaders;

import android.content.Context;

import app.db.InboxDatabase;
import app.db.RxDatabaseHelper;
import app.model.PayloadRecord;

/**
 * Loads the most recent stored inbox link (InboxBranchLink), or null when there is none.
 */
public class PayloadLoader extends DataLoader<PayloadRecord> {

    public PayloadLoader(Context context) {
        super(context);
    }

    @Override
    public PayloadRecord loadInBackground() {
        return InboxDatabase.getLatestBranchLink(RxDatabaseHelper.getInstance(getContext()).getReadableDatabase());
    }
}
