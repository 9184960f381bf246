/*
 * Configures the shared ContentHelper for users' content. UsersContentDownloadingService is the
 * WorkManager worker class, UsersContentManagerFactory supplies the config manager, and the update
 * interval is null. CREATOR and the Parcel constructor let the helper travel in a Parcel, with its
 * state read by the base class.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.ListenableWorker;

import com.mobile.bizo.content.ContentHelper;

public class UsersContentHelper extends ContentHelper {

    private static final long serialVersionUID = 1L;

    @Override
    protected Class<? extends ListenableWorker> getDownloadingServiceClass() {
        return UsersContentDownloadingService.class;
    }

    public UsersContentHelper() {
        super(1, new UsersContentManagerFactory());
    }

    @Override
    public Long getUpdateInterval() {
        return null;
    }

    @Override
    protected String getHelperName() {
        return "UsersContentHelper";
    }

    public static final Parcelable.Creator<UsersContentHelper> CREATOR = new Parcelable.Creator<UsersContentHelper>() {
        @Override
        public UsersContentHelper createFromParcel(Parcel parcel) {
            return new UsersContentHelper(parcel);
        }

        @Override
        public UsersContentHelper[] newArray(int i) {
            return new UsersContentHelper[i];
        }
    };

    public UsersContentHelper(Parcel in) {
        super(in);
    }
}
