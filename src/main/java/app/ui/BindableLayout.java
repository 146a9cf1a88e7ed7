/*
 * Base RelativeLayout for a view bound to one item of type D. The constructor inflates the layout
 * into itself, and subclasses read the item stored by setData.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

public abstract class BindableLayout<D> extends RelativeLayout {
    protected Context context;
    protected D data;

    public BindableLayout(Context context, int layoutId) {
        super(context);
        initView(context, layoutId);
    }

    protected void initView(Context context, int layoutId) {
        // Keeps the application context rather than the caller's, while inflation still uses the
        // passed context.
        this.context = context.getApplicationContext();
        LayoutInflater.from(context).
                inflate(layoutId, this);
    }

    public void setData(D data) {
        this.data = data;
    }
}
