/*
 * A chain of command channels linked through nextTask: publish either sends on this channel or
 * hands the same command and content to the next task. The caller's callback is answered once,
 * with the first success or with the error of the last task tried; errors from earlier tasks are
 * dropped.
 */
package com.calverex.sdk.matterlib;

import com.alibaba.fastjson.JSON;
import com.calverex.smart.sdk.api.IThingDataCallback;

import java.util.Map;

/**
 * One channel of the command pipeline. A task whose channel is not available, or whose send
 * fails, hands the command to nextTask; the last one reports the error.
 */
public abstract class PipelineTask {
    public static final String PUBLISH_ERROR = "DevErrorCode.DEV_PUBLISH_ERROR";

    public PipelineTask nextTask;
    protected final String devId;

    protected PipelineTask(String devId) {
        this.devId = devId;
    }

    public void publish(String command, Map<String, Object> content, IThingDataCallback<String> callback) {
        if (!isAvailable()) {
            handOn(command, content, callback, PUBLISH_ERROR, getClass().getSimpleName() + " not available");
            return;
        }
        // The content is serialized to JSON by fastjson in each task tried, because handOn passes
        // the map rather than the string.
        send(command, JSON.toJSONString(content), new IThingDataCallback<String>() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                handOn(command, content, callback, errorCode, errorMessage);
            }
        });
    }

    private void handOn(String command, Map<String, Object> content, IThingDataCallback<String> callback,
                        String errorCode, String errorMessage) {
        // For example, with a Matter task followed by an MQTT task: if Matter is not available,
        // MQTT publishes, and if MQTT then fails, its error code reaches the caller.
        if (nextTask != null) {
            nextTask.publish(command, content, callback);
        } else {
            callback.onError(errorCode, errorMessage);
        }
    }

    protected abstract boolean isAvailable();

    protected abstract void send(String command, String json, IThingDataCallback<String> callback);
}
