// Stand-in for com.mobclick.android.n of the analytics library: values read off the context for
// the agent's report.
package com.mobclick.android;

import android.content.Context;
import android.content.pm.PackageManager;

public final class n
{
    /** The app's package name. */
    public static String A(Context c)
    {
        return c.getPackageName();
    }

    /** The app's version name. */
    public static String B(Context c)
    {
        try
        {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        }
        catch( PackageManager.NameNotFoundException e )
        {
            return null;
        }
    }
}
