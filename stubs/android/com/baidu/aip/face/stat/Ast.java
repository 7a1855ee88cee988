// Stand-in for the usage statistics of the Baidu face SDK (com.baidu.aip.face.stat), which no registry
// serves. Only the members the app's code calls; it records and sends nothing.
package com.baidu.aip.face.stat;

import android.content.Context;

public class Ast {

    private static final Ast INSTANCE = new Ast();

    public static Ast getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String sdkVersion, String scene) {
    }
}
