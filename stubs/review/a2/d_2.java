// Stands in for the in-app review service (its manager factory); shows no review UI.
package a2;

import android.content.Context;

/** Gives the review manager. */
public final class d_2 {
    private d_2() {
    }

    public static c_2 a(Context context) {
        return new c_2();
    }
}
