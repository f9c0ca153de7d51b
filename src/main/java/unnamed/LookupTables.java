/*
 * Constant int tables used by the game code. buttonX and buttonY are parallel arrays of 12 entries
 * each. In each of the three frame tables, the first entry equals the number of entries after the
 * first two.
 */
package unnamed;

public final class LookupTables
{
    public static final int buttonX[]={0,20,40,60,80,100,40,60,80,100,0,20};
    public static final int buttonY[]={0x000000a8,0x000000a8,0x000000a8,0x000000a8,0x000000a8,0x000000a8,0x000000cc,0x000000cc,0x000000cc,0x000000cc,0x000000cc,0x000000cc};
    public static final int directionMap[]={8,1,0,1,2,3,4,5,6,7};
    public static final int tileIndexes[]={2,1,57,58};

    public static final int fallFrameCounts[]=new int[]{10, 1, 115, 115, 116, 117, 118, 118, 118, 117, 116, 115};
    public static final int walkFrameCounts[]=new int[]{8, 1, 119, 120, 121, 122, 123, 124, 125, 126};
    public static final int exitFrameCounts[]=new int[]{8, 1, 127, 128, 129, 130, 131, 132, 133, 134};

    public LookupTables()
    {
        
    }
}
