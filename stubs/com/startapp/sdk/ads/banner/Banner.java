// Stand-in for the StartApp ad SDK, which Maven Central does not serve: an empty banner, no ads.
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.view.View;

public class Banner extends View {
    public Banner(Context context) {
        super(context);
        setVisibility(GONE);
    }
}
