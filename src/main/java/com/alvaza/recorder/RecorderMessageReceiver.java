/*
 * Turns recorder broadcasts into calls on abstract callbacks and builds those broadcasts through
 * static factories. onReceive ignores other actions and reads the message type, the "result" extra
 * (−1 when absent) and "result_info", then switches on the type. Types 3, 6 and 7 are further
 * split by "recordType": 2 selects the video callback, 1 the audio one, and anything else is
 * dropped. Every factory starts from newMessageIntent, so action and type key always match what
 * onReceive reads. Exceptions during dispatch are reported through ErrorReporter and printed,
 * never rethrown.
 */
package com.alvaza.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alvaza.recorder.ErrorReporter;

abstract class RecorderMessageReceiver extends BroadcastReceiver {
    private static final String tag = RecorderMessageReceiver.class
            .getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (null != intent) {
                String action = intent.getAction();
                if ("com.rd.recorder.RECORDER_MESSAGE".equals(action)) {
                    int resultType;
                    int messageType = intent.getIntExtra("com.rd.recorder.messageType", 0);

                    // Messages built without result extras, such as types 1 and 3 from the
                    // factories below, therefore read −1 and null.
                    resultType = intent.getIntExtra("result", -1);
                    String strResult = intent.getStringExtra("result_info");
                    switch (messageType) {
                        case 1:
                            onStarted(context);
                            break;
                        case 2:
                            onError(context, resultType, strResult);
                            break;
                        case 3:
                            int recordType = intent.getIntExtra("recordType", 0);
                            if (recordType == 2) {
                                onVideoCompleted(context, resultType, strResult);
                            } else if (recordType == 1) {
                                onAudioCompleted(context, resultType, strResult);
                            }
                            break;
                        // Type 4 is accepted and ignored rather than logged as unknown.
                        case 4:
                            break;
                        case 6:
                            int stopType = intent.getIntExtra("recordType", 0);
                            if (stopType == 2) {
                                onStopped(context, resultType, strResult);
                            } else if (stopType == 1) {
                                onAudioStopped(context, resultType, strResult);
                            }

                            break;
                        case 7:
                            int streamType = intent.getIntExtra("recordType", 0);
                            if (streamType == 2) {
                                onVideoError(context, resultType, strResult);
                            } else if (streamType == 1) {
                                onAudioError(context, resultType, strResult);
                            }

                            break;
                        // Type 9 comes from newResultIntent; type 11 is routed the same way.
                        case 9:
                        case 11:
                            onResult(context, resultType, strResult);
                            break;
                        // Type 10 comes from newErrorIntent with result −2.
                        case 10:
                            onFailed(resultType, strResult);
                            break;
                        case 12:
                            onStatusChanged(resultType, strResult);
                            break;
                        // Type 13 (newFatalIntent, result −23) and type 14 (newWarningIntent,
                        // result 2) reach the same callback and differ only in the result value.
                        case 13:
                        case 14:
                            onWarning(resultType, strResult);
                            break;
                        case 15:
                            onFinished();
                            break;
                        default:
                            Log.e(tag, "Unknown message type：" + messageType);
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception from a callback is caught here, so onReceive itself does not throw.
            ErrorReporter.report(ex);
            ex.printStackTrace();
        }

    }

    public abstract void onFailed(int resultType, String text);

    public abstract void onStatusChanged(int status, String text);

    public abstract void onError(Context context, int type, String text);

    public abstract void onStarted(Context context);

    public abstract void onAudioStopped(Context context, int resultType,
                                        String text);

    public abstract void onAudioError(Context context, int resultType,
                                      String text);

    public abstract void onRecordStateChanged(Context context, int state,
                                              int info);

    public abstract void onStopped(Context context, int resultType, String text);

    public abstract void onVideoError(Context context, int resultType,
                                      String text);

    public abstract void onAudioCompleted(Context context, int resultType,
                                          String text);

    public abstract void onVideoCompleted(Context context, int resultType,
                                          String text);

    public abstract void onResult(Context context, int resultType, String text);

    public abstract void onWarning(int resultType, String text);

    public abstract void onFinished();


    /**
     * Base intent for every factory: the action plus the message type that onReceive switches on.
     */
    private static Intent newMessageIntent(int messageType) {
        Intent intent = new Intent("com.rd.recorder.RECORDER_MESSAGE");
        intent.putExtra("com.rd.recorder.messageType", messageType);
        return intent;
    }

    /**
     * Type 1, delivered to onStarted with no result extras.
     */
    static Intent newStartIntent() {

        Intent intent = newMessageIntent(1);

        return intent;
    }


    /**
     * Type 3, routed by recordType to onVideoCompleted (2) or onAudioCompleted (1). Without result
     * extras the callback gets −1 and null.
     */
    static Intent newSourceIntent(int type, int recordType) {
        Intent intent = newMessageIntent(3);
        intent.putExtra("recorderSourceType", type);
        intent.putExtra("recordType", recordType);

        return intent;
    }

    /**
     * @param result
     * @param info
     * @return
     * @Description 返回结果消息
     */
    static Intent newResultIntent(int result, String info) {
        // Routed to onResult. The screenshot saver sends 1 with the file path on success and −1
        // with null info on failure.
        Intent intent = newMessageIntent(9);
        intent.putExtra("result", result);
        intent.putExtra("result_info", info);

        return intent;
    }

    /**
     * @param type
     * @param modelType
     * @param result
     * @param text
     * @return
     */
    static Intent newRecordIntent(int type, int modelType,
                                  int result, String text) {
        // Type 6 is routed by recordType in onReceive (2 gives onStopped, 1 gives
        // onAudioStopped). recorderSourceType is not read there.
        Intent intent = newMessageIntent(6);
        intent.putExtra("recorderSourceType",
                type);
        intent.putExtra("recordType", modelType);
        intent.putExtra("result", result);
        intent.putExtra("result_info", text);
        return intent;
    }

    /**
     * @param errorMessage
     * @return
     * @Description 返回异常信息
     */
    static Intent newErrorIntent(String errorMessage) {
        // Type 10, delivered as onFailed(−2, message).
        Intent intent = newMessageIntent(10);
        intent.putExtra("result", -2);
        intent.putExtra("result_info", errorMessage);
        return intent;
    }

    /**
     * @param errorMessage
     * @return
     */
    static Intent newFatalIntent(String errorMessage) {
        // Type 13, delivered to onWarning with result −23.
        Intent intent = newMessageIntent(13);
        intent.putExtra("result", -23);
        intent.putExtra("result_info", errorMessage);
        return intent;
    }

    /**
     * @param errorMessage
     * @return
     */
    static Intent newWarningIntent(String errorMessage) {
        // Type 14, delivered to onWarning with result 2.
        Intent intent = newMessageIntent(14);
        intent.putExtra("result", 2);
        intent.putExtra("result_info", errorMessage);
        return intent;
    }

}
