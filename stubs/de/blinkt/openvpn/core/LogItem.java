/*
 * Stand-in for the OpenVPN engine (not served: a host program and a device). One log entry: a text
 * or a string resource, its verbosity and its time.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class LogItem implements Parcelable {

    public final String message;
    public final int resId;
    public final int verbosityLevel;
    public final long logtime;

    public LogItem(String message, int resId, int verbosityLevel, long logtime) {
        this.message = message;
        this.resId = resId;
        this.verbosityLevel = verbosityLevel;
        this.logtime = logtime;
    }

    public String getString(Context context) {
        // No format arguments: the resource string comes back unformatted, unlike the engine's
        // LogItem.
        return message != null ? message : context.getString(resId);
    }

    public int getVerbosityLevel() {
        return verbosityLevel;
    }

    public long getLogtime() {
        return logtime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeInt(resId);
        dest.writeInt(verbosityLevel);
        dest.writeLong(logtime);
    }

    public static final Creator<LogItem> CREATOR = new Creator<LogItem>() {
        @Override
        public LogItem createFromParcel(Parcel in) {
            return new LogItem(in.readString(), in.readInt(), in.readInt(), in.readLong());
        }

        @Override
        public LogItem[] newArray(int size) {
            return new LogItem[size];
        }
    };
}
