/*
 * Stand-in for the ad consent SDK (not served). Has no form to fetch: load reports it loaded, and
 * showing it opens nothing.
 */
package com.explorestack.consent;

import android.content.Context;

public class ConsentForm {

    public final ConsentFormListener listener;
    public boolean shown;

    public ConsentForm(ConsentFormListener listener) {
        this.listener = listener;
    }

    public void load() {
        // Fires the loaded callback before load returns, where the SDK loads the form
        // asynchronously.
        listener.onConsentFormLoaded();
    }

    public void showAsActivity() {
        shown = true;
    }

    public static class Builder {

        public ConsentFormListener listener;

        public Builder(Context context) {
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(listener);
        }
    }
}
