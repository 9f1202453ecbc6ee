/*
 * Exception wrapping a LoginDeviceFailure: passes its code and device limit up to
 * ApiErrorException and keeps the whole failure for callers.
 */
package account;

public final class DeviceListState extends ApiErrorException {
    public final LoginDeviceFailure failure;

    public DeviceListState(LoginDeviceFailure loginDeviceFailure) {
        super(loginDeviceFailure.getCode(), loginDeviceFailure.getDeviceLimit());
        this.failure = loginDeviceFailure;
    }
}
