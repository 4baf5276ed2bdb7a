/*
 * A plain bag of fields with a Parcelable form. writeToParcel and the private Parcel constructor
 * copy every field in one fixed order, and CREATOR lets Intent extras rebuild the model on the
 * receiving screen. getImage turns the stored image bytes back into a bitmap.
 */
package com.pellalia.blen.database;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the key table: a lock this phone is registered to. It travels between screens as
 * the EXTRA_KEYMODEL extra.
 */
public class KeyModel implements Parcelable {

    public int ID;
    public String key_id;
    public String bridge_bdaddr;
    public String counter_keys;
    public int extra_int1;
    public int extra_int2;
    public int extra_int3;
    public String extra_string1;
    public String extra_string2;
    public String extra_string3;
    /**
     * The phone's key index stored in the lock, starting at 1.
     */
    public int key_index;
    public byte[] key_img;
    public String lock_info;
    public String lock_name;
    public String lock_name_desc;
    public String master_code;
    /**
     * Set to true by the master verification screen together with master_code once the lock
     * accepts the code.
     */
    public boolean master_verified;
    public String module_bdaddr;
    public int reg_count;
    public String reg_time;
    public String latitude;
    public String longitude;
    public int radius;
    public String moduleAddress;
    public String key_type;

    /**
     * The connection slot this key uses, not stored; only slot 0 exists.
     */
    public int keyIndex;

    public KeyModel() {
    }

    /**
     * Decodes key_img as an image. key_img must not be null, and bytes that do not decode give
     * null, so callers check the array first.
     */
    public Bitmap getImage() {
        return BitmapFactory.decodeByteArray(key_img, 0, key_img.length);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the result is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must equal the read order in the constructor below. A field added or
        // moved has to change in both places the same way, or every later field reads the wrong
        // value.
        dest.writeInt(ID);
        dest.writeString(key_id);
        dest.writeString(bridge_bdaddr);
        dest.writeString(counter_keys);
        dest.writeInt(extra_int1);
        dest.writeInt(extra_int2);
        dest.writeInt(extra_int3);
        dest.writeString(extra_string1);
        dest.writeString(extra_string2);
        dest.writeString(extra_string3);
        dest.writeInt(key_index);
        // A null image survives the trip: writeByteArray marks it, and createByteArray gives null
        // back.
        dest.writeByteArray(key_img);
        dest.writeString(lock_info);
        dest.writeString(lock_name);
        dest.writeString(lock_name_desc);
        dest.writeString(master_code);
        // Written as an int, with 1 for true and 0 for false.
        dest.writeInt(master_verified ? 1 : 0);
        dest.writeString(module_bdaddr);
        dest.writeInt(reg_count);
        dest.writeString(reg_time);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeInt(radius);
        dest.writeString(moduleAddress);
        dest.writeString(key_type);
        // The unstored slot travels too, so a screen that receives the key keeps it.
        dest.writeInt(keyIndex);
    }

    private KeyModel(Parcel in) {
        ID = in.readInt();
        key_id = in.readString();
        bridge_bdaddr = in.readString();
        counter_keys = in.readString();
        extra_int1 = in.readInt();
        extra_int2 = in.readInt();
        extra_int3 = in.readInt();
        extra_string1 = in.readString();
        extra_string2 = in.readString();
        extra_string3 = in.readString();
        key_index = in.readInt();
        key_img = in.createByteArray();
        lock_info = in.readString();
        lock_name = in.readString();
        lock_name_desc = in.readString();
        master_code = in.readString();
        // Only 1 reads as true, matching the writer.
        master_verified = in.readInt() == 1;
        module_bdaddr = in.readString();
        reg_count = in.readInt();
        reg_time = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        radius = in.readInt();
        moduleAddress = in.readString();
        key_type = in.readString();
        keyIndex = in.readInt();
    }

    /**
     * Parcel readers such as getParcelableExtra find this field by its CREATOR name to rebuild the
     * model.
     */
    public static final Creator<KeyModel> CREATOR = new Creator<KeyModel>() {
        @Override
        public KeyModel createFromParcel(Parcel source) {
            return new KeyModel(source);
        }

        @Override
        public KeyModel[] newArray(int size) {
            // Used for arrays of keys; every slot starts as null.
            return new KeyModel[size];
        }
    };
}
