/*
 * Final, empty subclass of TypefaceBase that adds no members or behavior.
 */
package app.worker;

import app.text.TypefaceBase;

public final class TypefaceTextView extends TypefaceBase {

}
