/*
 * Contract that the dialog button and cancel listeners call after the user confirms or cancels.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

public interface DialogCallback {

    void onConfirm();

    void onCancel();

}
