// Stand-in for the Facebook SDK's ShareLinkContent: nothing is ever posted here, so the link is
// not kept.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
    public static class Builder {
        public Builder setContentUrl(Uri contentUrl) {
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent();
        }
    }
}
