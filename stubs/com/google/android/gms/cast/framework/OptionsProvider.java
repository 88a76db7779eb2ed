// Stand-in for the Cast framework (part of the cast stand-in): the app's options, named in its
// manifest's meta-data OPTIONS_PROVIDER_CLASS_NAME.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
