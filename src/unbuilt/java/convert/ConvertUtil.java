/*
 * Converts a DateTimeValue to and from its string form through DateTimeCodec.
 */
package convert;

public class ConvertUtil
{
    public static String toConvertString(DateTimeValue value)
    {
        return convertimpl.DateTimeCodec.format(value);
    }

    public static DateTimeValue fromConvertString(String val) throws ConvertException
    {
        // Null or empty input fails with code 5 before the codec is reached.
        if (val == null || val.length() == 0) {
            throw new ConvertException("Empty convert-string", 5);
        }
        return convertimpl.DateTimeCodec.parse(val);
    }
}
