/*
 * Callback that receives a CompatUtils value through onResult.
 */
package app.trial;

public interface ResultListener {
    void onResult(CompatUtils result);
}
