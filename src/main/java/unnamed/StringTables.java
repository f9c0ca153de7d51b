package unnamed;

public final class StringTables
{
    public static String[] first;
    public static String[] second;

    public StringTables()
    {}

    public static final String getFirst(int index)
    {
        return first[index];
    }

    public static final String getSecond(int index)
    {
        return second[index];
    }
}
