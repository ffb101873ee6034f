/*
 * Plain data holder for one advertisement slot: its slug and sort order.
 */
package com.talbeza.bookreader;

import android.support.annotation.NonNull;

public class AdvertisementDeployment {
    /** 広告のスラグ */
    @NonNull
    public String slug;
    public int sortOrder;
}
