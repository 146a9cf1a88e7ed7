package app.pool;

/**
 * The recycled state of a pooled object, set by FactoryPools as the object leaves and re-enters
 * its pool.
 */
public class StateHolder {

    private volatile boolean recycled;

    public void setRecycled(boolean recycled) {
        this.recycled = recycled;
    }
}
