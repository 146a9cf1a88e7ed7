/*
 * Health news screen: a toolbar activity that shows the activity_news layout and sets the news
 * title after the base setup.
 */
package com.teltarel.rxpharmacy.news;

import android.os.Bundle;

import app.ui.BaseToolbarActivity;

import com.pocketrx.family_drug20160922095111.R;

public class NewsActivity extends BaseToolbarActivity {

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_news;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.health_news_title);
	}
}
