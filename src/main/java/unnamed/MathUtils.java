/*
 * Static integer helpers: joining bytes, ordering object indices by the y of
 * ResourceLoader.objects, clamping, and random numbers from one shared Random.
 */
package unnamed;

import java.util.Random;

public final class MathUtils
{
    private static Random random = new Random();
    private static final int[] SINE_TABLE = new int[] { 0, 871, 1736, 2588, 3420, 4226, 5000, 5736, 6428, 7071, 7660, 8192, 8660, 9063, 9397, 9659, 9848, 9962, 10000 };

    /**
     * Treats both bytes as unsigned and joins them big-endian into 0..65535, e.g. (byte)0x80 and
     * 0x01 give 0x8001 = 32769.
     */
    public static int combineBytes(byte cByteA, byte cByteB)
    {
        return ((short)(cByteA & 255) << 8) | (short)(cByteB & 255);
    }

    /**
     * Sorts in place by ascending y with a quadratic exchange sort and returns the same array; a
     * swap needs both objects active, so inactive objects never move.
     */
    public static int[] sortByVisibleDepth(int[] indices)
    {
        int count = indices.length;
        for(int i = 0; i < count - 1; ++i)
        {
            if(ResourceLoader.objects[indices[i]].active)
            {
                for(int j = i + 1; j < count; ++j)
                {
                    if(ResourceLoader.objects[indices[j]].active
                            && ResourceLoader.objects[indices[j]].y < ResourceLoader.objects[indices[i]].y)
                    {
                        int temp = indices[j];
                        indices[j] = indices[i];
                        indices[i] = temp;
                    }
                }
            }
        }
        return indices;
    }

    /**
     * Same exchange sort without the active check; equal y values may change order.
     */
    public static int[] sortByDepth(int[] indices)
    {
        int count = indices.length;
        for(int i = 0; i < count - 1; ++i)
        {
            for(int j = i + 1; j < count; ++j)
            {
                if(ResourceLoader.objects[indices[j]].y < ResourceLoader.objects[indices[i]].y)
                {
                    int temp = indices[j];
                    indices[j] = indices[i];
                    indices[i] = temp;
                }
            }
        }
        return indices;
    }

    public static int clamp(int value, int min, int max)
    {
        return value > max ? max : (value < min ? min : value);
    }

    public static short unsignedByte(byte cByte)
    {
        return (short)(cByte & 255);
    }

    /**
     * Returns min..max inclusive and needs max >= min. E.g. 3 and 5: the remainder by 3 lies in
     * -2..2, its absolute value in 0..2, giving 3..5.
     */
    public static int randomInRange(int min, int max)
    {
        return Math.abs(random.nextInt() % (max - min + 1)) + min;
    }

    /**
     * Accepts bounds in either order; equal bounds return min without drawing a number.
     */
    public static int randomInRangeUnordered(int min, int max)
    {
        int range = min;
        if(max != min)
        {
            int temp = min;
            if(max < min)
            {
                min = max;
                max = temp;
            }
            int randNum = random.nextInt();
            if(randNum < 0)
            {
                randNum = -randNum;
            }
            // Math.abs on the remainder keeps the offset non-negative even when negating
            // Integer.MIN_VALUE left randNum negative.
            range = Math.abs(randNum % (max - min + 1)) + min;
        }
        return range;
    }
}
