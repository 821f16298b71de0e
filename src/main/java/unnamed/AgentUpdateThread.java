/*
 * On its own thread, passes false to b when a value read from the agent equals a fixed constant
 * and a further check on the agent passes, passes true when that value differs, and makes no call
 * otherwise.
 */
package unnamed;

public final class AgentUpdateThread extends Thread
{
    final com.mobclick.android.a agent;

    public AgentUpdateThread(com.mobclick.android.a agent)
    {
        this.agent = agent;
    }

    @Override
    public final void run()
    {
        if( com.mobclick.android.a.d(this.agent) == com.mobclick.android.d.k )
        {
            if( com.mobclick.android.a.e(this.agent) )
            {
                com.mobclick.android.a.b(this.agent, false);
            }
        }
        else
        {
            com.mobclick.android.a.b(this.agent, true);
        }
    }
}
