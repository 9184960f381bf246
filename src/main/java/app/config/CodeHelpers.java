/*
 * Static one-line helpers that each stand in for a short, repeated code sequence: integer
 * arithmetic, Bundle and Parcel handling, string building, a null check and a compare-and-swap
 * retry loop. The methods keep no state and never call each other. Each append helper writes into
 * the caller's builder and returns the builder's whole content, including anything it already
 * held.
 */
package app.config;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.measurement.internal.zzgd;
import com.google.android.play.core.internal.ag;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import sun.misc.Unsafe;

public final class CodeHelpers {

    /**
     * The multiply runs before the truncating division. For example, 7, 3, 2, 1 gives 21 / 2 = 10,
     * plus 1 = 11. A zero divisor throws ArithmeticException, and a large product can overflow int
     * before it is divided.
     */
    public static int scaleAndOffset(int value, int multiplier, int divisor, int offset) {
        return (value * multiplier) / divisor + offset;
    }

    /**
     * String.valueOf turns a null name into "null", so null with offset 0 gives 4.
     */
    public static int lengthWithOffset(String name, int offset) {
        return String.valueOf(name).length() + offset;
    }

    public static Bundle createBundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    /**
     * The parcel is recycled right after its binder is read, so the caller must not touch it
     * again.
     */
    public static IObjectWrapper readWrapper(Parcel in) {
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(in.readStrongBinder());
        in.recycle();
        return wrapper;
    }

    /**
     * Whatever service.d returns is ignored, and a new instance is always returned.
     */
    public static com.google.android.play.core.tasks.i callAndWrap(ag service, String method, Object[] args) {
        service.d(method, args);
        return new com.google.android.play.core.tasks.i();
    }

    public static Integer putPair(HashMap map, Integer k1, String v1, int k2, String v2) {
        map.put(k1, v1);
        Integer key = k2;
        map.put(key, v2);
        return key;
    }

    /**
     * Here offset is only the builder's starting capacity and does not change the text. A negative
     * value throws NegativeArraySizeException.
     */
    public static String buildString(int offset, String prefix, int number) {
        return new StringBuilder(offset).append(prefix).append(number).toString();
    }

    public static String concatWithInt(String a, int b, String c) {
        return a + b + c;
    }

    public static String concatWithLong(String a, long b) {
        return a + b;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }

    public static String appendChar(StringBuilder out, String first, char c) {
        out.append(first);
        out.append(c);
        return out.toString();
    }

    public static String appendPair(StringBuilder out, String first, String second) {
        out.append(first);
        out.append(second);
        return out.toString();
    }

    public static String appendThree(StringBuilder out, String a, String b, String c) {
        out.append(a);
        out.append(b);
        out.append(c);
        return out.toString();
    }

    public static String appendThrowable(StringBuilder out, Throwable t, char c) {
        out.append(t);
        out.append(c);
        return out.toString();
    }

    public static String appendPosition(XmlPullParser parser, StringBuilder out, String text) {
        out.append(parser.getPositionDescription());
        out.append(text);
        return out.toString();
    }

    public static StringBuilder newBuilder(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static void logError(zzgd instance, String text) {
        instance.zzaA().zzd().zza(text);
    }

    /**
     * Returns normally only for null. Any non-null value throws ClassCastException.
     */
    public static void checkNull(Object value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }

    /**
     * Unlike the other append helpers, this one returns nothing, so the caller reads sb itself.
     */
    public static void appendFour(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
    }

    /**
     * Retries while the field still holds oldValue. It returns false as soon as another writer has
     * stored a different reference, and true once the swap succeeds.
     */
    public static boolean compareAndSwap(Unsafe U, Object obj, long offset, Object oldValue, Object newValue) {
        while (!U.compareAndSwapObject(obj, offset, oldValue, newValue)) {
            if (U.getObject(obj, offset) != oldValue) return false;
        }
        return true;
    }
}
