/*
 * Rebuilds a zzdf from a parcel of headed fields: id 1 is an int code, id 2 a string and id 3 an
 * Intent. The fields can arrive in any order, unknown ids are skipped, and any field left out
 * stays 0 or null.
 */
package measurement;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.measurement.zzdf;

import parcel.ParcelReader;

public final class EventParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readObjectEnd(parcel);
        String str = null;
        Intent intent = null;
        int code = 0;

        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId == 1) {
                code = ParcelReader.readInt(parcel, header);
            } else if (fieldId == 2) {
                str = ParcelReader.readString(parcel, header);
            } else if (fieldId != 3) {
                ParcelReader.skipField(parcel, header);
            } else {
                intent = ParcelReader.readParcelable(parcel, header, Intent.CREATOR);
            }
        }
        // Checks the final read position against the end position found at the start.
        ParcelReader.checkAtEnd(parcel, end);
        return new zzdf(code, str, intent);
    }

    @Override
    public final Object[] newArray(int i) {
        return new zzdf[i];
    }
}
