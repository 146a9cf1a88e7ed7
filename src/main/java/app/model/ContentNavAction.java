/*
 * Turns an action JSON object carrying a nav_to.data block into a navigation request. The
 * constructor copies four required content strings plus a caller-supplied source, and execute
 * packs them into a SurveyNavData and navigates from the given activity.
 */
package app.model;

import android.app.Activity;

import api.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentNavAction extends Action {
    private String contentId;
    private String contentSummary;
    private String contentTitle;
    private String accountMessage;
    private String source;

    public ContentNavAction(JSONObject actionJson, String source) throws JSONException {
        super(actionJson);
        // getJSONObject throws JSONException when nav_to or its data object is absent, so
        // construction fails instead of leaving the fields unset.
        JSONObject data = actionJson.getJSONObject("nav_to").getJSONObject("data");
        //transfer the values
        this.contentId = JsonUtils.getRequiredString(data, "content_id");
        this.contentSummary = JsonUtils.getRequiredString(data, "content_summary");
        this.contentTitle = JsonUtils.getRequiredString(data, "content_title");
        this.accountMessage = JsonUtils.getRequiredString(data, "account_message");
        this.source = source;
    }

    @Override
    public void execute(Activity activity) {
        // With no activity there is nothing to navigate from, so no request is even built.
        if (activity == null) {
            return;
        }
        SurveyNavData navData = buildContentRequest();
        navData.navigate(activity, null);
    }

    public SurveyNavData buildContentRequest() {
        SurveyNavData request = new SurveyNavData();
        request.setContentId(contentId);
        request.setContentSummary(contentSummary);
        request.setContentTitle(contentTitle);
        request.setAccountMessage(accountMessage);
        // The source given to the constructor travels as the request's extra value.
        request.setExtra(source);
        return request;
    }
}
