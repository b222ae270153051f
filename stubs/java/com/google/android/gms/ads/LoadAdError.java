/*
 * Plain stand-in, written for this project, for the LoadAdError class of the ads library, which is
 * not available to this build. Only the type is used (utilities/AdsHelperAdListener); no ad ever
 * loads, so none is created.
 */
package com.google.android.gms.ads;

public final class LoadAdError {
}
