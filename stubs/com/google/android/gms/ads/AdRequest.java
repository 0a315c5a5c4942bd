// Stand-in for the ad service's request, which no registry here serves. It carries nothing; only
// the members that Seer calls are here.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
