/*
 * Holds a content category's id and name, read from a cursor row or built directly, and written
 * back as ContentValues with both columns always present, even when null.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;

import app.db.CursorValues;

public class Category {
	private String categoryId;
	private String name;

	public Category(Cursor c) {
		categoryId = CursorValues.getString(c, "CategoryId");
		name = CursorValues.getString(c, "Name");
	}

	public Category(String categoryId, String name) {
		this.categoryId = categoryId;
		this.name = name;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public String getName() {
		return name;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("CategoryId", categoryId);
		values.put("Name", name);
		return values;
	}
}
