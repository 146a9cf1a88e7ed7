/*
 * Tracks paging for a list of Alert entries: the current page, whether a load is running and
 * whether more pages remain. A new instance starts at page 0, not loading and with no more pages.
 * The entries list stays null until it is set.
 */
package app.model;

import java.util.ArrayList;

public class ListState {
    private int page;
    private ArrayList<Alert> entries;
    private boolean loading;
    private boolean hasMore;
    private OrderRequest item;

    public ListState() {
        this.hasMore=false;
        this.loading=false;
        this.page=0;
    }

    public int getPage() {
        return page;
    }

    public ArrayList<Alert> getEntries() {
        return entries;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setEntries(ArrayList<Alert> entries) {
        this.entries = entries;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setItem(OrderRequest item) {
        this.item = item;
    }
}
