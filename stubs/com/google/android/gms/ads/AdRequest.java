// Stand-in for Google Mobile Ads' AdRequest: keeps the extras bundles given to its Builder.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;

public final class AdRequest {
    private final HashMap<Class<?>, Bundle> extras;

    private AdRequest(HashMap<Class<?>, Bundle> extras) {
        this.extras = extras;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return extras.get(adapterClass);
    }

    /**
     * This Builder takes only extras bundles; the real one also takes keywords and other
     * targeting.
     */
    public static final class Builder {
        private final HashMap<Class<?>, Bundle> extras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            extras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashMap<>(extras));
        }
    }
}
