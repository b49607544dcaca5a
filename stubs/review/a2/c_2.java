// Stands in for the in-app review service (its review manager); shows no review UI.
package a2;

import android.app.Activity;

/** The review manager that {@link d_2#a} gives. */
public class c_2 {
    /** Asks for the review info: a task that hands a new {@link b_2} to its listener. */
    public e_2 a() {
        return new e_2(new b_2());
    }

    /** "Launches" the review flow: a task that completes at once (hands null); nothing is shown. */
    public e_2 b(Activity activity, b_2 info) {
        return new e_2(null);
    }
}
