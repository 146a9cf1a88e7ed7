/*
 * Builds object pools that never come back empty: a ResettingPool wraps a fixed-size
 * SynchronizedPool and calls a Factory whenever the inner pool has nothing to give. On release,
 * the wrapper runs a Resetter on the object before passing it back to the inner pool. For Poolable
 * objects it also clears the StateHolder's recycled flag on acquire and sets it on release.
 * createPool pairs a caller's factory with a shared no-op resetter, while the list pools create
 * ArrayLists and clear each one on release.
 */
package app.pool;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import androidx.core.util.Pools.Pool;
import androidx.core.util.Pools.SynchronizedPool;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public final class FactoryPools {
    /**
     * 可池化对象；池在取出和回收时通过其StateHolder标记回收状态。
     */
    public interface Poolable {

        StateHolder getStateHolder();
    }

    /**
     * 实例化可池化类的新实例。
     *
     * @param <T> 可池化类的类型。
     */
    public interface Factory<T> {
        /**
         * 返回可池化类的新实例。
         */
        T create();
    }

    /**
     * 返回一个{@link Pool}，池为空时通过factory创建可池化类的新实例。
     *
     * @param size 池的大小。
     * @param <T> 可池化类的类型。
     */
    public static <T extends Poolable> Pool<T> createPool(int size, Factory<T> factory) {
        // size only caps how many released objects are kept; acquire still creates a new object
        // whenever the inner pool is empty, so callers can hold more than size at once.
        return wrapPool(new SynchronizedPool<>(size), factory);
    }

    private FactoryPools() {
    }

    /**
     * Used by createListPool, so a default list pool keeps up to 20 released lists.
     */
    private static final int DEFAULT_POOL_SIZE = 20;

    @NonNull
    private static <T extends Poolable> Pool<T> wrapPool(
            @NonNull Pool<T> pool, @NonNull Factory<T> factory) {
        return wrapPoolWithResetter(pool, factory, FactoryPools.<T>noopResetter());
    }

    @NonNull
    private static <T> Pool<T> wrapPoolWithResetter(
            @NonNull Pool<T> pool,
            @NonNull Factory<T> factory,
            @NonNull Resetter<T> resetter) {
        return new FactoryPools.ResettingPool<>(pool, factory, resetter);
    }

    @NonNull
    private static <T> Resetter<T> noopResetter() {
        // The unchecked cast holds because reset never reads its argument, so one shared Object
        // resetter can serve every element type.
        @SuppressWarnings("unchecked")
        Resetter<T> reset = (Resetter<T>) NO_OP_RESETTER;
        return reset;
    }

    /**
     * 返回一个默认大小的{@link Pool}，
     * 用于池化{@link List}。
     *
     * @param <T> 列表中项目的类型。
     */
    public static <T> Pool<List<T>> createListPool() {
        return createListPoolOfSize(DEFAULT_POOL_SIZE);
    }

    /**
     * 返回一个指定大小的{@link Pool}，
     * 用于池化{@link List}。
     *
     * @param <T> 列表中项目的类型。
     */
    public static <T> Pool<List<T>> createListPoolOfSize(int size) {
        // Lists come back empty because the resetter clears each one on release, so an acquired
        // list never carries items from an earlier user.
        return wrapPoolWithResetter(
                new SynchronizedPool<List<T>>(size),
                new Factory<List<T>>() {
                    @Override
                    public List<T> create() {
                        return new ArrayList<>();
                    }
                },
                new Resetter<List<T>>() {
                    @Override
                    public void reset(List<T> object) {
                        object.clear();
                    }
                });
    }

    private interface Resetter<T> {
        void reset(T object);
    }

    private static final Resetter<Object> NO_OP_RESETTER =
            new Resetter<Object>() {
                @Override
                public void reset(Object object) {
                    // Do nothing.
                }
            };

    /**
     * Acquire falls back to the factory, and release resets the object before returning it to the
     * inner pool; the inner SynchronizedPool does the locking.
     */
    private static final class ResettingPool<T> implements Pool<T> {
        @NonNull private final Pool<T> pool;
        @NonNull private final Factory<T> factory;
        @NonNull private final Resetter<T> resetter;

        ResettingPool(
                @NonNull Pool<T> pool,
                @NonNull Factory<T> factory,
                @NonNull Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            // A null result means the inner pool held nothing.
            T result = pool.acquire();
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Created new " + result.getClass());
                }
            }
            // T is unbounded here, so the flag is only touched for Poolable objects; list pools
            // skip this step.
            if (result instanceof Poolable) {
                ((Poolable) result).getStateHolder().setRecycled(false /*isRecycled=*/);
            }
            return result;
        }

        @Override
        public boolean release(@NonNull T instance) {
            if (instance instanceof Poolable) {
                ((Poolable) instance).getStateHolder().setRecycled(/*isRecycled=*/true);
            }
            // The flag and the reset happen before the inner release, so both apply even when the
            // inner pool is full and returns false, dropping the instance.
            resetter.reset(instance);
            return pool.release(instance);
        }
    }

    private static final String TAG = "FactoryPools";
}
