/*
 * Callbacks a ProgressForm uses to tell its owner about cancellation and status.
 */
package unnamed;

public interface RegisterListener {

    public abstract void onCancel();

    public abstract void onStatus(String s);
}
