package app.io.stream.pool;

import android.util.Log;

public final class FactoryPools {

    public static final Resetter<Object> NOOP_RESETTER = new Resetter<Object>() {
        @Override
        public void reset(Object object) {

            // Do nothing.
        }
    };

    /**
     * Interface for creating new instances of a pooled object.
     *
     * @param <T>
     *         The type of object that will be created.
     */
    public interface Factory<T> {

        /**
         * Allocate and return a new instance.
         */
        T create();
    }

    /**
     * Interface for resetting an instance when it is released back to the pool.
     *
     * @param <T>
     *         The type of the object that will be reset.
     */
    public interface Resetter<T> {

        void reset(T object);
    }

    /**
     * An object that exposes a state recording whether it is currently in the pool.
     */
    public interface Poolable {

        /**
         * Returns the {@link PoolState} of this {@link Poolable} instance.
         */
        PoolState getPoolState();
    }

    /**
     * Takes instances from the wrapped pool and falls back to factory when that yields null. It
     * keeps the in-pool flag of Poolable objects in step.
     */
    public static final class ResettingPool<T>
            implements d.i.p.c_2<T> {

        public final d.i.p.c_2<T> pool;
        public final Factory<T> factory;
        public final Resetter<T> resetter;

        public ResettingPool(d.i.p.c_2<T> pool, Factory<T> factory, Resetter<T> resetter) {

            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T b() {

            T result = pool.b();
            if (result == null) {
                result = factory.create();
                // Logs only when verbose logging is enabled for the "FactoryPools" tag.
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }
            // Assumes every Poolable returns a PoolState.Default. Any other PoolState type fails
            // here with a ClassCastException.
            if (result instanceof Poolable) {
                ((PoolState.Default) ((Poolable) result).getPoolState()).inPool = false;
            }
            return result;
        }

        @Override
        public boolean a(T instance) {

            // The flag is set and the resetter runs before pool.a is called, whatever that call
            // returns.
            if (instance instanceof Poolable) {
                ((PoolState.Default) ((Poolable) instance).getPoolState()).inPool = true;
            }
            resetter.reset(instance);
            return pool.a(instance);
        }
    }

    /**
     * Returns a new pool of the given size with a new instance created by the given
     * {@link Factory} when the pool is empty.
     *
     * @param size
     *         The size of the pool.
     * @param factory
     *         The factory that will be used to create a new instance when the pool is empty.
     * @param <T>
     *         The type of objects the pool will hold.
     */
    public static <T extends Poolable> d.i.p.c_2<T> createPool(int size, Factory<T> factory) {
        final d.i.p.c_2<T> pool = new d.i.p.e_2<>(size);
        // The raw cast lets the Object resetter serve any T. It leaves the instance unchanged, so
        // released objects keep their fields.
        return new ResettingPool<>(pool, factory, (Resetter) NOOP_RESETTER);
    }
}
