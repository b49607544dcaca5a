// Stands in for the in-app review service (its review info); shows no review UI.
package a2;

/** The review info handed out by {@link c_2#a()}; it carries nothing. */
public class b_2 {
}
