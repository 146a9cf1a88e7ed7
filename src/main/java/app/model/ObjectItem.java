/*
 * An OrderRequest that carries one Account2 payload, fixed when the object is constructed.
 */
package app.model;

public class ObjectItem extends OrderRequest {
    private Account2 payload;

    public ObjectItem(Account2 payload) {
        this.payload = payload;
    }

    public Account2 getPayload() {
        return payload;

    }
}
