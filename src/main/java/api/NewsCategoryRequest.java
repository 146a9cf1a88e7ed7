/*
 * Downloads the news category list from "frag/feed/taxonomy/list" on the news service and applies
 * it to the local category table. Stored categories are removed first. Each "terms" entry is then
 * unwrapped from its "term" object into a Category of uuid and name and passed to the DAO; entries
 * missing these keys are logged and skipped. NewsLoader is notified once at the end.
 */
package api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pocketrx.family_drug20160922095111.R;

import loader.NewsLoader;
import app.db.NewsReminderDao;
import app.db.RxDatabaseHelper;
import app.model.Category;
import app.telemetry.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsCategoryRequest extends JsonRequest<Void> {

    public NewsCategoryRequest(Context ctx, ResponseListener<Void> listener) {
        super(ctx, Method.GET, Uri.parse(ctx.getString(R.string.rx_news_url))
                .buildUpon()
                .appendPath("frag")
                .appendPath("feed")
                .appendPath("taxonomy")
                .appendPath("list")
                .build().toString(), listener);
    }

    @Override
    protected boolean shouldAddAuth() {
        return true;
    }

    @Override
    protected Void parseResponse(String response) throws JSONException {
        JSONObject jsonObj = new JSONObject(response);

        // A missing "terms" array throws before the delete, so the stored categories are left as
        // they were.
        JSONArray terms = jsonObj.getJSONArray("terms");
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();

        NewsReminderDao.deleteCategories(db);
        for (int i = 0; i < terms.length(); ++i) {
            String id = null;
            try {
                JSONObject termObj = terms.getJSONObject(i);
                // Each element nests its data one level down, as {"term": {"uuid": ..., "name":
                // ...}}.
                JSONObject termJson = termObj.getJSONObject("term");

                id = termJson.getString("uuid");

                String name = JsonUtils.getRequiredString(termJson, "name");
                Category category = new Category(id, name);

                NewsReminderDao.deleteCategory(db, category);
            } catch (JSONException e) {
                String msg = "Skipped category: " + id + " msg: " + e.getMessage();
                AppLogger.getInstance().verbose("NewsCategoryRequest", msg);
            }
        }
        NewsLoader.notifyChanged(context);
        return null;
    }
}
