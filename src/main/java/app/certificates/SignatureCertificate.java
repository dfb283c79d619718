/*
 * Base for 25-byte certificates that compare themselves with any zzaa by hash and by raw bytes.
 * The constructor hashes the bytes once, and hashCode and zzc both return that hash. zzd hands out
 * the bytes from certificateBytes wrapped in an IObjectWrapper. equals calls zzc and zzd on the
 * other object, so two instances are equal exactly when their hashes and byte contents match.
 */
package app.certificates;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.zzaa;
import com.google.android.gms.common.internal.zzz;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import android.os.RemoteException;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

abstract class SignatureCertificate extends zzz {
    private final int hash;

    protected SignatureCertificate(byte[] certificateBytes) {
        // A null array throws NullPointerException here, and any length other than 25 throws
        // IllegalArgumentException before the hash is stored.
        Preconditions.checkArgument(certificateBytes.length == 25);
        this.hash = Arrays.hashCode(certificateBytes);
    }

    protected static byte[] toLatin1Bytes(String value) {
        try {
            // Every Java runtime must support ISO-8859-1, so the catch is not expected to run.
            // Each char becomes one byte.
            return value.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !(other instanceof zzaa)) {
            return false;
        }
        try {
            zzaa remote = (zzaa) other;
            // The cheap hash comparison comes first, so the remote byte fetch happens only when
            // the hashes agree. Equal objects therefore always share a hashCode.
            if (remote.zzc() != this.hash) {
                return false;
            }
            IObjectWrapper wrapped = remote.zzd();
            if (wrapped == null) {
                return false;
            }
            byte[] remoteBytes = (byte[]) ObjectWrapper.unwrap(wrapped);
            return Arrays.equals(certificateBytes(), remoteBytes);
        } catch (RemoteException e) {
            // A failed remote call is logged and counts as not equal.
            Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }

    @Override
    public final int zzc() {
        return this.hash;
    }

    @Override
    public final IObjectWrapper zzd() {
        return ObjectWrapper.wrap(certificateBytes());
    }

    abstract byte[] certificateBytes();
}
