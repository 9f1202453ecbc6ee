/*
 * Sends a bind-tag or unbind-tag HTTPS request for this device, chosen by mode. run rejects a null
 * or empty tag array, builds parameters from PushManager's base parameters plus device id, tags
 * and target 1, then executes an HttpTask. BindCallback or UnbindCallback receives the result
 * together with the start time taken before the request. Any failure raised while preparing the
 * request goes to PushManager.handleError with the endpoint path and the caller's callback.
 */
package push.tag;

import android.os.AsyncTask;

import com.alibaba.sdk.android.push.CommonCallback;

import config.HostConfig;
import push.core.BindCallback;
import push.core.HttpTask;
import push.core.PushManager;
import push.core.UnbindCallback;

import java.util.HashMap;
import java.util.Map;

public final class TagBindTask implements Runnable {
    /**
     * Mode 0 selects binding; every other value, negatives included, selects unbinding.
     */
    public final int mode;
    public final AccountSelection owner;
    public final CommonCallback callback;
    public final String[] tags;

    public TagBindTask(AccountSelection owner, String[] tags, CommonCallback callback, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.tags = tags;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        String[] tags = this.tags;
        switch (mode) {
            case 0:
                {
                    PushManager manager = PushManager.getInstance();
                    // Taken before the request is built and passed to the callback along with the
                    // result.
                    long startTime = System.currentTimeMillis();
                    try {
                        String url = "https://" + HostConfig.getHost() + "/bind-tag";
                        AsyncTask task = new HttpTask(PushManager.context, url, new BindCallback(manager, startTime, callback, 0));
                        // A null or empty tag array is rejected before any parameters are built,
                        // so nothing is sent and the caller learns of it through handleError.
                        if (tags == null || tags.length == 0) {
                            throw new EmptyTagException("tags is empty.");
                        }
                        HashMap params = PushManager.createBaseParams();
                        PushManager.logger.d("Binding tag to device.");
                        PushManager.putParam("deviceId", null, null, params);
                        PushManager.putParam("tags", null, tags, params);
                        // Both branches send target 1 and differ only in endpoint, callback type
                        // and VipRequestType value (101 here, 1101 when unbinding).
                        params.put("target", String.valueOf(1));
                        params.put("VipRequestType", "101");
                        // The parameter map goes to the task as its single argument; the response
                        // is then handled by BindCallback.
                        task.execute(new Map[]{params});
                    } catch (TagRequestError e) {
                        PushManager.handleError(e, "/bind-tag", callback);
                    } catch (EmptyTagException e) {
                        PushManager.handleError(e, "/bind-tag", callback);
                    }
                    return;
                }
            // Reached for every mode other than 0.
            default:
                {
                    PushManager manager = PushManager.getInstance();
                    long startTime = System.currentTimeMillis();
                    try {
                        String url = "https://" + HostConfig.getHost() + "/unbind-tag";
                        AsyncTask task = new HttpTask(PushManager.context, url, new UnbindCallback(manager, callback, startTime));
                        // The same empty-tag rule applies to unbinding, so an empty array never
                        // reaches the unbind endpoint.
                        if (tags == null || tags.length == 0) {
                            throw new EmptyTagException("tags is empty.");
                        }
                        HashMap params = PushManager.createBaseParams();
                        PushManager.logger.d("Unbinding tag from device.");
                        PushManager.putParam("deviceId", null, null, params);
                        PushManager.putParam("tags", null, tags, params);
                        params.put("target", String.valueOf(1));
                        params.put("VipRequestType", "1101");
                        task.execute(new Map[]{params});
                    } catch (TagRequestError e) {
                        PushManager.handleError(e, "/unbind-tag", callback);
                    } catch (EmptyTagException e) {
                        PushManager.handleError(e, "/unbind-tag", callback);
                    }
                    return;
                }
        }
    }

}
