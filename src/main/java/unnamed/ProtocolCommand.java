/*
 * Base for protocol commands: holds a numeric type, an argument list, an optional payload and a
 * transaction id. A static table, built when the class loads, maps three-letter command names to
 * codes 1 to 37 in both directions. parseCommand turns a received name into its code, and
 * getCommandName does the reverse.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public abstract class ProtocolCommand {

    /**
     * Indexed by type code; slot 0 stays null because no command registers 0, so getCommandName(0)
     * returns null.
     */
    public static String commandNames[] = new String[38];

    public static Hashtable commandCodes = new Hashtable();

    static {
        register("ACK", 1);
        register("ADD", 2);
        register("ADG", 3);
        register("ANS", 4);
        register("BLP", 5);
        register("BPR", 6);
        register("BYE", 7);
        register("CAL", 8);
        register("CHG", 9);
        register("CHL", 10);
        register("FLN", 11);
        register("GTC", 12);
        register("ILN", 13);
        register("TWN", 14);
        register("IRO", 15);
        register("JOI", 16);
        register("LSG", 17);
        register("LST", 18);
        register("MSG", 19);
        register("NAK", 20);
        register("NLN", 21);
        register("OUT", 22);
        register("PRP", 23);
        register("QRY", 24);
        register("REA", 25);
        register("REG", 26);
        register("REM", 27);
        register("RMG", 28);
        register("RNG", 29);
        register("SYN", 30);
        register("USR", 31);
        register("VER", 32);
        register("XFR", 33);
        register("CVR", 34);
        register("SDC", 35);
        register("PNG", 36);
        register("QNG", 37);
    }

    public int type = 0;

    public Vector args;

    public String payload;

    public Integer transactionId = new Integer(-1);    

    private static void register(String command, int type) {
        commandCodes.put(command, new Integer(type));
        commandNames[type] = command;
    }

    public ProtocolCommand() {
        args = new Vector();
    }

    /**
     * Code 19 is MSG in the table above.
     */
    public final boolean isMessage() {
        if (type == 19) {
            return true;
        }
        return false;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * Surrounding whitespace is ignored. Any name that parses as an integer, e.g. "200", maps to
     * the single code 50. Anything else throws ProtocolException.
     */
    public static int parseCommand(String input) throws ProtocolException {
        String commandName = input.trim();

        if (commandCodes.containsKey(commandName)) {
            return ((Integer) commandCodes.get(commandName)).intValue();
        }

        // Check if the command was an integer.
        try {
            Integer.parseInt(commandName);
            return 50;
        } catch (NumberFormatException nfe) {
        }

        throw new ProtocolException(commandName + " not a valid command.");
    }

    public static String getCommandName(int command) {
        // Codes of 38 or more give "NOT_A_COMMAND" instead of indexing past the array.
        if (command < commandNames.length) {
            return commandNames[command];
        }  else {
            return "NOT_A_COMMAND";
        }
    }
    
}
