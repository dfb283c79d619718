package app.certificates;

import C3.p0_2;

import android.os.RemoteException;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

abstract class SignatureCertificate extends p0_2 {
    private final int hash;

    protected SignatureCertificate(byte[] certificateBytes) {
        C3.n_2.a(certificateBytes.length == 25);
        this.hash = Arrays.hashCode(certificateBytes);
    }

    protected static byte[] toLatin1Bytes(String value) {
        try {
            return value.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !(other instanceof C3.L_2)) {
            return false;
        }
        try {
            C3.L_2 remote = (C3.L_2) other;
            if (remote.l() != this.hash) {
                return false;
            }
            I3.a_2 wrapped = remote.m();
            if (wrapped == null) {
                return false;
            }
            byte[] remoteBytes = (byte[]) I3.b_2.t0(wrapped);
            return Arrays.equals(certificateBytes(), remoteBytes);
        } catch (RemoteException e) {
            Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }

    @Override
    public final int l() {
        return this.hash;
    }

    @Override
    public final I3.a_2 m() {
        return I3.b_2.u0(certificateBytes());
    }

    abstract byte[] certificateBytes();
}
