/*
 * Holds two mutable global switches, off by default, and an empty-string helper.
 */
package unnamed;

public final class Flags
{
	public static boolean captureEnabled = false;
	public static boolean recordEnabled = false;

	public static String emptyText()
	{
		return "";
	}
}
