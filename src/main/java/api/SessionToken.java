/*
 * Records when a session was created and when it expires, computed from a lifetime given in
 * seconds; create leaves token null, and no other member here assigns it.
 */
package api;

public class SessionToken {
    private String token;
    private long createdAt;
    private long expiresAt;

    private SessionToken() {}

    public static SessionToken create(int expiresIn) {
        SessionToken st = new SessionToken();
        long now = System.currentTimeMillis();
        // 1000L makes the product a long, so large lifetimes do not overflow int; expiresIn 3600
        // puts expiresAt one hour after createdAt.
        long longTime = now + (1000L * expiresIn);
        st.token = null;
        st.createdAt = now;
        st.expiresAt = longTime;
        return st;
    }

    public String getToken() {
        return token;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
