/*
 * Base exception with a fixed user-facing message: the file or image channel closed, so end the
 * connection and retry.
 */
package app.session;

public class ChannelClosedException extends IllegalStateException {
    public ChannelClosedException(Throwable th) {
        super("文件或图片通道已关闭，请结束连接后重试", th);
    }
}
