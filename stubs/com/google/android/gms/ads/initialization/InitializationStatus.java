// Stand-in for Google Mobile Ads' InitializationStatus: that ad service is not served here.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
