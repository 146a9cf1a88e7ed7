/*
 * Each load fills a new ArticleListing from the readable database. It gets the articles filtered
 * by the held category's id, then the full category list, which never depends on the filter.
 * notifyChanged reloads every started NewsLoader.
 */
package loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.NewsReminderDao;
import app.db.RxDatabaseHelper;
import app.model.ArticleListing;
import app.model.Category;
import loaders.DataLoader;

/**
 * Loads the stored news categories and the articles of one category, or of every category when
 * none is given.
 */
public class NewsLoader extends DataLoader<ArticleListing> {

    private final Category category;

    public NewsLoader(Context context, Category category) {
        super(context);
        this.category = category;
    }

    public static void notifyChanged(Context context) {
        DataLoader.notifyChanged(context, NewsLoader.class);
    }

    @Override
    public ArticleListing loadInBackground() {
        SQLiteDatabase db = RxDatabaseHelper.getInstance(getContext()).getReadableDatabase();
        ArticleListing listing = new ArticleListing();
        // A null category is passed on as a null id rather than being dereferenced.
        listing.setArticles(NewsReminderDao.getArticles(db, category == null ? null : category.getCategoryId()));
        listing.setCategories(NewsReminderDao.getCategories(db));
        return listing;
    }
}
