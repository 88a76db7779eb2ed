// Stand-in for the Cast framework (part of the cast stand-in): a provider of sessions of other kinds
// than cast, which the app has none of.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
