/*
 * Checked exception that keeps an ErrorCode for callers and uses its short string form as the
 * message.
 */
package push.tag;

import com.alibaba.sdk.android.error.ErrorCode;

public final class PushErrorException extends Exception {
    public final ErrorCode errorCode;

    public PushErrorException(ErrorCode errorCode) {
        super(errorCode.toShortString());
        this.errorCode = errorCode;
    }

}
