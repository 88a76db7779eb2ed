/*
 * Single-method callback that receives one String value, usable as a lambda.
 */
package callback;

public interface StringCallback {
    void accept(String value);
}
