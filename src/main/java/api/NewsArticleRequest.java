/*
 * Fetches the news-story list for one category from the news service and applies each entry to the
 * local news tables. getUrl uses the category id, or "all" when there is none, to build
 * "frag/mobile-list/<category>/news_story". parseResponse first clears old articles, then walks
 * the "data" array and skips entries of other types or with fields that fail to parse. It notifies
 * NewsLoader once at the end. shouldAddAuth returns true even though no account is passed in.
 */
package api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.pocketrx.family_drug20160922095111.R;

import loader.NewsLoader;
import app.db.NewsReminderDao;
import app.db.RxDatabaseHelper;
import app.model.Article;
import app.model.Category;
import app.telemetry.AppLogger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsArticleRequest extends JsonRequest<Void> {

    private Category category;

    public NewsArticleRequest(Context ctx, Category category,
            ResponseListener<Void> listener) {
        // The URL is left null because getUrl builds it from the category whenever it is asked.
        super(ctx, Method.GET, null, listener);
        this.category = category;
    }

    @Override
    protected boolean shouldAddAuth() {
        return true;
    }

    private boolean isSupportedType(String type) {
        if (TextUtils.isEmpty(type)) {
            return false;
        }

        // Only the exact, case-sensitive string "news_story" is accepted; every other type is
        // skipped.
        switch (type) {
            case "news_story":
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns epoch milliseconds, or null when the id is empty or the text does not match the
     * pattern. Times are read in America/Chicago, so "Mon, MM/dd/yyyy - 14:30" means 14:30 Chicago
     * time, not device time or UTC.
     */
    private Long parseArticleTime(String articleId, String strDate) {
        if (TextUtils.isEmpty(articleId)) {
            return null;
        }
        Long pLong = null;
        try {
            DateFormat dateFormat = new SimpleDateFormat("EEE, MM/dd/yyyy - HH:mm",
                    Locale.US);
            String tz = "America/Chicago";
            dateFormat.setTimeZone(TimeZone.getTimeZone(tz));
            Date d = dateFormat.parse(strDate);
            pLong = d.getTime();
        } catch (ParseException e) {
            String msg = "Unable to parse article time for : " + articleId + " time: " + strDate;
            AppLogger.getInstance().error("NewsArticleRequest", msg);
        }
        return pLong;
    }

    @Override
    public String getUrl() {
        String taxonomy = null != category
                ? category.getCategoryId()
                : null;

        // A null category, a null id and an empty id all fall back to the "all" path segment.
        if (TextUtils.isEmpty(taxonomy)) {
            taxonomy = "all";
        }
        return Uri.parse(context.getString(R.string.rx_news_url))
                .buildUpon()
                .appendPath("frag")
                .appendPath("mobile-list")
                .appendPath(taxonomy)
                .appendPath("news_story")
                .build().toString();
    }

    @Override
    protected Void parseResponse(String response) throws JSONException {
        JSONObject jsonObj = new JSONObject(response);

        // If the "data" array is missing, parseResponse throws here, before anything is deleted.
        JSONArray articles = jsonObj.getJSONArray("data");

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        // Old articles are removed before the loop, so this happens even when every entry is later
        // skipped.
        NewsReminderDao.deleteOldArticles(db);

        String catId = null != category ? category.getCategoryId() : null;
        for (int i = 0; i < articles.length(); ++i) {
            String id = null;
            // Errors are caught per entry, so one bad article is logged and skipped while the rest
            // are still processed. The id stays null in the log if "uuid" itself is missing.
            try {
                JSONObject articleJson = articles.getJSONObject(i);
                id = articleJson.getString("uuid");
                String type = JsonUtils.getRequiredString(articleJson,
                        "type");
                if (!isSupportedType(type)) {
                    String msg = "Article type not supported: " + id + " type: " + type;
                    AppLogger.getInstance().verbose("NewsArticleRequest", msg);
                    continue;
                }
                Article article = new Article(id);
                // Every article gets the category id used in the URL, which is null for the "all"
                // list.
                article.setCategoryId(catId);

                String title = JsonUtils.getRequiredString(articleJson,
                        "title");
                article.setTitle(title);

                String subtitle = JsonUtils.getRequiredString(articleJson,
                        "field_sub_title");
                article.setSubtitle(subtitle);

                String path = JsonUtils.getRequiredString(articleJson,
                        "url");
                article.setArticleUrlPath(path);

                String thumbUrl = JsonUtils.getRequiredString(articleJson,
                        "field_photo");
                article.setThumbIconUrl(thumbUrl);

                article.setType(type);

                String strTime = JsonUtils.getRequiredString(articleJson,
                        "created");
                Long pLong = parseArticleTime(id, strTime);

                // Only entries whose created time parses are passed to the DAO; the others get no
                // further handling after the logged parse error.
                if (null != pLong) {
                    article.setCreatedMillis(pLong);
                    NewsReminderDao.deleteArticle(db, article);
                }
            } catch (JSONException e) {
                String msg = "Skipped article: " + id + " msg: " + e.getMessage();
                AppLogger.getInstance().verbose("NewsArticleRequest", msg);
            }
        }
        // Observers are notified once after the whole array, not once per article.
        NewsLoader.notifyChanged(context);
        return null;
    }
}
