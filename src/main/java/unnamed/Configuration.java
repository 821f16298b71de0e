/*
 * Parses a comma-separated list of key:value pairs into a map once, at construction, and answers
 * lookups by key; null or empty input leaves the map empty.
 */
package unnamed;

import android.util.Log;

import java.util.HashMap;

public final class Configuration
{
    private HashMap entries;

    public Configuration( String config )
    {
        this.entries = new HashMap();

        if( ( config != null ) && ( config.length() > 0 ) )
        {
            String[] settings = config.split( "," );
            for (int setting = 0; setting < settings.length; ++setting)
            {
                // Splits at the first colon only, so values may keep colons; keys are trimmed but
                // values are not, pieces without a colon are logged and skipped, and a later
                // duplicate key replaces an earlier one. E.g. "a: 1,b:x:y" gives a -> " 1" and b
                // -> "x:y".
                int pos = settings[setting].indexOf( ":" );
                if ( pos == -1 )
                {
                    Log.w( "Configuration", "Unkown args for configuration." + settings[setting] );
                }
                else
                {
                    this.entries.put( settings[setting].substring( 0, pos ).trim(), settings[setting].substring( pos + 1 ) );
                }
            }
        }
    }

    public final String get(String key)
    {
        return ( ( String )this.entries.get( key ) );
    }
}
