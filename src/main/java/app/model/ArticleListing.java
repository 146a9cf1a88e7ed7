/*
 * Pairs a list of articles with a list of categories; both lists are held by reference and are
 * null until set.
 */
package app.model;

import java.util.ArrayList;

public class ArticleListing {

	private ArrayList<Article> articles;
	private ArrayList<Category> categories;

	public ArrayList<Article> getArticles() {
		return articles;
	}

	public ArrayList<Category> getCategories() {
		return categories;
	}

	public void setArticles(ArrayList<Article> articles) {
		this.articles = articles;
	}

	public void setCategories(ArrayList<Category> categories) {
		this.categories = categories;
	}
}
