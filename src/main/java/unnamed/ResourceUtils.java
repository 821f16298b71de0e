/*
 * Turns resource names from configuration text into Android resources. Names become ids by reading
 * public static fields of the generated R.drawable and R.raw classes, drawables are decoded
 * through the current activity's Resources and kept in a static cache, and comma lists and
 * x,y,width,height strings are parsed. Lookup failures surface as IOException carrying the name.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import com.androidbox.game.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;

public final class ResourceUtils
{
    public static final String LOG_TAG = "ResourceUtils";

    /**
     * Maps the exact string given to loadBitmap to its decoded bitmap; entries are never removed,
     * so each bitmap stays referenced as long as the class is loaded.
     */
    private static final HashMap bitmapCache = new HashMap();

    /**
     * Joins with the platform separator, e.g. "bg.png" becomes "abresource/bg.png" on Android.
     */
    public static final String getResourcePath( String a )
    {
        return "abresource" + File.separator + a;
    }

    /**
     * Any reflection failure, such as an unknown name, becomes an IOException naming the drawable.
     */
    private static int getDrawableId(String drawable)
            throws IOException
    {
        try
        {
            return lookupResourceId( R.drawable.class, drawable );
        }
        catch (Exception e)
        {
            throw new IOException("Fail to get resource id:" + drawable);
        }
    }

    public static int getRawId( String resName )
        throws IOException
    {
        try
        {
            return lookupResourceId(R.raw.class, resName);
        }
        catch (Exception e)
        {
            throw new IOException("Fail to get raw id:" + resName);
        }
    }

    /**
     * The string holds x, y, width and height, not right and bottom: "10, 20, 30, 40" yields
     * Rect(10, 20, 40, 60). Null logs a warning and returns null; a count other than four throws
     * IllegalArgumentException, and a non-number throws NumberFormatException.
     */
    public static Rect parseRect( String rectString )
    {
        Rect rect = null;
        if (rectString == null)
        {
            Log.w("ResourceUtils", "Rect string couldn't be null.");
        }
        else
        {
            String[] items = rectString.split(",");
            if (items.length != 4) {
                throw new IllegalArgumentException("Invalid rect string:" + rectString);
            }
            int x = Integer.parseInt(items[0].trim());
            int y = Integer.parseInt(items[1].trim());
            int width = Integer.parseInt(items[2].trim());
            int height = Integer.parseInt(items[3].trim());

            rect = new Rect(x, y, x + width, y + height);
        }

        return rect;
    }

    /**
     * Null logs an error and returns null, and blank input returns null without touching the
     * cache. The cache key is the string as given while the id lookup uses it trimmed; any failure
     * is rethrown as IOException and nothing is cached.
     */
    public static Bitmap loadBitmap( String bitmapString )
        throws IOException
    {
        Bitmap bmp = null;
        if (bitmapString == null)
        {
            Log.e("ResourceUtils", "Bitmap string couldn't be null.");
        }
        else if ( bitmapString.trim().length() == 0 )
        {
            return null;
        }
        else if( bitmapCache.containsKey( bitmapString ) )
        {
            bmp = ( Bitmap )bitmapCache.get( bitmapString );
        }
        else
        {
            // Needs ActivityHolder to hold an activity before the first uncached load.
            Resources res = ActivityHolder.getActivity().getResources();
            try
            {
                int id = getDrawableId( bitmapString.trim() );
                bmp = BitmapFactory.decodeResource(res, id);
                bitmapCache.put( bitmapString, bmp );
            }
            catch (Exception e)
            {
                throw new IOException("Fail to load bitmap " + bitmapString + ":" + e.toString());
            }
        }

        return bmp;
    }

    public static Bitmap[] loadBitmaps( String bitmapStrings )
        throws IOException
    {
        Bitmap[] bitmaps = null;
        if ( bitmapStrings == null )
        {
            Log.e("ResourceUtils", "Bitmap string couldn't be null.");
        }
        else
        {
            String[] items = bitmapStrings.split(",");
            // split drops trailing empty strings, so input made only of commas such as ",," gives
            // no items and null is returned; an empty string gives one blank item and so a
            // one-element array holding null.
            if (items.length > 0)
            {
                bitmaps = new Bitmap[items.length];
                for (int i = 0; i < items.length; ++i)
                {
                    bitmaps[i] = loadBitmap(items[i].trim());
                }
            }

        }

        return bitmaps;
    }

    /**
     * Keeps the trailing separator: "a/b/c.png" gives "a/b/", and a name without a separator gives
     * "".
     */
    public static final String getParentPath(String file)
    {
        String path = "";
        int pos = file.lastIndexOf(File.separator);
        if (pos == -1)
        {
            path = "";
        }
        else
        {
            path = file.substring(0, pos + 1);
        }

        return path;
    }

    /**
     * Returns the part after the last separator, e.g. "a/b/c.png" gives "c.png", or the whole
     * input when there is no separator.
     */
    public static final String getFileName(String file)
    {
        String fileName = null;
        int pos = file.lastIndexOf(File.separator);
        if (pos == -1)
        {
            fileName = file;
        }
        else
        {
            fileName = file.substring(pos + 1);
        }

        return fileName;
    }

    private static int lookupResourceId(Class clazz, String resName)
            throws IllegalAccessException, NoSuchFieldException
    {
        // getField finds only public fields, getInt(null) reads a static value, and an unknown
        // name throws NoSuchFieldException.
        Field field = clazz.getField(resName);
        return field.getInt(null);
    }
}
