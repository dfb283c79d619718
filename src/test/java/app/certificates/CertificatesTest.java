/*
 * Checks that ContextParcelable and StatusParcelable survive a Parcel write and read, and that
 * signature certificates compare equal by byte content. The Parcelable tests go through roundTrip,
 * then read the result through public getters or, for private state, through reflective field
 * reads.
 */
package app.certificates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.dynamic.ObjectWrapper;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CertificatesTest {

    /**
     * Writes value into a fresh Parcel and reads it back with creator. The rewind to position 0 is
     * needed because writing leaves the cursor at the end, where the read would find no data.
     */
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T read = creator.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so name must be declared there and
     * not inherited from a superclass.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void contextParcelableComesBackWithTheSameContext() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContextParcelable read = roundTrip(new ContextParcelable("pkg", true, false,
                ObjectWrapper.wrap(context).asBinder(), false, true), ContextParcelable.CREATOR);

        assertEquals("pkg", field(read, "stringValue"));
        assertEquals(true, field(read, "flagOne"));
        assertEquals(false, field(read, "flagTwo"));
        // The Context went in as a binder from ObjectWrapper, and the very same instance must come
        // back out.
        assertSame(context, field(read, "context"));
        assertEquals(false, field(read, "flagThree"));
        assertEquals(true, field(read, "flagFour"));
    }

    @Test
    public void statusParcelableKeepsValuesAndDefaultsOutOfRangeCodes() {
        // The two int arguments 2 and 1 read back as mode 3 and status code 2. The second case
        // passes 6 and -1, which both read back as 1, together with a null label.
        StatusParcelable read = roundTrip(new StatusParcelable(true, "lbl", 2, 1), StatusParcelable.CREATOR);
        assertTrue(read.isActive());
        assertEquals("lbl", read.getLabel());
        assertEquals(3, read.getMode());
        assertEquals(2, read.getStatusCode());

        StatusParcelable outOfRange = roundTrip(new StatusParcelable(false, null, 6, -1), StatusParcelable.CREATOR);
        assertFalse(outOfRange.isActive());
        assertEquals(1, outOfRange.getMode());
        assertEquals(1, outOfRange.getStatusCode());
    }

    /**
     * The prefix goes to the constructor and full is what computeBytes yields, so each check can
     * vary the two separately.
     */
    private static SignatureCertificate certificate(byte[] prefix, byte[] full) {
        return new CachedSignatureCertificate(prefix) {
            @Override
            protected byte[] computeBytes() {
                return full;
            }
        };
    }

    @Test
    public void certificatesAreEqualOnlyWithTheSameBytes() {
        byte[] bytes = new byte[25];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        byte[] other = bytes.clone();
        // The bytes run 0, 7, 14 and so on, cast to byte. other differs from them only in the last
        // byte, so the unequal pairs below hinge on that one byte.
        other[24]++;

        // Cloned arrays still compare equal, so equality goes by content and not by array
        // identity. The next line shows that a change in the full bytes alone is enough to differ.
        assertEquals(certificate(bytes, bytes), certificate(bytes.clone(), bytes.clone()));
        assertNotEquals(certificate(bytes, bytes), certificate(bytes, other));
        assertNotEquals(certificate(bytes, bytes), certificate(other, other));
        assertNotEquals(certificate(bytes, bytes), "certificate");
    }
}
