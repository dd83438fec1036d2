/*
 * Callback that receives a permission request code to validate.
 */
package app.trial;

public interface RequestCodeCallback {
    void validateRequestPermissionsRequestCode(int requestCode);
}
