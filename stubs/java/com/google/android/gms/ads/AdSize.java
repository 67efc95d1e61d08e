/* Stand-in for Google's Mobile Ads SDK, which no registry here serves: no ad server exists, so nothing loads or shows. */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();
}
