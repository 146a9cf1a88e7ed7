package loader;

import android.content.Context;

import java.util.ArrayList;

import app.model.Alert;
import app.model.ListState;
import app.model.OrderRequest;
import loaders.DataLoader;
import refill.RefillSession;

/**
 * Loads the result of the signed-in user's last refill request from the refill session, in the
 * form the confirmation screen reads: entries are the alerts, page the number refilled, loading
 * whether only part succeeded, hasMore whether failed medications may be sent again, item the
 * request that was sent.
 */
public class RefillLoader extends DataLoader<ListState> {

    public RefillLoader(Context context) {
        super(context);
    }

    public static void sync(Context context) {
        DataLoader.notifyChanged(context, RefillLoader.class);
    }

    @Override
    public ListState loadInBackground() {
        RefillSession session = RefillSession.getInstance();
        return buildResult(session.getItems(), session.getSelectionLimit(), session.getConfig());
    }

    /**
     * Also used for the guest refill result. Null when there is no result.
     */
    public static ListState buildResult(ArrayList<Alert> alerts, int completedCount, OrderRequest request) {
        if (alerts == null) {
            return null;
        }
        boolean resubmittable = false;
        for (Alert alert : alerts) {
            resubmittable |= alert.isUrgent();
        }
        ListState result = new ListState();
        result.setEntries(alerts);
        result.setPage(completedCount);
        result.setLoading(completedCount < alerts.size());
        result.setHasMore(resubmittable);
        result.setItem(request);
        return result;
    }
}
