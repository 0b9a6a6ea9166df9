package com.ixsarix.appReminder;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The apps an install reminder names, by package, handed to AppsReminderActivity in its intent.
 */
public class InstallReminderAppList extends ArrayList<String> implements Parcelable {

    public InstallReminderAppList() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(this);
    }

    public static final Creator<InstallReminderAppList> CREATOR = new Creator<InstallReminderAppList>() {
        @Override
        public InstallReminderAppList createFromParcel(Parcel source) {
            InstallReminderAppList list = new InstallReminderAppList();
            source.readStringList(list);
            return list;
        }

        @Override
        public InstallReminderAppList[] newArray(int size) {
            return new InstallReminderAppList[size];
        }
    };
}
