package app.search;

import app.analytics.contexts.AnalyticsContext;

/**
 * The postal code of a pharmacy search, sent with the search's network events.
 */
public class SearchQuery extends AnalyticsContext {

    public SearchQuery() {
        super("search");
    }

    public SearchQuery setQuery(String query) {
        data.put("query", query);
        return this;
    }
}
