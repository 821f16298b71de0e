// Stand-in for com.mobclick.android.d of the analytics library: the states of the agent (a).
package com.mobclick.android;

public enum d
{
    /** The agent's job has not run yet. */
    j,
    /** The agent's job has run: its report was handed to the sender. */
    k
}
