package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.f_2;

import com.pocketrx.family_drug20160922095111.R;

public class SwipeToDeleteCallback extends f_2.h_2 {

    private SwipeListener listener;
    private ColorDrawable background;
    private Drawable trashIcon;
    private int iconWidth;
    private int iconHeight;

    /**
     * listener must not be null, since every completed swipe goes to it. If trashIcon is null, its
     * size stays 0 and no icon is drawn.
     */
    public SwipeToDeleteCallback(Context context, SwipeListener listener) {
        // No drag directions; swipe to the left only
        super(0, 4);
        this.listener = listener;
        int backgroundColor = 0xffe53935;
        background = new ColorDrawable(backgroundColor);
        trashIcon = t.d_2.e(context, R.drawable.vector_icon_swipe_trash_black);

        if (trashIcon != null) {
            // The icon is wrapped before it is tinted white.
            trashIcon = w.b_2.r(trashIcon);
            w.b_2.n(trashIcon, Color.WHITE);
            iconWidth = trashIcon.getIntrinsicWidth();
            iconHeight = trashIcon.getIntrinsicHeight();
        }
    }

    // Moving items is not supported
    @Override
    public boolean y(RecyclerView recyclerView, RecyclerView.c0_2 viewHolder, RecyclerView.c0_2 target) {
        return false;
    }

    @Override
    public void B(RecyclerView.c0_2 viewHolder, int swipeDir) {
        listener.onSwiped(viewHolder);
    }

    // Draws the background and the trash icon behind the swiped item
    @Override
    public void u(Canvas c, RecyclerView recyclerView, RecyclerView.c0_2 viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.a;
        int itemHeight = itemView.getHeight();
        // dX is negative while swiping left. Right 1080 and dX -200 give offset 880, and for an
        // item at left 0, backgroundWidth 200.
        int backgroundCornerOffset = (int) (itemView.getRight() + dX);
        int backgroundWidth = itemView.getWidth() - backgroundCornerOffset;
        background.setBounds(backgroundCornerOffset, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        background.draw(c);

        if (trashIcon != null) {
            // The margin equals the vertical gap, so the icon sits as far from the right edge as
            // from top and bottom. Height 160 and icon 48 give margin 56 and iconLeft 976.
            int iconMargin = (itemHeight - iconHeight) / 2;
            int iconLeft = itemView.getRight() - iconMargin - iconWidth;
            // The icon is drawn only once the revealed strip is wider than margin plus icon (104
            // px above), so it never overlaps the item.
            if (backgroundWidth > itemView.getWidth() - iconLeft) {
                int iconTop = itemView.getTop() + (itemHeight / 2 - iconHeight / 2);
                int iconRight = iconLeft + iconWidth;
                int iconBottom = iconTop + iconHeight;
                trashIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
                trashIcon.draw(c);
            }
        }
        super.u(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    public interface SwipeListener {
        void onSwiped(RecyclerView.c0_2 viewHolder);
    }
}
