/*
 * Represents one content article with ids, title, subtitle, a URL path, a thumbnail, a type string
 * and a creation time in milliseconds. Rows are read from a cursor or built from an id plus
 * setters, and toContentValues writes them back. getFormattedDate and getTypeLabel turn the stored
 * time and type into display text, each returning an empty string instead of null when there is
 * nothing to show.
 */
package app.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.pocketrx.family_drug20160922095111.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import app.db.CursorValues;

public class Article {
	private String articleId;
	private String categoryId;
	private String title;
	private String subtitle;
	private String articleUrlPath;
	private String thumbIconUrl;
	private String type;
	private long createdMillis;

	public Article(Cursor c) {
		articleId      = CursorValues.getString(c, "ArticleId");
		categoryId     = CursorValues.getString(c, "CategoryId");
		title          = CursorValues.getString(c, "Title");
		subtitle       = CursorValues.getString(c, "Subtitle");
		articleUrlPath = CursorValues.getString(c, "ArticleUrlPath");
		thumbIconUrl   = CursorValues.getString(c, "ThumbIconUrl");
		type           = CursorValues.getString(c, "Type");
		createdMillis  = CursorValues.getLong(c, "CreatedMillis");
	}

	/**
	 * Only the id is set; createdMillis stays 0, so getFormattedDate returns "" until
	 * setCreatedMillis is called.
	 */
	public Article(String articleId) {
		this.articleId = articleId;
	}

	public String getArticleId() {
		return articleId;
	}

	public String getArticleUrlPath() {
		return articleUrlPath;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getThumbIconUrl() {
		return thumbIconUrl;
	}

	public String getFormattedDate() {
		if (createdMillis <= 0) {
			return "";
		}
		// The zone is fixed to America/Chicago and the locale to US, so a timestamp shows the same
		// day and English month name on every device; near midnight this can differ from the
		// device's own local date.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("America/Chicago"), Locale.US);
		cal.setTimeInMillis(createdMillis);

		return DateFormat.format("MMM dd, yyyy", cal).toString();
	}

	public String getTitle() {
		return title;
	}

	public String getTypeLabel(Context ctx) {
		String label = "";
		if (ctx != null && !TextUtils.isEmpty(type)) {
			Resources resources = ctx.getResources();
			// Only "news_story" maps to a string resource; any other type, a null context or an
			// empty type yields "".
			switch (type) {
				case "news_story":
					label = resources.getString(R.string.news_type);
					break;
			}
		}
		return label;
	}

	public void setArticleUrlPath(String articleUrlPath) {
		this.articleUrlPath = articleUrlPath;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public void setCreatedMillis(long createdMillis) {
		this.createdMillis = createdMillis;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setThumbIconUrl(String thumbIconUrl) {
		this.thumbIconUrl = thumbIconUrl;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Ids, title, subtitle and URL path are put directly even when null, while the thumbnail and
	 * type go through CursorValues.putStringIfNotEmpty.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("ArticleId", articleId);
		values.put("CategoryId", categoryId);
		values.put("Title", title);
		values.put("Subtitle", subtitle);
		values.put("ArticleUrlPath", articleUrlPath);
		CursorValues.putStringIfNotEmpty(values, "ThumbIconUrl", thumbIconUrl);
		CursorValues.putStringIfNotEmpty(values, "Type", type);
		values.put("CreatedMillis", createdMillis);
		return values;
	}
}
