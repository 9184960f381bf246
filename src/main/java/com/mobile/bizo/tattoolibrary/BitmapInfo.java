/*
 * Holds an image's source Uri with its width, height, rotation and an optional Matrix, and carries
 * these through a Parcel. The Bitmap field is never written, so an instance rebuilt from a Parcel
 * has a null bitmap but keeps the recorded size.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class BitmapInfo implements Parcelable {

    /**
     * Flag written before the matrix so the reader knows whether nine floats follow.
     */
    private static final int MATRIX_PRESENT = 1;

    private static final int MATRIX_ABSENT = 0;

    public final static Parcelable.Creator<BitmapInfo> CREATOR = new Parcelable.Creator<BitmapInfo>() {
        public BitmapInfo createFromParcel(Parcel in) {
            return new BitmapInfo(in);
        }

        public BitmapInfo[] newArray(int size) {
            return new BitmapInfo[size];
        }
    };

    private Bitmap bitmap;

    private Matrix matrix;

    private Uri uri;

    private int width;

    private int height;

    private int rotation;

    public BitmapInfo(Uri uri) {
        this.uri = uri;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getWidth() {
        return width;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Width and height follow the bitmap; a null bitmap sets both to 0.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        updateSize();
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void updateSize() {
        setWidth(bitmap != null ? bitmap.getWidth() : 0);
        setHeight(bitmap != null ? bitmap.getHeight() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order of Uri, width, height, rotation, flag and matrix must match the Parcel
        // constructor exactly.
        dest.writeParcelable(uri, flags);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.rotation);

        if (matrix != null) {
            dest.writeInt(MATRIX_PRESENT);
            float[] values = new float[9];
            matrix.getValues(values);
            dest.writeFloatArray(values);
        } else {
            dest.writeInt(MATRIX_ABSENT);
        }
    }

    /**
     * Reads fields in the order writeToParcel wrote them; the matrix stays null when the flag is
     * absent.
     */
    public BitmapInfo(Parcel parcel) {
        this((Uri) parcel.readParcelable(Uri.class.getClassLoader()));
        width = parcel.readInt();
        height = parcel.readInt();
        rotation = parcel.readInt();
        if (parcel.readInt() == MATRIX_PRESENT) {
            float[] values = parcel.createFloatArray();
            matrix = new Matrix();
            matrix.setValues(values);
        }
    }

}
