/*
 * Supports swipe-to-delete on RecyclerView items. It reports a completed swipe to a SwipeListener
 * and, while the item slides left, paints a colored strip with a white trash icon in the space it
 * uncovers. The icon is tinted and measured once in the constructor and reused on every draw.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private SwipeListener listener;
    private ColorDrawable background;
    private Drawable trashIcon;
    private int iconWidth;
    private int iconHeight;

    public SwipeToDeleteCallback(Context context, SwipeListener listener) {
        // No drag directions; swipe to the left only
        super(0, 4);
        // listener is never null-checked; onSwiped calls it directly.
        this.listener = listener;
        int backgroundColor = 0xffe53935;
        background = new ColorDrawable(backgroundColor);
        trashIcon = ContextCompat.getDrawable(context, R.drawable.vector_icon_swipe_trash_black);

        if (trashIcon != null) {
            // The icon is wrapped before tinting so that DrawableCompat.setTint recolors it white.
            trashIcon = DrawableCompat.wrap(trashIcon);
            DrawableCompat.setTint(trashIcon, Color.WHITE);
            iconWidth = trashIcon.getIntrinsicWidth();
            iconHeight = trashIcon.getIntrinsicHeight();
        }
    }

    // Moving items is not supported
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        listener.onSwiped(viewHolder);
    }

    // Draws the background and the trash icon behind the swiped item
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getHeight();
        // dX is negative for a left swipe, so right + dX is the left edge of the uncovered strip.
        // With right 1080, dX -200 and left 0, the strip starts at 880 and backgroundWidth is 200.
        int backgroundCornerOffset = (int) (itemView.getRight() + dX);
        int backgroundWidth = itemView.getWidth() - backgroundCornerOffset;
        background.setBounds(backgroundCornerOffset, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        background.draw(c);

        if (trashIcon != null) {
            // Using the same margin for the vertical centering and the gap from the right edge
            // places the icon in a square slot. With height 200 and a 48-pixel icon, the margin is
            // 76.
            int iconMargin = (itemHeight - iconHeight) / 2;
            int iconLeft = itemView.getRight() - iconMargin - iconWidth;
            // The icon is drawn only once the strip is wider than the icon plus its margin, so it
            // never overlaps the item. With the numbers above, that means wider than 124.
            if (backgroundWidth > itemView.getWidth() - iconLeft) {
                int iconTop = itemView.getTop() + (itemHeight / 2 - iconHeight / 2);
                int iconRight = iconLeft + iconWidth;
                int iconBottom = iconTop + iconHeight;
                trashIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
                trashIcon.draw(c);
            }
        }
        // The super call moves the item by dX after the background is painted, so the item hides
        // all of it except the uncovered strip.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    public interface SwipeListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder);
    }
}
