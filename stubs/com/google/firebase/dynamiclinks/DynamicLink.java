// Stand-in for com.google.firebase.dynamiclinks.DynamicLink (firebase-dynamic-links): its Builder asks the
// link service for a short link; there is no link service here, so the task fails with
// FirebaseNetworkException, which the caller hands to its error callback.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseNetworkException;

public final class DynamicLink {
    private DynamicLink() {
    }

    public static final class Builder {
        private Uri longLink;

        Builder() {
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            return Tasks.forException(new FirebaseNetworkException(
                    "A network error has occurred: the link service is not reachable to shorten " + longLink));
        }
    }
}
