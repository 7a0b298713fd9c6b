/*
 * Dialog callback that closes CreateBMIPlanActivity when the user confirms and leaves it open on
 * cancel.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class CreateBMIPlanFinishCallback implements DialogCallback {

    final CreateBMIPlanActivity activity;

    CreateBMIPlanFinishCallback(CreateBMIPlanActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConfirm() {
        activity.finish();
    }

    @Override
    public final void onCancel() {
        // nothing to do
    }
}
