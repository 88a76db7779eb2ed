/*
 * Plain holder of six public float fields in three pairs; it declares no logic of its own.
 */
package app.bottombar;

import app.shape.StringUtils;

public final class BottomAppBarSavedState extends StringUtils implements Cloneable {
    public float centerX;
    public float centerY;
    public float origMax;
    public float origMin;

    public float bufferMax;
    public float bufferMin;
}
