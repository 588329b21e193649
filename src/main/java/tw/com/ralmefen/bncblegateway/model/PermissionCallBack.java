/*
 * Single callback for when a needed permission has not been granted.
 */
package tw.com.ralmefen.bncblegateway.model;

public interface PermissionCallBack {
    void noPermissionRequest();
}
