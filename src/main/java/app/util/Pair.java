/*
 * Holds two final, nullable values with value equality: two pairs are equal when both components
 * are equal by Objects.equals, and the hash XORs the component hashes, counting null as 0.
 */
package app.util;

import java.util.Objects;

public final class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object obj) {
        // instanceof also rejects null, so equals(null) is false; component values are compared
        // with Objects.equals, not the type parameters.
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair other = (Pair) obj;
        if (!Objects.equals(other.first, this.first) || !Objects.equals(other.second, this.second)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int firstHash;
        F firstValue = this.first;
        int secondHash = 0;
        if (firstValue == null) {
            firstHash = 0;
        } else {
            firstHash = firstValue.hashCode();
        }
        S secondValue = this.second;
        if (secondValue != null) {
            secondHash = secondValue.hashCode();
        }
        // XOR gives Pair(a, b) and Pair(b, a) the same hash, and Pair(x, x) hashes to 0.
        return firstHash ^ secondHash;
    }

    @Override
    public final String toString() {
        // Pair(1, null) prints as "Pair{1 null}".
        StringBuilder sb = new StringBuilder("Pair{");
        sb.append(this.first);
        sb.append(" ");
        sb.append(this.second);
        sb.append("}");
        return sb.toString();
    }
}
