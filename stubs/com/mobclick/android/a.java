// Stand-in for com.mobclick.android.a of the analytics library: the agent. Its job reports the
// app key, the channel and the context's values to the library's servers; they can't be reached,
// so the report goes to the sender, which keeps it. The agent's state (d) tells whether the job
// has run; its flag, read by e(a) and set by b(a, boolean), is what unnamed.AgentUpdateThread
// last answered.
package com.mobclick.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class a
{
    private final JSONObject report;
    private d state = d.j;
    private boolean flag;

    public a(Context context, String appKey, String packageName, String version, String extra, String channel)
    {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("appkey", appKey);
        m.put("package", packageName);
        m.put("version", version);
        m.put("extra", extra);
        m.put("channel", channel);
        this.report = new JSONObject(m);
    }

    public void e()
    {
        UmengFeedback.N().a(this.report);
        this.state = d.k;
    }

    public static d d(a agent)
    {
        return agent.state;
    }

    public static boolean e(a agent)
    {
        return agent.flag;
    }

    public static void b(a agent, boolean value)
    {
        agent.flag = value;
    }
}
