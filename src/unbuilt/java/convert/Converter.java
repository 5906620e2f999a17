/*
 * Conversion operations on parsed input: iterate over results, convert between named files, or
 * write to a stream. Each may throw ConvertException.
 */
package convert;

public interface Converter extends Cloneable
{
    ResultIterator convertValue(convertoptions.IteratorOptions hh) throws ConvertException;

    ResultIterator convertFile(String inputFileName, String outputFileName, convertoptions.IteratorOptions hh) throws ConvertException;

    void convertToStream(String filelocation, String fileType, String sourceValue, String sourceType, String value, convertoptions.SourceOptions inputSource) throws ConvertException;

}
