package app.remote.ui;

import kotlin.collections.CollectionsKt;

public abstract class ConnectionProgressMessages {
    public static final int initialIndex;

    static {
        initialIndex = 0;
        // Four user-facing progress messages, built once when the class loads.
        CollectionsKt.listOf(new String[]{"正在验证设备身份", "正在优化网络线路", "正在建立加密通道", "正在接收画面"});
    }
}
