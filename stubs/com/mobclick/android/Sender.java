// Stand-in for the sender of the com.mobclick.android feedback and analytics library (what
// UmengFeedback.N() returns): it sends feedback and reports to the library's servers. Those can't
// be reached, so it keeps what it is given, in order.
package com.mobclick.android;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class Sender
{
    public final List<JSONObject> kept = new ArrayList<JSONObject>();

    public final void a(JSONObject payload)
    {
        this.kept.add(payload);
    }
}
