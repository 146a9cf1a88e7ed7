/*
 * Plain holder for a notice's title, body, link URL and enabled flag. Values are set and read
 * through accessors with no checks, so unset fields stay null or false.
 */
package app.model;

public class NoticeContent {
    private String body;
    private boolean enabled;
    private String linkUrl;
    private String title;

    public String getBody() {
        return body;
    }

    public String getTitle() {
        return title;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }
}
