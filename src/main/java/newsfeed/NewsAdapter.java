/*
 * Binds Article objects to news rows and opens the tapped article in NewsArticleActivity, passing
 * its URL path as an extra. Each ArticleHolder keeps the article it was last bound to. The single
 * click listener set when the holder is created reads that field, so a recycled row opens whatever
 * article it currently shows. bind fills in the four text fields, hides the thumbnail when there
 * is no URL and hands loading to Glide.
 */
package newsfeed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.teltarel.rxpharmacy.news.NewsArticleActivity;
import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;

import app.model.Article;

/**
 * News articles, one row each with thumbnail, title, subtitle, type and date. A row opens the
 * article in NewsArticleActivity.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ArticleHolder> {

    private ArrayList<Article> articles;

    public void setArticles(ArrayList<Article> articles) {
        this.articles = articles;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before setArticles is
        // called.
        return articles == null ? 0 : articles.size();
    }

    @Override
    public ArticleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_article_row, parent, false);
        return new ArticleHolder(view);
    }

    @Override
    public void onBindViewHolder(ArticleHolder holder, int position) {
        holder.bind(articles.get(position));
    }

    static class ArticleHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail;
        private final TextView title;
        private final TextView subtitle;
        private final TextView type;
        private final TextView date;
        /**
         * Replaced on each bind; the click listener set in the constructor reads it at click time
         * instead of capturing an article.
         */
        private Article article;

        ArticleHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.news_thumbnail);
            title = (TextView) view.findViewById(R.id.title);
            subtitle = (TextView) view.findViewById(R.id.news_subtitle);
            type = (TextView) view.findViewById(R.id.news_type);
            date = (TextView) view.findViewById(R.id.news_date);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), NewsArticleActivity.class);
                    // Sends only the article's URL path; NewsArticleActivity is given nothing else
                    // about the article.
                    intent.putExtra(NewsArticleActivity.EXTRA_URL_PATH, article.getArticleUrlPath());
                    v.getContext().startActivity(intent);
                }
            });
        }

        void bind(Article article) {
            this.article = article;
            Context context = itemView.getContext();
            title.setText(article.getTitle());
            subtitle.setText(article.getSubtitle());
            // The type label needs a context, so it is built from the row's own context.
            type.setText(article.getTypeLabel(context));
            date.setText(article.getFormattedDate());
            String thumbUrl = article.getThumbIconUrl();
            // An empty or null URL collapses the image with GONE, so it takes no space in the row.
            thumbnail.setVisibility(TextUtils.isEmpty(thumbUrl) ? View.GONE : View.VISIBLE);
            // Glide is bound to the application context, so the load follows the app's lifecycle
            // rather than the activity's.
            Glide.with(context.getApplicationContext()).load(thumbUrl).into(thumbnail);
        }
    }
}
