/*
 * Adapts a list of Announcement objects to promotion_row views. setItems swaps in the list and
 * redraws every row. Each holder remembers the announcement it was last bound to, and its click
 * listener reads that field, so a recycled row opens the promotion it shows now. Drawing the icon
 * and text is handed to CouponActivity.showPromotion.
 */
package landing;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.rxpharmacy.coupon.CouponActivity;
import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;

import app.model.Announcement;

/**
 * The pharmacy's current promotions, each shown by its icon and HTML text. A row opens the
 * promotion as a coupon in CouponActivity.
 */
public class PromotionsAdapter extends RecyclerView.Adapter<PromotionsAdapter.PromotionHolder> {

    /**
     * Null until setItems is called, and getItemCount counts null as zero rows. The list is kept
     * by reference, not copied.
     */
    private ArrayList<Announcement> items;

    public void setItems(ArrayList<Announcement> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public PromotionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.promotion_row, parent, false);
        return new PromotionHolder(view);
    }

    @Override
    public void onBindViewHolder(PromotionHolder holder, int position) {
        holder.bind(items.get(position));
    }

    static class PromotionHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView text;
        /**
         * Set by bind. The listener is created once in the constructor and reads this field at
         * click time, so it never holds on to an earlier row's promotion.
         */
        private Announcement promotion;

        PromotionHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
            text = (TextView) view.findViewById(R.id.message);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), CouponActivity.class);
                    // Only the promotion's record id goes into the intent.
                    intent.putExtra(CouponActivity.EXTRA_PROMOTION_ID, promotion.getRecordId());
                    v.getContext().startActivity(intent);
                }
            });
        }

        void bind(Announcement promotion) {
            this.promotion = promotion;
            CouponActivity.showPromotion(promotion, icon, text);
        }
    }
}
