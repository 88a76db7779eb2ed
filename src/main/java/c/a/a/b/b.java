/*
 * Carries a result callback, an int code and a Bundle, through a Parcel. Writing the object stores
 * a binder, and the first write creates that binder as an inner b_2 under the object's lock. A
 * copy rebuilt from the parcel passes the stored binder to a.a_2.d0 and keeps the result in d.
 * Calling b on that copy forwards the pair through d.b0. On the writing side the call arrives in
 * b_2.b0, which posts it to c_4 or calls a directly.
 */
package c.a.a.b;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

@SuppressLint("BanParcelableUsage")
public class b implements Parcelable {
    /**
     * Rebuilds instances on the reading side through the Parcel constructor; newArray only sizes
     * an empty array.
     */
    public static final Parcelable.Creator<b> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return new b(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return new b[i];
        }
    };
    public final boolean b;
    public final Handler c_4;
    public a d;

    /**
     * Every instance is built here, so b is always false and c_4 always null, and d holds what
     * a.a_2.d0 returns for the stored binder.
     */
    public b(Parcel parcel) {
        b = false;
        c_4 = null;
        d = a.a_2.d0(parcel.readStrongBinder());
    }

    /**
     * Empty here, so a result that reaches a is dropped unless a subclass overrides it.
     */
    public void a(int i, Bundle bundle) {}

    // delivers the result locally, or through the binder read from the parcel
    public void b(int i, Bundle bundle) {
        if (b) {
            Handler handler = this.c_4;
            if (handler != null) {
                handler.post(new c_2(i, bundle));
            } else {
                a(i, bundle);
            }
            return;
        }
        a callback = this.d;
        if (callback != null) {
            try {
                // A RemoteException from this call is caught, and the result is then not
                // delivered.
                callback.b0(i, bundle);
            } catch (RemoteException e) {}
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The lock makes concurrent writes to different parcels share a single b_2 instead of each
        // creating its own.
        synchronized (this) {
            // a binder is created on first write so the other side can call back
            if (d == null) {
                d = new b_2();
            }
            parcel.writeStrongBinder(d.asBinder());
            return;
        }
    }

    public class b_2 extends a.a_2 {
        @Override
        public void b0(int i, Bundle bundle) {
            b receiver = b.this;
            Handler handler = receiver.c_4;
            if (handler != null) {
                handler.post(receiver.new c_2(i, bundle));
            } else {
                receiver.a(i, bundle);
            }
        }
    }

    /**
     * Holds one result until a handler runs it, then passes it to the outer object's a on that
     * handler's thread.
     */
    public class c_2 implements Runnable {
        public final int b;
        public final Bundle c;

        public c_2(int i, Bundle bundle) {
            b = i;
            c = bundle;
        }

        @Override
        public void run() {
            b.this.a(b, c);
        }
    }
}
