/*
 * Stand-in for the app's string decoder, which hides the app's own strings. It decodes nothing:
 * each id is given back as its own text, so a key written and read under the same id still meets.
 */
package unnamed;

public final class StringDecoder
{
	public static String decode(long id)
	{
		return String.valueOf(id);
	}
}
