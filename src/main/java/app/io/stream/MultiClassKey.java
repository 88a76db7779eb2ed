/*
 * Combines up to three classes into one hash-map key, so a lookup matches only when all three
 * agree. equals and hashCode both fold in every field. `first` and `second` must be non-null
 * because both methods dereference them. `third` may be null. The fields are public and mutable,
 * so changing one after insertion leaves the key in the wrong hash bucket.
 */
package app.io.stream;

/**
 * A key object to use when you need a unique identifier for a request that is based on multiple classes.
 */
public class MultiClassKey {

    public Class<?> first;
    public Class<?> second;
    public Class<?> third;

    public MultiClassKey(Class<?> first, Class<?> second, Class<?> third) {

        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Leaves all fields null, so they must be assigned before equals or hashCode is called.
     */
    public MultiClassKey() {}

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || MultiClassKey.class != o.getClass()) return false;

        MultiClassKey that = (MultiClassKey) o;

        if (!first.equals(that.first)) return false;
        if (!second.equals(that.second)) return false;
        return Util.bothNullOrEqual(third, that.third);

    }

    @Override
    public int hashCode() {

        int result = first.hashCode();
        result = 31 * result + second.hashCode();
        // A null third class contributes 0, which keeps keys with no third class hashable.
        result = 31 * result + (third != null ? third.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {

        return "MultiClassKey{" + "first=" + first + ", second=" + second + '}';
    }
}
