/*
 * Declares lookups of converted maps and of raw or converted values, plus keyed conversion, which
 * may throw ConvertException.
 */
package convert;

public interface ConvertSupport
{
	public convertinfo.ConvertedMap getConvertedMap(String propertyHandle);

	public String convertWithKey(String fileData, String convertSpecs) throws ConvertException;

	public String getRawValue(String fileData);

	public String getConvertedValue(String fileData);
}
