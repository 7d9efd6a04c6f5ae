package unnamed;

/**
 * Static switches and a helper shared across the program.
 */
public final class Flags
{
	public static boolean enabled = false;
	public static boolean active  = false; 

	/**
	 * Returns a new empty string reference on each call.
	 */
	public static String emptyText()
	{
		return "";
	}
}
