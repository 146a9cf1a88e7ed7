/*
 * Lists news articles and lets the user filter them by category. NewsCategoryRequest syncs
 * categories; it is sent on create and again whenever a loader result lacks categories, up to five
 * times. NewsArticleRequest fetches articles for the selected category and drives the spinner. A
 * loader built from the selected category supplies the ArticleListing that fills the adapter and
 * is kept for the filter dialog. Choosing a category restarts that loader and fetches again, and
 * updateEmptyState picks between the list and the empty view.
 */
package com.teltarel.rxpharmacy.news;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.pocketrx.family_drug20160922095111.R;

import api.JsonRequest;
import api.NewsArticleRequest;
import api.NewsCategoryRequest;
import api.RequestQueueManager;

import app.analytics.events.Page;
import app.model.Article;
import app.model.ArticleListing;
import app.model.Category;
import app.telemetry.AnalyticsTracker;
import app.ui.AppUtils;
import app.ui.DialogUtils;
import app.ui.ThemeColors;

import loader.NewsLoader;

import newsfeed.NewsAdapter;

import java.util.ArrayList;

public class NewsFragment extends Fragment {

	/**
	 * Application context stored in onAttach, which runs before onCreate, so the first category
	 * sync already has it.
	 */
	private Context context;
	private RecyclerView recyclerView;
	private View emptyStateView;
	private View loadingSpinner;
	private NewsAdapter newsAdapter;
	/**
	 * Null means all categories; it is passed to both the loader and the article request.
	 */
	private Category selectedCategory;
	/**
	 * Latest loader result; the filter dialog reads its categories.
	 */
	private ArticleListing newsData;
	/**
	 * Counts loader results without categories. requestNewsSync stops sending once it reaches
	 * five, and it is reset only in onCreate.
	 */
	private int retryCount;

	LoaderManager.LoaderCallbacks<ArticleListing> newsLoaderCallbacks = new LoaderManager.LoaderCallbacks<ArticleListing>() {
		@Override
		public Loader<ArticleListing> onCreateLoader(int id, Bundle args) {
			return new NewsLoader(context, selectedCategory);
		}

		@Override
		public void onLoaderReset(Loader<ArticleListing> loader) {

		}

		@Override
		public void onLoadFinished(Loader<ArticleListing> loader, ArticleListing data) {
			newsData = data;
			ArrayList<Article> articles = null;
			if (data == null) {
				retryCount++;
				requestNewsSync();
			} else {
				if (AppUtils.isEmptyCollection(data.getCategories())) {
					retryCount++;
					requestNewsSync();
				}
				articles = data.getArticles();
			}
			newsAdapter.setArticles(articles);
			updateEmptyState();
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Started here, after onCreateView has built newsAdapter, which onLoadFinished uses.
		getLoaderManager().initLoader(8, null, newsLoaderCallbacks);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		retryCount = 0;
		// Starts the first category sync before any views exist.
		requestNewsSync();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.news_menu, menu);

		// Icons are tinted with the theme's title text color, or white when the theme has none.
		Integer titleTextColor = ThemeColors.getInstance().getTitleTextColor();
		if (titleTextColor == null) {
			titleTextColor = Color.WHITE;
		}
		for (int i = 0; i < menu.size(); i += 1) {
			MenuItem item = menu.getItem(i);
			Drawable icon = item.getIcon();
			// Items without an icon are left as they are.
			if (icon == null)
				continue;
			icon = DrawableCompat.wrap(icon);
			DrawableCompat.setTint(icon, titleTextColor);
			item.setIcon(icon);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news, container, false);
		recyclerView = (RecyclerView) view.findViewById(R.id.article_list);
		emptyStateView = view.findViewById(R.id.empty_state);
		loadingSpinner = view.findViewById(R.id.loading_spinner);
		LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		newsAdapter = new NewsAdapter();
		recyclerView.setAdapter(newsAdapter);
		// The article fetch starts as soon as the view is built, and the spinner stays visible
		// until it answers.
		loadNewsFeed();
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.action_filter:
				showCategoryFilter();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.getInstance().trackPageView(Page.PAGE_NEWS_FEED);
	}

