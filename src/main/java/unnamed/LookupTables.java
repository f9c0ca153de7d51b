package unnamed;

public final class LookupTables
{
    public static final int buttonX[]={0,20,40,60,80,100,40,60,80,100,0,20};
    public static final int buttonY[]={0x000000a8,0x000000a8,0x000000a8,0x000000a8,0x000000a8,0x000000a8,0x000000cc,0x000000cc,0x000000cc,0x000000cc,0x000000cc,0x000000cc};
    public static final int directionMap[]={8,1,0,1,2,3,4,5,6,7};
    public static final int tileIndexes[]={2,1,57,58};

    static
    {
        int[] frames8To15=new int[10];
        frames8To15[0]=8;
        frames8To15[1]=1;
        frames8To15[2]=8;
        frames8To15[3]=9;
        frames8To15[4]=10;
        frames8To15[5]=11;
        frames8To15[6]=12;
        frames8To15[7]=13;
        frames8To15[8]=14;
        frames8To15[9]=15;
        int[] frames16To21={18,1,18,16,17,16,16,17,16,16,17,18,20,21,20,20,21,20,20,21};
        int[] frames22To33={13,1,22,23,24,25,26,26,27,28,29,30,31,32,33};
        int[] frames34To48={19,1,34,34,35,36,36,36,37,38,39,40,41,42,43,44,45,45,46,47,48};
        int[] frames49To56={10,1,49,50,51,52,53,53,54,55,56,49};
        int[] frames59To91={33,1,59,60,61,62,63,64,65,66,67,68,69,70,71,72,73,74,75,76,77,78,79,80,81,
                82,83,84,85,86,87,88,89,90,91};
        int[] frames92To99={8,1,92,93,94,95,96,97,98,99};
        int[] frames100To109={12,1,100,101,102,103,103,104,105,106,107,107,108,109};
        int[] frames111To114={4,1,111,112,113,114};
    }

    public static final int fallFrameCounts[]=new int[]{10, 1, 115, 115, 116, 117, 118, 118, 118, 117, 116, 115};
    public static final int walkFrameCounts[]=new int[]{8, 1, 119, 120, 121, 122, 123, 124, 125, 126};
    public static final int exitFrameCounts[]=new int[]{8, 1, 127, 128, 129, 130, 131, 132, 133, 134};

    public LookupTables()
    {
        
    }
}
