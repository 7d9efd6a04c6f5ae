/*
 * Holds app-wide messaging settings and one shared exit command, and builds a screen that passes
 * null for its first two arguments along with a background-message contact and a new message log.
 * isSupported and isEnabled always return false.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class AppConfig extends GuardedScreen implements CommandListener {
    public static boolean messagingEnabled = false;
    public static Command exitCommand = new Command(UiStrings.exit, Command.EXIT, 20);

    public AppConfig() {
        super(null, null, new Contact("Background message"),
                new MessageLog());
    }

    /**
     * Adds the shared exit command to the screen; a null screen is skipped.
     */
    public static void addExitCommand(Displayable screen) {
        if (screen != null) {
            screen.addCommand(exitCommand);
        }
    }

    /**
     * 后台消息发送配置
     * @return
     */
    public static boolean isSupported() {
        return false;
    }

    public static boolean isEnabled() {
        return false;
    }
}