	/**
	 * The spinner is hidden before the recount, because updateEmptyState treats a visible spinner
	 * as still loading.
	 */
	private void hideLoading() {
		loadingSpinner.setVisibility(View.GONE);
		updateEmptyState();
	}

	private void loadNewsFeed() {
		loadingSpinner.setVisibility(View.VISIBLE);
		NewsArticleRequest request = new NewsArticleRequest(context, selectedCategory, new JsonRequest.ResponseListener<Void>() {
			@Override
			public void onError(VolleyError error) {
				hideLoading();
			}

			@Override
			public void onSuccess(Void value) {
				hideLoading();
			}
		});
		RequestQueueManager.getInstance().addRequest(context, request);
	}

	private void requestNewsSync() {
		if (retryCount >= 5) {
			return;
		}
		NewsCategoryRequest request = new NewsCategoryRequest(
			context,
			new JsonRequest.ResponseListener<Void>() {
				@Override
				public void onError(VolleyError error) {

				}

				@Override
				public void onSuccess(Void value) {

				}
			});
		RequestQueueManager.getInstance().addRequest(context, request);
	}

	private void restartNewsLoader() {
		// restartLoader drops the old loader so a new NewsLoader is built with the current
		// selectedCategory; initLoader would keep the old one.
		getLoaderManager().restartLoader(8, null, newsLoaderCallbacks);
	}

	/**
	 * Needs an attached activity and a loaded listing. If there are no categories, a message is
	 * shown instead of the dialog.
	 */
	private void showCategoryFilter() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		if (newsData == null) {
			return;
		}
		ArrayList<Category> categories = newsData.getCategories();
		if (AppUtils.isEmptyCollection(categories)) {
			DialogUtils.showMessage(activity, recyclerView, R.string.categories_not_found_message);
			return;
		}
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.rx_spinner_dropdown_item);
		String allCategories = context.getString(R.string.news_category_all);
		// The all-categories row takes position 0 and shifts every category down by one, so the
		// click handler subtracts one. For example, tapping the third row (which = 2) selects
		// categories.get(1).
		arrayAdapter.add(allCategories);
		for (Category category : categories) {
			arrayAdapter.add(category.getName());
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog);
		builder.setTitle(R.string.news_category_dialog_title);
		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					selectedCategory = null;
				} else {
					// Categories are read again when clicked, since newsData may have been
					// replaced after the dialog opened, and the index is checked against that
					// list.
					if (newsData == null) {
						return;
					}
					ArrayList<Category> categories = newsData.getCategories();
					if (AppUtils.isEmptyCollection(categories)) {
						return;
					}
					int index = which - 1;
					if (index < 0 || index >= categories.size()) {
						return;
					}
					selectedCategory = categories.get(index);
				}
				restartNewsLoader();
				loadNewsFeed();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		Dialog dialog = builder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
		AnalyticsTracker.getInstance().trackPageView(Page.PAGE_NEWS_CATEGORIES);
	}

	private void updateEmptyState() {
		// With articles the list is shown whatever the spinner does. With no articles and no
		// spinner, only the empty state is shown. With no articles while loading, both are hidden.
		int articleCount = newsAdapter.getItemCount();
		boolean hasArticles = articleCount > 0;
		boolean isLoading = loadingSpinner.getVisibility() == View.VISIBLE;
		int emptyStateVisibility = View.GONE, newsContentVisibility = View.GONE;

  		if (!isLoading && !hasArticles) {
			emptyStateVisibility = View.VISIBLE;
			newsContentVisibility = View.GONE;
		}
		if (hasArticles) {
			newsContentVisibility = View.VISIBLE;
		}
		emptyStateView.setVisibility(emptyStateVisibility);
		recyclerView.setVisibility(newsContentVisibility);
	}
}
