package contract;

/**
 * A list screen that reports its type (17 album, 19 playlist, 20 queue); the list adapter picks its
 * row layouts and queue behaviour from it.
 */
public interface TypedFragment {
    int getType();
}
