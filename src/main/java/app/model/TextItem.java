/*
 * An OrderRequest that carries a title, a subtitle and a submitted refill id. Title and subtitle
 * have getters; the refill id can only be set in this class.
 */
package app.model;

public class TextItem extends OrderRequest {
    private String subtitle;
    private String title;
    private String submittedRefillId;


    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubmittedRefillId(String submittedRefillId) {
        this.submittedRefillId = submittedRefillId;
    }
}
