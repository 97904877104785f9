package jp.obtarel.platform;

import java.util.List;

/**
 * Result callback of PlatformProxy. Every method does nothing by default, so a caller overrides
 * only the results it waits for; a result nobody overrides is dropped.
 */
public class PlatformSuccessCallback {

    public void onSuccess() {
    }

    public void onSuccess(boolean value) {
    }

    public void onSuccess(int value) {
    }

    public void onSuccess(String value) {
    }

    public void onSuccess(PlatformUser user) {
    }

    public void onSuccess(PlatformTransaction transaction) {
    }

    public void onSuccess(PlatformBalanceButton button) {
    }

    public void onError(PlatformError error) {
    }

    public void onCancel() {
    }

    public void onDismiss() {
    }

    public void onInviteSent(List<String> userIds) {
    }
}
