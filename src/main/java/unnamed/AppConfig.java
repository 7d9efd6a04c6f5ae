package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class AppConfig extends GuardedScreen implements CommandListener {
    public static boolean messagingEnabled = false;
    public static Command cmdMessage = new Command(UiStrings.exit, 7, 20);

    public AppConfig() {
        super(null, null, new Contact("Background message"),
                new MessageLog());
    }

    public static void addMessageCommand(Displayable screen) {
        if (screen != null) {
            screen.addCommand(cmdMessage);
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
