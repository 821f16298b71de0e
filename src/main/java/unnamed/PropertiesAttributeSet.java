/*
 * Serves an AttributeSet from a Properties object. Only the name-based getters for string, list,
 * boolean, int and float values read it; every index-based getter and the rest return null, 0 or
 * false without looking anything up. The count reports the number of properties even though no
 * attribute can be reached by index.
 */
package unnamed;

import android.util.AttributeSet;

import java.util.Properties;

public final class PropertiesAttributeSet implements AttributeSet
{
    /**
     * Entries are looked up under uri + name with no separator, e.g. uri "app:" and name "size"
     * read the key "app:size"; a null uri is concatenated as the text null.
     */
    private Properties p;

    public PropertiesAttributeSet( Properties prop )
    {
        p = prop;
    }

    @Override
    public final int getAttributeCount()
    {
        return this.p.size();
    }

    @Override
    public final String getAttributeName(int paramInt)
    {
        return null;
    }

    @Override
    public final String getAttributeValue(int paramInt)
    {
        return null;
    }

    @Override
    public final String getAttributeValue(String uri, String name)
    {
        // Returns null when the key is missing.
        String value = this.p.getProperty( uri + name );
        return value;
    }

    @Override
    public final String getPositionDescription()
    {
        return null;
    }

    @Override
    public final int getAttributeNameResource(int paramInt)
    {
        return 0;
    }

    @Override
    public final int getAttributeListValue(int paramInt, String[] paramArrayOfString, int paramInt2)
    {
        return 0;
    }

    @Override
    public final int getAttributeListValue(String uri, String name, String[] options, int defaultValue)
    {
        // The result is the index of the stored value in options, or defaultValue when the
        // attribute is missing or not among them.
        int count = defaultValue;
        if( this.p.containsKey( uri + name ) )
        {
            String ret = this.p.getProperty( uri + name );
            // Matching uses String equality, so it is case-sensitive and the first equal option
            // wins; e.g. "b" with options {"a", "b"} gives 1.
            int index = java.util.Arrays.asList( options ).indexOf( ret );
            if( index >= 0 )
                count = index;
        }

        return count;
    }

    @Override
    public final boolean getAttributeBooleanValue(int paramInt, boolean paramBoolean)
    {
        return false;
    }

    @Override
    public final boolean getAttributeBooleanValue(String uri, String name, boolean defaultValue)
    {
        boolean b = defaultValue;
        if( this.p.containsKey( uri + name ) )
        {
            // A present value other than a case-insensitive "true" gives false, not defaultValue;
            // "yes" yields false.
            b = Boolean.parseBoolean( this.p.getProperty( uri + name ) );
        }
        return b;
    }

    @Override
    public final int getAttributeResourceValue(int paramInt1, int paramInt2)
    {
        return 0;
    }

    @Override
    public final int getAttributeResourceValue(String paramString1, String paramString2, int paramInt)
    {
        // Ignores the key and the default and returns 0; the unsigned int getter by name does the
        // same.
        return 0;
    }

    @Override
    public final int getAttributeIntValue(int paramInt1, int paramInt2)
    {
        return 0;
    }

    @Override
    public final int getAttributeIntValue(String uri, String name, int defaultValue)
    {
        int ret = defaultValue;
        if( this.p.containsKey( uri + name ) )
        {
            String s = this.p.getProperty( uri + name );
            // Decimal parsing only: a present but non-numeric value such as "0x10" throws
            // NumberFormatException instead of returning defaultValue.
            ret = Integer.parseInt( s );
        }
        return ret;
    }

    @Override
    public final int getAttributeUnsignedIntValue(int paramInt1, int paramInt2)
    {
        return 0;
    }

    @Override
    public final int getAttributeUnsignedIntValue(String paramString1, String paramString2, int paramInt)
    {
        return 0;
    }

    @Override
    public final float getAttributeFloatValue(int paramInt, float paramFloat)
    {
        return 0.0F;
    }

    @Override
    public final float getAttributeFloatValue(String uri, String name, float defaultValue)
    {
        float res = defaultValue;
        if (this.p.containsKey( uri + name ) )
        {
            String s = this.p.getProperty( uri + name );
            // A present but malformed value throws NumberFormatException rather than falling back
            // to defaultValue.
            res = Float.parseFloat( s );
        }
        return res;
    }

    @Override
    public final String getIdAttribute()
    {
        return null;
    }

    @Override
    public final String getClassAttribute()
    {
        return null;
    }

    @Override
    public final int getIdAttributeResourceValue(int paramInt)
    {
        return 0;
    }

    @Override
    public final int getStyleAttribute()
    {
        return 0;
    }
}
