// Stand-in for Google Play services' API result (part of the cast stand-in).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
