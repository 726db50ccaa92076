/*
 * Stand-in for the decoder of the bundled server config, which hides it. It decodes nothing: the
 * text is given back as it is, so the bundled raw/servers is plain JSON.
 */
package unnamed;

public final class ConfigDecoder
{
	public static String decode(String text)
	{
		return text;
	}
}
