package mypass.adapters;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image or video: its MediaStore or database id, file name, file path and selection mark.
 * Parcelable so lists of it travel in intent extras.
 */
public class MediaBean implements Parcelable {
    public long id;
    public String name;
    public String path;
    public boolean isSelected;

    public MediaBean() {
    }

    private MediaBean(Parcel in) {
        id = in.readLong();
        name = in.readString();
        path = in.readString();
        isSelected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaBean> CREATOR = new Creator<MediaBean>() {
        @Override
        public MediaBean createFromParcel(Parcel in) {
            return new MediaBean(in);
        }

        @Override
        public MediaBean[] newArray(int size) {
            return new MediaBean[size];
        }
    };
}
