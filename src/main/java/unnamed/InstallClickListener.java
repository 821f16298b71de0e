/*
 * Keeps a context and a file so that a dialog button press forwards both to MobclickAgent.a; which
 * button was pressed does not matter.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.mobclick.android.MobclickAgent;

import java.io.File;

public final class InstallClickListener implements DialogInterface.OnClickListener
{
    private final Context context;
    private final File file;

    public InstallClickListener(Context context, File file)
    {
        this.context = context;
        this.file = file;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        MobclickAgent.a(this.context, this.file);
    }
}
