/*
 * Keeps a context, app key and channel so that a dialog button press builds a new agent from them
 * and calls e() on it; the dialog and the button id are ignored.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

public final class FeedbackClickListener implements DialogInterface.OnClickListener
{
    private final Context context;
    private final String appKey;
    private final String channel;

    public FeedbackClickListener(Context context, String appKey, String channel)
    {
        this.context = context;
        this.appKey = appKey;
        this.channel = channel;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        new com.mobclick.android.a(this.context, this.appKey, com.mobclick.android.n.A(this.context), com.mobclick.android.n.B(this.context), "", this.channel).e();
    }
}
