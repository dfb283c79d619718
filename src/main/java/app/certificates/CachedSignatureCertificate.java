/*
 * Caches the bytes that subclasses produce in computeBytes behind a weak reference, so
 * certificateBytes recomputes them only after the garbage collector has cleared the cached copy.
 */
package app.certificates;

import java.lang.ref.WeakReference;

abstract class CachedSignatureCertificate extends SignatureCertificate {
    private static final WeakReference<byte[]> EMPTY_REFERENCE = new WeakReference<>(null);
    private WeakReference<byte[]> cachedBytes = EMPTY_REFERENCE;

    CachedSignatureCertificate(byte[] certificateBytes) {
        super(certificateBytes);
    }

    @Override
    final byte[] certificateBytes() {
        byte[] bytes;
        // The read and the refill share one lock, so concurrent callers get the same array, and
        // the local variable keeps it reachable until it is returned.
        synchronized (this) {
            bytes = cachedBytes.get();
            if (bytes == null) {
                bytes = computeBytes();
                cachedBytes = new WeakReference<>(bytes);
            }
        }
        return bytes;
    }

    protected abstract byte[] computeBytes();
}
