// Stand-in for Google Play services' vision Barcode: carries the text read from a code.
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {
	public String displayValue;

	public Barcode() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes only displayValue; Play services' Barcode also parcels rawValue and format.
		out.writeString(displayValue);
	}

	public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
		@Override
		public Barcode createFromParcel(Parcel in) {
			Barcode barcode = new Barcode();
			barcode.displayValue = in.readString();
			return barcode;
		}

		@Override
		public Barcode[] newArray(int size) {
			return new Barcode[size];
		}
	};
}
