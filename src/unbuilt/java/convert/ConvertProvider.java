/*
 * Static entry point that hands out one shared ConvertSupport. It turns a stream, byte array or
 * string into a Converter by delegating to ConverterParser with the given parse options.
 */
package convert;

import convertimpl.ConverterParser;
import convertimpl.ConvertSupportImpl;

import java.io.InputStream;

public final class ConvertProvider
{
	/**
	 * Created once at class load and returned to every caller of getProvider.
	 */
	private static ConvertSupport provider = new ConvertSupportImpl();

	public static ConvertSupport getProvider()
	{
		return provider;
	}

	public static Converter parseStream(InputStream inputStream, convertoptions.ParseOptions extraParam) throws ConvertException
	{
		return ConverterParser.parse(inputStream, extraParam);
	}

	public static Converter parseBytes(byte[] inputBuffer, convertoptions.ParseOptions extraParam) throws ConvertException
	{
		return ConverterParser.parse(inputBuffer, extraParam);
	}

	public static Converter parseString(String inputString, convertoptions.ParseOptions extraParam) throws ConvertException
	{
		return ConverterParser.parse(inputString, extraParam);
	}
}
