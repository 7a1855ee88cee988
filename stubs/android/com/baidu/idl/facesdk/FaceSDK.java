// Stand-in for FaceSDK of the Baidu face SDK (com.baidu.idl.facesdk), which no registry serves. Only the
// members the app's code calls. This build has no face licence: the licence check always refuses, and
// getAuthorityStatus tells the caller so.
package com.baidu.idl.facesdk;

import android.content.Context;

public class FaceSDK {

    /** The licence was granted (never, with this stand-in). */
    public static final int AUTHORITY_SUCCESS = 0;
    /** The licence was refused. */
    public static final int AUTHORITY_REFUSED = 1;
    /** No licence check has run yet. */
    public static final int AUTHORITY_NOT_CHECKED = -1;

    private static int authorityStatus = AUTHORITY_NOT_CHECKED;

    /** Checks the licence; always refuses. */
    public static void initLicense(Context context, String licenseId, String licenseFileName, boolean checkNetwork) {
        authorityStatus = AUTHORITY_REFUSED;
    }

    /** The outcome of the last licence check. */
    public static int getAuthorityStatus() {
        return authorityStatus;
    }

    /** Threads for face decoding; the stand-in decodes nothing. */
    public static void setNumberOfThreads(int count) {
    }
}
