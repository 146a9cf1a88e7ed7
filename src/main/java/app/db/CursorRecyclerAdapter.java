/*
 * Binds rows of a database Cursor to RecyclerView items, building each row's model away from the
 * bind call and applying it only if the holder still shows that row. onBindViewHolder passes
 * loadItem to AsyncRunner along with a callback that holds the holder, position and cursor. The
 * callback checks them against the current state before it calls bindItem. getKeyAt and loadItem
 * both move the one shared cursor, so both are synchronized on the adapter.
 */
package app.db;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.function.ResultConsumer;
import app.async.AsyncRunner;
import app.ui.AppUtils;

import java.util.concurrent.Callable;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder, D> extends RecyclerView.Adapter<VH>
{
    /**
     * The only data source: swapCursor replaces it, and result callbacks compare against it to
     * drop loads from an earlier cursor.
     */
    private Cursor cursor;
    private synchronized String getKeyAt(int position)
    {
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position))
        {
            return null;
        }
        return CursorValues.getString(cursor, getIdColumn());
    }

    public CursorRecyclerAdapter()
    {
        super();
        // Set in the constructor because RecyclerView refuses to change this once an observer is
        // registered; the ids come from getItemId.
        setHasStableIds(true);
    }

    public synchronized void swapCursor(Cursor cursor)
    {
        this.cursor = cursor;
        // The whole list is rebound because no diff against the old cursor is made; loads still
        // pending from the old cursor are then dropped by their callbacks.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int position)
    {
        String key = getKeyAt(position);
        if (TextUtils.isEmpty(key))
        {
            return RecyclerView.NO_ID;
        }
        // The id is the hash of the row's id column, so the same key keeps the same id across
        // cursor swaps; a null or empty key, or an unreadable row, gives NO_ID.
        return key.hashCode();
    }

    protected abstract String getIdColumn();
    protected abstract int getItemLayoutId();
    protected abstract boolean usesRowBackground();

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(getItemLayoutId(), parent, false));
    }

    protected abstract VH createViewHolder(View view);

    @Override
    public void onBindViewHolder(VH holder, final int position)
    {
        if (usesRowBackground())
        {
            int listItemBackground = AppUtils.getListItemBackground(getItemCount(), position);
            holder.itemView.setBackgroundResource(listItemBackground);
        }
        // The cursor current at bind time goes to both the load and the callback, so each result
        // can be matched to the cursor it was read from.
        AsyncRunner.execute(createLoadTask(position, cursor), createResultCallback(holder, position, cursor));
    }

    private Callable<D> createLoadTask(final int position, final Cursor cursor)
    {
        return new Callable<D>()
        {
            @Override
            public D call()
            {
                return loadItem(position, cursor);
            }
        };
    }

    /**
     * Synchronized with getKeyAt so that moving the cursor and reading the row happen together.
     * Returns null without calling buildItem when the cursor is null or closed, or the position is
     * invalid.
     */
    protected synchronized D loadItem(int position, Cursor cursor)
    {
        return cursor == null || cursor.isClosed() || !cursor.moveToPosition(position) ? null : buildItem(cursor);
    }

    protected abstract D buildItem(Cursor cursor);

    private ResultConsumer<D> createResultCallback(final VH holder, final int position, final Cursor boundCursor)
    {
        return new ResultConsumer<D>()
        {
            @Override
            public void accept(D item)
            {
                // A late result for another row, or from a cursor swapped out since, is dropped.
                if (holder.getAdapterPosition() == position && boundCursor == cursor)
                {
                    bindItem(item, holder);
                }
            }
        };
    }
    protected abstract void bindItem(D item, VH holder);
}
