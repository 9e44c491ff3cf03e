package com.alvaza.recorder;

/**
 * Holder pairing a native error number and source line with the app-level result code and message.
 * All fields are public and mutable.
 */
class NativeErrorInfo {

    public int nativeErrorNo;
    public int appResult;
    public String errorInfo;
    public int nativeErrorLine;


    public NativeErrorInfo(int nErrorNo, int nAppResult, String strErrorInfo) {
        // The line number defaults to 0 when the caller has none.
        this(nErrorNo, nAppResult, strErrorInfo, 0);
    }

    @Override
    public String toString() {
        return "NativeErrorInfo [nAppResult=" + appResult + ", nNativeErrorNo="
                + nativeErrorNo + ", strErrorInfo=" + errorInfo
                + ", nNativeErrorLine=" + nativeErrorLine + "]";
    }

    public NativeErrorInfo(int nErrorNo, int nAppResult, String strErrorInfo,
                           int nLineNo) {
        nativeErrorNo = nErrorNo;
        appResult = nAppResult;
        errorInfo = strErrorInfo;
        nativeErrorLine = nLineNo;
    }


}
