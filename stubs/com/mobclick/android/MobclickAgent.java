// Stand-in for com.mobclick.android.MobclickAgent of the analytics library: only a(Context, File),
// which hands a downloaded package file to Android to install.
package com.mobclick.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public final class MobclickAgent
{
    public static void a(Context context, File file)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
