/*
 * Sends the selected area code from storage with the module code and title to the
 * ConsultRoomActivity entrance list, so callers pass only module and title.
 */
package com.caldanor.nmg.ui.activity;

import android.content.Context;
import android.content.Intent;

import com.caldanor.core.util.KeyValueLogger;

/**
 * 通用列表：一个模块（appCode）的入口列表，与诊室相同（所选地区的入口由服务器下发）。
 */
public class CommonListActivity extends ConsultRoomActivity {

    public static void start(Context context, String appCode, String title) {
        Intent intent = new Intent(context, CommonListActivity.class);
        // When no selected address is stored, the literal default code is sent as areaCode.
        intent.putExtra("areaCode", KeyValueLogger.getValue("selectedAdressCode", "150100").toString());
        intent.putExtra("title", title);
        intent.putExtra("appCode", appCode);
        context.startActivity(intent);
    }
}
