/*
 * Returns strings by index from two static arrays that must be assigned first. A null array or an
 * out-of-range index throws.
 */
package unnamed;

public final class StringTables
{
    public static String[] texts;
    public static String[] gameTexts;

    public StringTables()
    {}

    public static final String getText(int index)
    {
        return texts[index];
    }

    public static final String getGameText(int index)
    {
        return gameTexts[index];
    }
}
