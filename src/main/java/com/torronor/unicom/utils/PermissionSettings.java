/*
 * Opens the system details page for this app, where its permissions can be granted, addressing it
 * with a package: URI built from the context's own package name.
 */
package com.torronor.unicom.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 权限设置：打开本应用的设置界面
 */
public class PermissionSettings {

    private final Context mContext;

    public PermissionSettings(Context mContext) {
        this.mContext = mContext;
    }

    public void OpenConfig() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", mContext.getPackageName(), null));
        //应用的 Context 启动界面需要新的任务栈
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
