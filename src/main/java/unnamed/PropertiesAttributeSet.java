package unnamed;

import android.util.AttributeSet;

import java.util.Properties;

/**
 * Adapts a Properties table to AttributeSet. Only the lookups by namespace and name read the
 * table. The lookups by index return null, 0 or false.
 */
public final class PropertiesAttributeSet implements AttributeSet
{
    private Properties properties;

    public PropertiesAttributeSet( Properties prop )
    {
        properties = prop;
    }

    @Override
    public final int getAttributeCount()
    {
        // Counts every stored property, although no lookup by index returns any of them.
        return this.properties.size();
    }

    @Override
    public final String getAttributeName(int index)
    {
        return null;
    }

    @Override
    public final String getAttributeValue(int index)
    {
        return null;
    }

    @Override
    public final String getAttributeValue(String uri, String name)
    {
        // The key is the namespace and the name joined with no separator, so uri "a" with name
        // "bc" reads the same key as uri "ab" with name "c".
        return this.properties.getProperty( uri + name );
    }

    @Override
    public final String getPositionDescription()
    {
        return null;
    }

    @Override
    public final int getAttributeNameResource(int index)
    {
        return 0;
    }

    @Override
    public final int getAttributeListValue(int index, String[] options, int defaultValue)
    {
        return 0;
    }

    @Override
    public final int getAttributeListValue(String uri, String name, String[] options, int defaultValue)
    {
        // The result is the index of the stored value in options, or defaultValue when the
        // attribute is missing or not among them.
        int result = defaultValue;
        if( this.properties.containsKey( uri + name ) )
        {
            int index = java.util.Arrays.asList( options ).indexOf( this.properties.getProperty( uri + name ) );
            if( index >= 0 )
                result = index;
        }

        return result;
    }

    @Override
    public final boolean getAttributeBooleanValue(int index, boolean defaultValue)
    {
        return false;
    }

    @Override
    public final boolean getAttributeBooleanValue(String uri, String name, boolean defaultValue)
    {
        boolean b = defaultValue;
        if( this.properties.containsKey( uri + name ) )
        {
            // Any value other than "true" (in any case) parses as false, so a present key with
            // another value overrides a true default.
            b = Boolean.parseBoolean( this.properties.getProperty( uri + name ) );
        }
        return b;
    }

    @Override
    public final int getAttributeResourceValue(int index, int defaultValue)
    {
        return 0;
    }

    @Override
    public final int getAttributeResourceValue(String uri, String name, int defaultValue)
    {
        return 0;
    }

    @Override
    public final int getAttributeIntValue(int index, int defaultValue)
    {
        return 0;
    }

    @Override
    public final int getAttributeIntValue(String uri, String name, int defaultValue)
    {
        int ret = defaultValue;
        if( this.properties.containsKey( uri + name ) )
        {
            // A present but non-numeric value throws NumberFormatException instead of falling back
            // to the default.
            ret = Integer.parseInt( this.properties.getProperty( uri + name ) );
        }
        return ret;
    }

    @Override
    public final int getAttributeUnsignedIntValue(int index, int defaultValue)
    {
        return 0;
    }

    @Override
    public final int getAttributeUnsignedIntValue(String uri, String name, int defaultValue)
    {
        return 0;
    }

    @Override
    public final float getAttributeFloatValue(int index, float defaultValue)
    {
        return 0.0F;
    }

    @Override
    public final float getAttributeFloatValue(String uri, String name, float defaultValue)
    {
        float res = defaultValue;
        if (this.properties.containsKey( uri + name ) )
        {
            // A present but non-numeric value throws NumberFormatException instead of falling back
            // to the default.
            res = Float.parseFloat( this.properties.getProperty( uri + name ) );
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
    public final int getIdAttributeResourceValue(int defaultValue)
    {
        return 0;
    }

    @Override
    public final int getStyleAttribute()
    {
        return 0;
    }
}
