// Stand-in for the Google Mobile Ads SDK's ad request (see ../Ads.kt): it carries nothing.
package com.google.android.gms.ads.admanager

class AdManagerAdRequest private constructor() {
    class Builder {
        fun build() = AdManagerAdRequest()
    }
}
