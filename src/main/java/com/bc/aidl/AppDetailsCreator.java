/*
 * Rebuilds AppDetails from a Parcel through its protected constructor, reachable because both
 * share a package, and allocates typed arrays.
 */
package com.bc.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * AIDL传递的广告物料的CREATOR
 */
final class AppDetailsCreator implements Parcelable.Creator<AppDetails> {

    @Override
    public final AppDetails createFromParcel(Parcel source) {
        return new AppDetails(source);
    }

    @Override
    public final AppDetails[] newArray(int size) {
        return new AppDetails[size];
    }
}
