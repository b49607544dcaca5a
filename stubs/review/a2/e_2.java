// Stands in for the in-app review service (its task); shows no review UI.
package a2;

/** A task that is already complete: {@link #f} hands its result to the listener at once. */
public class e_2 {
    /** Gets the task's result. */
    public interface L {
        void a(Object result);
    }

    private final Object result;

    public e_2(Object result) {
        this.result = result;
    }

    public e_2 f(L listener) {
        if (listener != null) listener.a(result);
        return this;
    }
}
