/*
 * Rebuilds a ResolveAccountRequest from a SafeParcel-encoded Parcel. The header gives the end
 * offset of the object, each field header is read and dispatched by its field id until that offset
 * is reached, unknown ids are skipped, and the reader is then checked to have stopped exactly at
 * the end before the request is constructed.
 */
package app.auth;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.ResolveAccountRequest;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AuthResultCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The returned value is the parcel position where this object's data ends, and it bounds
        // the read loop below.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // These defaults stand whenever a field id does not appear in the parcel.
        int versionCode = 0;
        Account account = null;
        GoogleSignInAccount googleSignInAccount = null;
        int requestType = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    // The version is read so the parcel position moves past this field.
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    account = SafeParcelReader.createParcelable(parcel, header, Account.CREATOR);
                    break;
                case 3:
                    requestType = SafeParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    googleSignInAccount = SafeParcelReader.createParcelable(parcel, header, GoogleSignInAccount.CREATOR);
                    break;
                default:
                    // Skipping by the size in the header keeps the reader aligned, so fields that
                    // are not known here do not break parsing of later ones.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // This throws when the loop has overrun the end offset, so a corrupt length is reported as
        // an error rather than producing a wrong object.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The arguments follow field ids 2 to 4 in order; the request sets its own version.
        return new ResolveAccountRequest(account, requestType, googleSignInAccount);
    }

    @Override
    public final Object[] newArray(int i) {
        // The array is typed as ResolveAccountRequest to match the objects createFromParcel
        // returns.
        return new ResolveAccountRequest[i];
    }
}
