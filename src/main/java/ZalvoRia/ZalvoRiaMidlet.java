/*
 * Runs the chat client's start-up, menus and settings screens, and keeps every setting in public
 * static fields that other classes read directly. The first startApp call shows a splash gauge,
 * checks a stored version marker that may wipe the settings store, creates the commands, lists,
 * forms and players, and loads the stored settings before the forms are built so their controls
 * start with those values. commandAction routes each command by comparing object identities of the
 * screen and command. A save copies a form's controls into the statics through a save*Form method,
 * and saveSettings writes them as one separator-joined record and reads that record back. A
 * two-minute timer task may restart the connection on a background thread, with each tick
 * serialized on lock.
 */
package ZalvoRia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.TextThemeList;
import unnamed.ContactListScreen;
import unnamed.ChatHistory;
import unnamed.TextUtil;
import unnamed.Smileys;
import unnamed.ListScreen;
import unnamed.SystemUtils;
import unnamed.MsnConnection;
import unnamed.AlertScreen;
import unnamed.RingPlayer;
import unnamed.FeedbackPlayer;
import unnamed.Connection;
import unnamed.AppConfig;
import unnamed.RmsFileStore;
import unnamed.MsnManager;
import unnamed.UiStrings;
import unnamed.Flags;

public class ZalvoRiaMidlet extends javax.microedition.midlet.MIDlet
                                   implements javax.microedition.lcdui.CommandListener,
                                              javax.microedition.lcdui.ItemStateListener {

    /**
     * Copied once from AppConfig.messagingEnabled when the class loads. Its only use here is
     * deciding whether buildSettingsForm appends the pop-up choice.
     */
    public static boolean featureEnabled = AppConfig.messagingEnabled;
    /**
     * Set on the first startApp call. connectInBackground's worker thread uses it to build a
     * ContactListScreen when none exists yet.
     */
    public static ZalvoRiaMidlet instance;
    /**
     * Null until startApp creates it. connectInBackground and the error branch of saveSettings
     * both rely on it.
     */
    public static AlertScreen alertManager;

    // saved settings
    public static String userName;
    public static String password;
    /**
     * Defaults come from MsnManager through resetServerDefaults, and showServerForm turns null or
     * empty values into "" before filling its fields.
     */
    public static String primaryHost;
    public static String primaryPort;
    public static String secondaryHost;

    /**
     * Restores every static setting to its default value. It runs from the static initializer, at
     * the start of each loadSettings call and when a stored record cannot be parsed, so reading
     * settings back begins from a known state.
     */
    public static void resetAll() {
        clearCredentials();
        resetServerDefaults();
        resetFlags();
        enablePopUp();
    }

    /**
     * Leaves both credentials empty, so isCredentialsMissing returns true until the account form
     * is saved.
     */
    public static void clearCredentials() {
        userName = "";
        password = "";
    }

    /**
     * Index 0 for proxyType and socksType selects the first entry, UiStrings.no, of the
     * three-entry choice groups built in buildServerForm.
     */
    public static void resetServerDefaults() {
        primaryHost = MsnManager.DEFAULT_SERVER;
        primaryPort = MsnManager.DEFAULT_PORT;
        secondaryHost = MsnManager.DEFAULT_LOGIN_URL;

        proxyType = 0;
        proxyAddress = "";
        socksType = 0;
        socksHost = "";
        socksPort = "";
    }

    /**
     * Sets the on/off preferences and the default text of the custom suffix. popUpEnabled is also
     * set here, so the later enablePopUp call in resetAll assigns the same value a second time.
     */
    public static void resetFlags() {
        soundEnabled = true;
        vibrateEnabled = true;
        popUpEnabled = true;
        autoReconnectEnabled = true;
        fullDuplexEnabled = true;
        customSuffixEnabled = false;
        keepAlive = false;
        customSuffix = UiStrings.connectedViaMobile;

        // full duplex networking is disabled on VSCL profiles
        String platform = System.getProperty("microedition.profiles");
        // The profiles property can be null on some devices, so it is checked for null before the
        // substring test. Any profile string containing "VSCL" at any position turns full duplex
        // off by default.
        if (platform != null && platform.indexOf("VSCL") >= 0) {
            fullDuplexEnabled = false;
        }
    }

    public static void enablePopUp() {
        popUpEnabled = true;
    }

    /*
        Controls
    */
    public javax.microedition.lcdui.List mainMenu;
    public javax.microedition.lcdui.List settingsMenu;
    public javax.microedition.lcdui.Form serverForm;
    public javax.microedition.lcdui.Form accountForm;
    public javax.microedition.lcdui.Form settingsForm;
    public javax.microedition.lcdui.Form dialogForm;

    /*
        Server form
    */
    public javax.microedition.lcdui.TextField primaryHostField;
    public javax.microedition.lcdui.TextField primaryPortField;
    public javax.microedition.lcdui.TextField secondaryHostField;
    public javax.microedition.lcdui.ChoiceGroup socksTypeChoice;
    public javax.microedition.lcdui.TextField socksHostField;
    public javax.microedition.lcdui.TextField socksPortField;

    /*
        Account and settings forms
    */
    public javax.microedition.lcdui.TextField userNameField;
    public javax.microedition.lcdui.TextField passwordField;
    public javax.microedition.lcdui.ChoiceGroup soundChoice;
    public javax.microedition.lcdui.ChoiceGroup vibrateChoice;
    /**
     * Mirrored into ringPlayer.enabled in startApp, saveSettingsForm and commandAction. Changing
     * only this field leaves the player's own flag stale until the next of those runs.
     */
    public static boolean soundEnabled;
    public static boolean vibrateEnabled;
    public static RingPlayer ringPlayer;
    public static FeedbackPlayer feedbackPlayer;
    public AppConfig appConfig;

    // about screen
    public javax.microedition.lcdui.Form infoForm;

    public static boolean popUpEnabled;
    public javax.microedition.lcdui.ChoiceGroup popUpChoice;
    public static boolean autoReconnectEnabled;
    public javax.microedition.lcdui.ChoiceGroup autoReconnectChoice;
    public static boolean fullDuplexEnabled;
    public javax.microedition.lcdui.ChoiceGroup fullDuplexChoice;
    /**
     * The last check in onKeepAliveTick. startApp clears it, so the timer never reconnects until
     * setKeepAlive(true) is called.
     */
    public static boolean keepAlive;

    /**
     * A single timer created with the instance, so every keep-alive task runs on its thread.
     * destroyApp cancels it, and scheduling on a cancelled java.util.Timer throws
     * IllegalStateException.
     */
    public java.util.Timer keepAliveTimer = new java.util.Timer();
    /**
     * Holds the currently scheduled task so scheduleKeepAlive can cancel it before scheduling a
     * new one.
     */
    public java.util.TimerTask keepAliveTask;
    public static ChatHistory historyView;
    public static ListScreen galleryList;
    /**
     * Holds the trial count and license key that startApp and showInfoAlert consult.
     */
    public static Connection updater;

    /*
        Proxy gateway section
    */
    public static int proxyType;
    public static String proxyAddress;
    public javax.microedition.lcdui.TextField proxyAddressField;
    public javax.microedition.lcdui.ChoiceGroup proxyTypeChoice;

    /**
     * Uses the same 0/1/2 indexing as proxyType, applied to socksTypeChoice. getSocketUrl maps it,
     * and for 0 it returns null.
     */
    public static int socksType;
    public static String socksHost;
    public static String socksPort;

    // screen to return to after a form or dialog
    public javax.microedition.lcdui.Displayable previousScreen;

    public ContactListScreen contactListScreen;
    /**
     * Flipped by toggleAlertMe. playAlertIfOn plays its pattern only while this is true.
     */
    public boolean alertMe;
    public static boolean customSuffixEnabled;
    public static String customSuffix;
    /**
     * Static, unlike the other form controls, and created in buildSettingsForm like them. Reading
     * it before that method runs gives null.
     */
    public static javax.microedition.lcdui.ChoiceGroup customSuffixChoice;
    public static javax.microedition.lcdui.TextField customSuffixField;

    /**
     * When true, getHttpUrl and getSocketUrl both return the fixed gateway addresses whatever the
     * proxy settings are. Confirming the temporary-proxies dialog is the only place here that sets
     * it; startApp, the dialog's cancel branch and disableGateway clear it.
     */
    public static boolean useGateway;

    // locks
    public Object lock = new Object();

    // state
    public boolean started;

    public ZalvoRiaMidlet() {
        super();
        started = false;
    }

    public javax.microedition.lcdui.Image connectIcon;
    public javax.microedition.lcdui.Image accountIcon;
    public javax.microedition.lcdui.Image settingsIcon;
    public javax.microedition.lcdui.Image aboutIcon;
    public javax.microedition.lcdui.Image envelopeIcon;
    public javax.microedition.lcdui.Image logoImage;
    public javax.microedition.lcdui.Image historyIcon;

    /**
     * Identifies the settings format. verifyVersionStore compares the stored marker with version,
     * and any change to version deletes the user's stored settings on the next start.
     */
    public static String buildNumber = "136";
    public static String version = "2.1";
    public static String copyrightYear = "2006";

    public static String edition = "Standard";
    /**
     * Built once when the class loads, from the UiStrings values and the three fields above.
     */
    public static String aboutText = UiStrings.appName +
                                     copyrightYear +
                                     " - J2ME "+edition+" Edition v" +
                                     version +
                                     "\n" +
                                     " Build# " + buildNumber + "\n" +
                                     " http://www.chatservice.example\n";

    /**
     * Evaluated once when the class loads. A device property that is absent is concatenated as the
     * text "null".
     */
    public static String phoneInfo = "\n[Phone information]\n" +
                                     " Profile: " + System.getProperty("microedition.profiles") + "\n" +
                                     " Platform: " + SystemUtils.platform + "\n" +
                                     " Encoding: " + System.getProperty("microedition.encoding") + "\n" +
                                     Flags.emptyText();

    public static String fullAboutText = aboutText + phoneInfo;

    /**
     * Names the record store that holds the settings as a single record with id 1, read by
     * loadSettings and written by saveSettings.
     */
    public static String settingsStoreName = "settings_store";

    /**
     * loadImage appends the file name and ".png" to this path, so "logo" becomes
     * "/ZalvoRia/gfx/logo.png".
     */
    public static String gfxPath = "/ZalvoRia/gfx/";
    public static String soundPath = "/ZalvoRia/sound/";

    static {
        // Runs after the static field initializers above it, so the settings hold their defaults
        // before any instance exists or any record is read.
        resetAll();
    }

    /**
     * Returns null when any exception occurs, for example a missing resource, after printing the
     * trace. Callers must therefore accept a null image; startApp checks the logo before it adds
     * it to the splash screen.
     */
    public static javax.microedition.lcdui.Image loadImage(String fileName) {
        try {
            return javax.microedition.lcdui.Image.createImage(gfxPath + fileName + ".png");
        }
        catch (Exception asd) {
            asd.printStackTrace();
        }
        return null;
    }

    /**
     * Called by the system to start the MIDlet.
     * @throws MIDletStateChangeException if the MIDlet cannot start now.
     */
    public final void startApp() throws MIDletStateChangeException {

        // Everything up to the final menu choice runs only once per process; later calls take the
        // resume branch below.
        if (!started) {
            instance = this;
            started = true;
            keepAlive = false;
            // The logo is loaded before the splash form is built, so the splash can show it.
            logoImage = loadImage("logo");

            /*
             * Display splash screen to make the user aware of application loading
             */
            javax.microedition.lcdui.Form splash = new javax.microedition.lcdui.Form(UiStrings.pleaseWait);
            javax.microedition.lcdui.Gauge progressGauge = new javax.microedition.lcdui.Gauge(UiStrings.loading, false, 100, 0);
            if (logoImage != null) {
                splash.append(new javax.microedition.lcdui.ImageItem("", logoImage, javax.microedition.lcdui.ImageItem.LAYOUT_LEFT | javax.microedition.lcdui.ImageItem.LAYOUT_NEWLINE_AFTER, ""));
            }
            splash.append(aboutText+"\n\n");
            splash.append(progressGauge);
            // The splash is made current before the slow set-up, so the progress updates stay
            // visible. The version check that follows must run before loadSettings, because it may
            // delete the settings store.
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(splash);

            /*
             * verify the stored settings version
             */
            verifyVersionStore();
            // The gauge's maximum is 100, and the steps 15, 30, 40, 60, 80, 90 and 100 only mark
            // how far start-up has gone.
            progressGauge.setValue(15);

            /*
             * build user resources
             */
            appConfig = new AppConfig();
            // Created before any command exists, because connectInBackground and the save-error
            // path use it.
            alertManager = new AlertScreen();
            // In MIDP a lower priority number ranks a command higher, so saveCommand at 1 is
            // preferred over back at 9. Where each command appears is decided by the device. These
            // commands must exist before buildForms, which adds them to the forms.
            backCommand = new javax.microedition.lcdui.Command(UiStrings.back, javax.microedition.lcdui.Command.BACK, 9);
            discardCommand = new javax.microedition.lcdui.Command(UiStrings.cancel, javax.microedition.lcdui.Command.OK, 8);
            selectCommand = new javax.microedition.lcdui.Command(UiStrings.open, javax.microedition.lcdui.Command.OK, 4);
            resetCommand = new javax.microedition.lcdui.Command(UiStrings.loadDefault, javax.microedition.lcdui.Command.OK, 3);
            saveCommand = new javax.microedition.lcdui.Command(UiStrings.save, javax.microedition.lcdui.Command.BACK, 1);
            registerCommand = new javax.microedition.lcdui.Command(UiStrings.register, javax.microedition.lcdui.Command.OK, 4);
            // An IMPLICIT list sends List.SELECT_COMMAND when an entry is chosen, and
            // commandAction handles that command together with selectCommand.
            mainMenu = new javax.microedition.lcdui.List(UiStrings.appName, javax.microedition.lcdui.List.IMPLICIT);

            /*
             * build info Form and its commands
             */
            buildDialogForm();
            // The about form gets its content each time showAbout runs; only its back command is
            // fixed here.
            infoForm = new javax.microedition.lcdui.Form("");
            infoForm.addCommand(backCommand);
            infoForm.setCommandListener(this);
            progressGauge.setValue(30);

            /*
             * load user UI icons
             */
            connectIcon = loadImage("connect");
            // Any of these icons may be null if its resource fails to load; the images are passed
            // to List.append as they are.
            accountIcon = loadImage("account");
            settingsIcon = loadImage("settings");
            aboutIcon = loadImage("about");
            envelopeIcon = loadImage("envelope");
            historyIcon = loadImage("history");
            progressGauge.setValue(40);

            /*
             * initialize shared components
             */
            new Smileys();
            // The instances created in these lines are not kept by this class.
            new TextThemeList(this);
            historyView = new ChatHistory(this);
            galleryList = new ListScreen();
            // commandAction matches these labels by exact string comparison, so the appended text
            // and the strings compared there must stay identical.
            mainMenu.append(UiStrings.signIn, connectIcon);
            mainMenu.append(UiStrings.chatHistory, historyIcon);
            mainMenu.append(UiStrings.editAccount, accountIcon);
            mainMenu.append(UiStrings.settings, settingsIcon);
            mainMenu.append(UiStrings.about, aboutIcon);
            // The exit command comes from AppConfig, and commandAction checks it before any
            // screen-specific handling.
            AppConfig.addExitCommand(mainMenu);
            mainMenu.addCommand(selectCommand);
            mainMenu.addCommand(registerCommand);
            mainMenu.setCommandListener(this);
            progressGauge.setValue(60);

            /*
             *  build connection screen and Forms
             */
            contactListScreen = new ContactListScreen(this);
            // Loads stored values before the players and forms are created, so the players'
            // enabled flags and the forms' initial control values come from storage and not from
            // the defaults.
            loadSettings();
            // The player's enabled flag is copied from soundEnabled right after it is created.
            ringPlayer = new RingPlayer();
            // initialize buzz
            ringPlayer.enabled = soundEnabled;
            // The player's enabled flag is copied from vibrateEnabled, just as the ring player's
            // flag is copied from soundEnabled.
            feedbackPlayer = new FeedbackPlayer(this);
            feedbackPlayer.enabled = vibrateEnabled;
            progressGauge.setValue(80);
            // Needs the commands, envelopeIcon and the loaded settings that the earlier steps
            // prepared.
            buildForms();
            // The Connection object keeps the trial and license state that the license check below
            // reads.
            updater = new Connection(this);
            alertMe = false;
            // The boolean that vibrateOnce returns is ignored at this point; buildSettingsForm
            // uses that result to decide whether to show the vibrate choice.
            FeedbackPlayer.vibrateOnce(this);

            // connect through the configured proxies, not the gateway
            useGateway = false;
            // The last two gauge steps are set one right after the other, with no work in between.
            progressGauge.setValue(90);
            progressGauge.setValue(100);

            /*
             * check license
             */
            boolean licensed = Connection.isRegistered();
            // An unlicensed copy runs updateTrialStatus only while the trial count is 10 or less.
            // A licensed copy skips the whole block.
            if (!licensed) {
                // The license request is issued only while updater.trialCount is 10 or less.
                if (updater.trialCount <= 10) {
                    updater.updateTrialStatus();
                }
            }

            /*
             * display main menu
             */

            if (isCredentialsMissing()) {
                // showAccountForm records the splash as the previous screen, because the splash is
                // still current when it runs; the next line replaces that screen.
                showAccountForm();
                // the account form returns to the main menu, not to the splash screen
                previousScreen = mainMenu;
            } else {
                // With stored credentials present, start-up ends on the main menu.
                showMainMenu();
            }
        } else {
            // On resume, the contact list is shown again only when AppConfig.isEnabled() is false
            // and a connection is active. Any exception is printed and the current screen stays as
            // it was.
            if (!AppConfig.isEnabled()) {
                try {
                    if (contactListScreen != null && contactListScreen.isConnected()) {
                        contactListScreen.showList();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Displays the main menu.
     */
    public final void showMainMenu() {
        // Other code calls this method to return to the main menu, and the settings menu uses it
        // for every command other than select.
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(mainMenu);
    }

    /**
     * The dialog is recognised later only by its title, so commandAction's check against
     * UiStrings.exit depends on this title.
     */
    public final void showExitConfirm() {
        String text = UiStrings.exitApplication + " ?";
        showDialog(UiStrings.exit, text, this);
    }

    /**
     * With a missing user name or password, the account form is shown and nothing connects.
     * Otherwise the gateway flag is cleared and settings are reloaded before the connect thread
     * starts, and the keep-alive timer is rescheduled.
     */
    public final void startConnection() {
        if (isCredentialsMissing()) {
            showAccountForm();
        } else {
            disableGateway();
            connectInBackground();
            scheduleKeepAlive();
        }
    }

    /**
     * Exits the application.
     */
    public final void exitApp() {
        // notifyDestroyed is skipped if destroyApp throws, so the MIDlet then keeps running.
        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (javax.microedition.midlet.MIDletStateChangeException e) {
            // ignored
        }
    }

    /**
     * Returns the same string that verifyVersionStore writes as the stored version marker.
     */
    public static String getVersion() {
        return version;
    }

    /**
     * backCommand, selectCommand, saveCommand, discardCommand, resetCommand and registerCommand
     * are created in startApp. confirmCommand and cancelCommand are created in buildDialogForm.
     * commandAction compares incoming commands against these references.
     */
    public javax.microedition.lcdui.Command backCommand;
    public javax.microedition.lcdui.Command confirmCommand;
    public javax.microedition.lcdui.Command cancelCommand;
    public javax.microedition.lcdui.Command selectCommand;
    public javax.microedition.lcdui.Command menuBackCommand;
    public javax.microedition.lcdui.Command saveCommand;
    public javax.microedition.lcdui.Command discardCommand;
    public javax.microedition.lcdui.Command resetCommand;
    public javax.microedition.lcdui.Command registerCommand;
    /**
     * Responds to commands.
     *
     * @param command
     *            the command invoked.
     * @param displayable
     *            the displayed object.
     */
    public final void commandAction(javax.microedition.lcdui.Command command, javax.microedition.lcdui.Displayable displayable) {
        /*
         * Disable all user actions when blocked
         */
        if (AppConfig.isEnabled()) {
            // While AppConfig.isEnabled() returns true, every command, including exit, is ignored.
            return;
        }

        /*
         * Exit options
         */
        if (command == AppConfig.exitCommand) {
            // Checked first, so the exit confirmation works from any screen that carries the exit
            // command.
            showExitConfirm();
            return;
        }

        if (displayable == mainMenu) {
            // Choosing an entry directly sends the implicit select command, while the Open command
            // arrives as selectCommand. Both paths read the currently selected entry.
            if (command == javax.microedition.lcdui.List.SELECT_COMMAND || command == selectCommand) {
                SystemUtils.collectGarbage();
                // The entry is found by its label, not by its index, so reordering the appends in
                // startApp does not change which action runs.
                String selectedItem = mainMenu.getString(mainMenu.getSelectedIndex());
                if (selectedItem.compareTo(UiStrings.signIn) == 0) {
                    startConnection();
                    return;
                }
                if (selectedItem.compareTo(UiStrings.chatHistory) == 0) {
                    historyView.showFrom(mainMenu);
                    return;
                }
                // Choosing the gallery label returns without doing anything.
                if (selectedItem.compareTo(UiStrings.gallery) == 0) {
                    return;
                }
                if (selectedItem.compareTo(UiStrings.editAccount) == 0) {
                    showAccountForm();
                    return;
                }
                if (selectedItem.compareTo(UiStrings.settings) == 0) {
                    showSettingsMenu();
                    return;
                }
                if (selectedItem.compareTo(UiStrings.about) == 0) {
                    showAbout();
                    return;
                }
            } else if (command == registerCommand) {
                // Unlicensed copies get a trial status update, and licensed copies get an alert
                // that shows the key.
                showInfoAlert();
                return;
            }
            // Any other main-menu command is ignored.
            return;
        }

        // Only the back command is handled on the about screen; other commands fall through the
        // remaining checks without matching.
        if (displayable == infoForm) {
            if (command == backCommand) {
                showMainMenu();
                return;
            }
        }
        // On the settings menu, select opens one of the two forms, and every other command, such
        // as back, returns to the main menu.
        if (displayable == settingsMenu) {
            if (command == selectCommand || command == javax.microedition.lcdui.List.SELECT_COMMAND) {
                String selectedItem = settingsMenu.getString(settingsMenu.getSelectedIndex());
                if (selectedItem.compareTo(UiStrings.serverSettings) == 0) {
                    showServerForm();
                    return;
                }
                if (selectedItem.compareTo(UiStrings.generalSettings) == 0) {
                    showSettingsForm();
                    return;
                }
            } else {
                showMainMenu();
                return;
            }
            return;
        }

        if (command == menuBackCommand) {
            showMainMenu();
            return;
        }

        // Discard skips copying and saving, and the statics keep the values that showAccountForm
        // loaded. A failed save returns early, so restorePreviousScreen is not called and the
        // error alert decides the next screen.
        if (displayable == accountForm) {
            if (command == saveCommand) {
                if (!saveAccountForm()) {
                    return;
                }
                if (!saveSettings(true, previousScreen)) {
                    return; // the error alert returns to previousScreen
                }
            }
            restorePreviousScreen();
            return;
        }

        if (displayable == serverForm) {
            // Only refills the controls with defaults; nothing is stored until the user saves.
            if (command == resetCommand) {
                resetServerForm();
                return;
            }
            if (command == saveCommand) {
                // saveServerForm also clears the proxy and socks host statics when their type is 0
                // or 1, before the values are written.
                if (!saveServerForm()) {
                    return; // failed to save the Form
                }
                if (!saveSettings(true, previousScreen)) {
                    return; // the error alert returns to previousScreen
                }
            }
            restorePreviousScreen();
            return;
        }

        // The settings menu is passed as the error return screen, and the players are updated from
        // the statics whether or not the write succeeded.
        if (displayable == settingsForm) {
            if (command == saveCommand) {
                if (!saveSettingsForm()) {
                    return; // failed to save the Form
                }
                // The error dialog for a failed general-settings save returns to settingsMenu, not to
                // the remembered screen.
                boolean saved = saveSettings(true, settingsMenu);
                // update buzz settings
                ringPlayer.enabled = soundEnabled;
                // Runs before the save result is checked, so the vibration flag follows the form's
                // choice even when the record could not be written.
                feedbackPlayer.enabled = vibrateEnabled;
                if (!saved) {
                    return; // the error alert returns to settingsMenu
                }
            }
            restorePreviousScreen();
            return;
        }

        // The same dialog form serves both prompts, so the branch is chosen by comparing the title
        // with UiStrings.exit and UiStrings.temporaryProxies; those two strings must differ. A
        // dialog with any other title is ignored here.
        if (displayable == dialogForm) {
            if (dialogForm.getTitle().equals(UiStrings.exit)) {
                if (command == confirmCommand) {
                    exitApp();
                } else {
                    restorePreviousScreen();
                }
                return;
            } else if (dialogForm.getTitle().equals(UiStrings.temporaryProxies)) {
                if (command == confirmCommand) {
                    // Setting useGateway before connecting makes getHttpUrl and getSocketUrl
                    // return the gateway addresses for this attempt.
                    useGateway = true;
                    connectInBackground();
                } else {
                    useGateway = false;
                    showMainMenu();
                }
                return;
            }
        }
    }

    /**
     * Called by the system to pause the MIDlet.
     */
    public final void pauseApp() {
        // do nothing
    }

    /**
     * Called by the system to stop the MIDlet.
     * @param unconditional if <code>true</code> then this method must clean up all resources and release all references.
     * @throws MIDletStateChangeException if MIDlet cannot stop now.
     */
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Resets the contact screen before cancelling the timer, so pending keep-alive ticks stop
        // being scheduled once the timer is cancelled.
        if (contactListScreen != null) {
            contactListScreen.resetState();
        }
        keepAliveTimer.cancel();
    }

    /**
     * Returns the HTTP URL to connect through, depending on the gateway and
     * HTTP proxy options.
     *
     * @return HTTP URL of the proxy to use.
     */
    public static String getHttpUrl() {
        String proxyUrl = "http://";
        if (useGateway) {
            return proxyUrl + "gate.chatservice.example:25";
        }
        return proxyType == 0
             ? proxyUrl + "proxy.chatservice.example:80"
             : (proxyType == 1 ? proxyUrl + "gate.chatservice.example:25" : proxyUrl + proxyAddress);
    }

    /**
     * Displays the settings menu. Persisted settings are loaded first.
     */
    public final void showSettingsMenu() {
        // Reloading resets the statics to the stored values, which drops any unsaved edits, before
        // the forms this menu opens read them.
        loadSettings();
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(settingsMenu);
    }

    /**
     * Displays the server form. Persisted settings are loaded first.
     */
    public final void showServerForm() {
        // Settings are loaded before the current screen is recorded, which is usually the settings
        // menu. Null or empty strings are turned into "" before they fill the fields.
        loadSettings();
        rememberCurrentScreen();
        if (primaryHost == null || primaryHost.length() <= 0) {
            primaryHost = "";
        }
        if (primaryPort == null || primaryPort.length() <= 0) {
            primaryPort = "";
        }
        if (secondaryHost == null || secondaryHost.length() <= 0) {
            secondaryHost = "";
        }
        primaryHostField.setString(primaryHost);
        primaryPortField.setString(primaryPort);
        secondaryHostField.setString(secondaryHost);
        proxyAddressField.setString(proxyAddress);
        // proxyType and socksType must be between 0 and 2, the indices of the three entries
        // appended in buildServerForm; setSelectedIndex throws IndexOutOfBoundsException for any
        // other value.
        proxyTypeChoice.setSelectedIndex(proxyType, true);
        socksTypeChoice.setSelectedIndex(socksType, true);
        socksHostField.setString(socksHost);
        socksPortField.setString(socksPort);
        // Both helpers read the selections back into the statics and blank the host and port
        // fields when the type is 0 or 1.
        updateSocksFields();
        updateProxyFields();
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(serverForm);
    }

    /**
     * Displays the settings form. Persisted settings are loaded first.
     */
    public final void showSettingsForm() {
        loadSettings();
        rememberCurrentScreen();
        // Index 0 is "on" and index 1 is "off", matching the order used in addOnOffChoices.
        soundChoice.setSelectedIndex(soundEnabled ? 0 : 1, true);
        vibrateChoice.setSelectedIndex(vibrateEnabled ? 0 : 1, true);
        autoReconnectChoice.setSelectedIndex(autoReconnectEnabled ? 0 : 1, true);
        fullDuplexChoice.setSelectedIndex(fullDuplexEnabled ? 0 : 1, true);
        popUpChoice.setSelectedIndex(popUpEnabled ? 0 : 1, true);

        customSuffixChoice.setSelectedIndex(customSuffixEnabled ? 0 : 1, true);
        customSuffixField.setString(customSuffix);
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(settingsForm);
    }

    /**
     * Starts the MSN connection in the background, displaying an "Connecting"
     * info dialog.
     */
    public final void connectInBackground() {
        // The informational alert is shown before the thread starts, with mainMenu passed to the
        // alert manager along with it.
        alertManager.show(UiStrings.connect, UiStrings.pleaseWait,
                javax.microedition.lcdui.AlertType.INFO, this, mainMenu);
        // The connection runs on its own thread so the command callback that starts it returns at
        // once and does not block on the network.
        Thread t = new Thread() {
            public void run() {
                // Creates the screen lazily through the static instance, because the connect can
                // also start from the timer thread.
                if (contactListScreen == null) {
                    contactListScreen = new ContactListScreen(ZalvoRiaMidlet.instance);
                }
                SystemUtils.collectGarbage();
                contactListScreen.connect();
            }
        };
        t.start(); // start the connection in a separate thread
    }

    /**
     * Resets the server Form controls to their default values.
     */
    public final void resetServerForm() {
        // Only the controls change; the statics keep their stored values until the form is saved.
        primaryHostField.setString(MsnManager.DEFAULT_SERVER);
        primaryPortField.setString(MsnManager.DEFAULT_PORT);
        secondaryHostField.setString(MsnManager.DEFAULT_LOGIN_URL);
        proxyTypeChoice.setSelectedIndex(0, true);
        proxyAddressField.setString("");
        socksTypeChoice.setSelectedIndex(0, true);
        socksHostField.setString("");
        socksPortField.setString("");
    }

    /**
     * Loads the persisted settings into static variables.
     */
    public final void loadSettings() {
        // Starting from the defaults means that a RecordStoreException leaves every field at its
        // default value, and the catch resets them again.
        resetAll();
        try {
            RecordStore settingsStore;
            // open new settings, will be created if does not exists
            settingsStore = RecordStore.openRecordStore(settingsStoreName, true);
            // check if records exist
            if (settingsStore.getNumRecords() <= 0) {
                // no settings have ever been saved, save the default ones before any further
                // handling
                byte[] defaultSettings = serializeSettings();
                // In a newly created record store the first added record gets id 1, which is the
                // id read just after this.
                settingsStore.addRecord(defaultSettings, 0, defaultSettings.length);
            }
            // retrieve record (should be only one)
            byte[] recordBytes = settingsStore.getRecord(1);
            // The store is closed before parsing, because a parse failure calls saveSettings,
            // which opens the same store again.
            settingsStore.closeRecordStore();
            parseSettings(recordBytes);
        } catch (RecordStoreException rse) {
            // reset settings on error
            resetAll();
        }
    }

    /**
     * Saves the settings to persistent storage and reloads them.
     *
     * @param showError
     *            whether any error while saving should be shown to the user.
     * @param returnScreen
     *            the screen to display in case of error, when the error dialog
     *            is dismissed.
     * @return whether the settings were written.
     */
    public final boolean saveSettings(boolean showError, javax.microedition.lcdui.Displayable returnScreen) {
        // Serializes before opening the store, so the bytes written are the current statics. A
        // null string setting causes serializeSettings to reset everything to defaults first.
        byte[] settingsBytes = serializeSettings();
        try {
            RecordStore settingsStore;
            // open new settings, will be created if does not exists
            settingsStore = RecordStore.openRecordStore(settingsStoreName, true);
            // check if records exist
            if (settingsStore.getNumRecords() <= 0) {
                // the first save creates the record
                settingsStore.addRecord(settingsBytes, 0, settingsBytes.length);
            } else {
                // save new settings
                settingsStore.setRecord(1, settingsBytes, 0, settingsBytes.length);
            }
            // Closing after the add or set completes the write; only a RecordStoreException from
            // these calls reaches the catch.
            settingsStore.closeRecordStore();
        } catch (RecordStoreException rse) {
            // error while saving, alert user immediately
            if (showError && returnScreen != null) {
                // The alert is shown only when showError is true and a return screen exists.
                // parseSettings passes false and null, so its write-back fails silently.
                alertManager.show(UiStrings.error, UiStrings.recordStoreError + "\n" + rse.getMessage(),
                                   javax.microedition.lcdui.AlertType.ERROR, this, returnScreen);
            } // otherwise ignore it
            // The static fields keep the values that were not written; reading the old record back
            // here would parse again a record that parseSettings may just have failed on.
            return false;
        }
        // Reloading makes the static fields match what was actually stored.
        loadSettings(); // read persisted settings back
        // Success is reported only after the record has been read back into the statics.
        return true;
    }

    /**
     * Parses the text data from a loaded record and sets static settings
     * variables.
     *
     * @param data
     *            the saved settings record contents.
     */
    public final void parseSettings(byte[] data) {
        // Reads exactly 17 fields, indices 0 to 16, in the order serializeSettings writes them. A
        // shorter record throws ArrayIndexOutOfBoundsException, which lands in the catch; extra
        // trailing parts are ignored. A boolean field counts as true only when it is exactly "1".
        String settingsText;
        int index = 0;
        String[] parts;
        try {
            // Decodes with the platform default encoding, the same encoding serializeSettings uses
            // in getBytes, so a record written and read on one device round-trips.
            settingsText = new String(data);
            parts = TextUtil.split(settingsText, TextUtil.separator);
            if (parts == null) {
                throw new NullPointerException("Unable to get settings details!");
            }

            userName = parts[index++];
            password = parts[index++];
            primaryHost = parts[index++];
            primaryPort = parts[index++];
            secondaryHost = parts[index++];
            soundEnabled = parts[index++].equals("1");

            proxyAddress = parts[index++];
            try {
                // Text that is not a number falls back to 0, the "no" entry. A number outside 0 to
                // 2 is accepted here unchanged.
                proxyType = Integer.parseInt(parts[index++]);
            } catch (Exception e) {
                proxyType = 0;
            }

            autoReconnectEnabled = parts[index++].equals("1");
            fullDuplexEnabled = parts[index++].equals("1");
            popUpEnabled = parts[index++].equals("1");

            try {
                socksType = Integer.parseInt(parts[index++]);
            } catch (Exception e) {
                socksType = 0;
            }
            socksHost = parts[index++];
            socksPort = parts[index++];
            vibrateEnabled = parts[index++].equals("1");
            customSuffixEnabled = parts[index++].equals("1");
            // The last field is read without advancing index, because nothing follows it.
            customSuffix = parts[index];
        } catch (Exception e) {
            e.printStackTrace();
            // After resetting, the defaults are written back without showing an error; saveSettings
            // reads them back only once they are written.
            resetAll();
            // Replaces the unreadable record with the defaults that resetAll has just set.
            saveSettings(false, null);
        }
    }

    /**
     * Serializes the current settings to a text data array.
     *
     * @return the text data of the serialized settings.
     */
    public static byte[] serializeSettings() {
        // Only these seven strings are checked. If any of them is null, every setting, including
        // the credentials, is reset before writing.
        if (userName == null || password == null || primaryHost == null || primaryPort == null || secondaryHost == null || socksHost == null ||socksPort == null) {
            resetAll();
        }
        String line = "";
        line = TextUtil.join(line, userName);
        line = TextUtil.join(line, password);
        line = TextUtil.join(line, primaryHost);
        line = TextUtil.join(line, primaryPort);
        line = TextUtil.join(line, secondaryHost);
        line = TextUtil.join(line, soundEnabled ? "1" : "0");

        line = TextUtil.join(line, proxyAddress);
        // Integers are stored as decimal text, for example 2 becomes "2", which parseSettings
        // reads back with Integer.parseInt.
        line = TextUtil.join(line, proxyType + "");

        line = TextUtil.join(line, autoReconnectEnabled ? "1" : "0");
        line = TextUtil.join(line, fullDuplexEnabled ? "1" : "0");
        line = TextUtil.join(line, popUpEnabled ? "1" : "0");

        line = TextUtil.join(line, socksType + "");
        line = TextUtil.join(line, socksHost);
        line = TextUtil.join(line, socksPort);
        line = TextUtil.join(line, vibrateEnabled ? "1" : "0");
        line = TextUtil.join(line, customSuffixEnabled ? "1" : "0");
        line = TextUtil.join(line, customSuffix);
        // The joined line is written in the default encoding, matching how parseSettings decodes
        // it.
        return line.getBytes();
    }

    public final void rememberCurrentScreen() {
        // Uses the screen currently shown, and falls back to mainMenu when the display has none.
        previousScreen = javax.microedition.lcdui.Display.getDisplay(this).getCurrent();
        if (previousScreen == null) {
            previousScreen = mainMenu;
        }
    }

    public final void restorePreviousScreen() {
        // Shows whatever rememberCurrentScreen or startApp last stored; the field is not cleared
        // afterwards.
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(previousScreen);
    }

    public final void showAccountForm() {
        // Reloading drops any unsaved edits from an earlier visit, and the current screen is
        // recorded before the form replaces it.
        loadSettings();
        rememberCurrentScreen();
        if (userName == null || userName.length() <= 0) {
            userName = "";
        }
        if (password == null || password.length() <= 0) {
            password = "";
        }
        userNameField.setString(userName);
        passwordField.setString(password);
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(accountForm);
    }

    /**
     * Builds the application forms and displaying lists.
     */
    public final void buildForms() {
        // lists
        settingsMenu = new javax.microedition.lcdui.List(UiStrings.settings, javax.microedition.lcdui.List.IMPLICIT);
        // Both entries share envelopeIcon, and their labels must match the strings that
        // commandAction compares for the settings menu.
        settingsMenu.append(UiStrings.serverSettings, envelopeIcon);
        settingsMenu.append(UiStrings.generalSettings, envelopeIcon);

        settingsMenu.addCommand(selectCommand);
        settingsMenu.addCommand(backCommand);
        settingsMenu.setCommandListener(this);

        // Each builder catches and prints its own exceptions, so a failure in one form does not
        // stop the others from being built.
        buildAccountForm();
        buildServerForm();
        buildSettingsForm();

    }

    public final void buildAccountForm() {
        try {
            // prepare controls
            userNameField = new javax.microedition.lcdui.TextField(UiStrings.userName, userName, 256,
                    javax.microedition.lcdui.TextField.ANY);
            // Both fields allow at most 256 characters. A stored value longer than that makes the
            // constructor throw IllegalArgumentException, which the catch only prints, leaving the
            // form unbuilt.
            passwordField = new javax.microedition.lcdui.TextField(UiStrings.password, password, 256,
                    javax.microedition.lcdui.TextField.ANY | javax.microedition.lcdui.TextField.PASSWORD);

            // prepare screens
            accountForm = new javax.microedition.lcdui.Form(UiStrings.settings);
            accountForm.append(UiStrings.loginPrompt);
            accountForm.append(userNameField);
            accountForm.append(passwordField);

            accountForm.addCommand(saveCommand);
            accountForm.addCommand(discardCommand);
            accountForm.setCommandListener(this);
            // The registered listener, itemStateChanged, does nothing, so edits take effect only
            // when the form is saved.
            accountForm.setItemStateListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void buildServerForm() {
        try {
            // prepare controls
            primaryHostField = new javax.microedition.lcdui.TextField(UiStrings.dispatchServer + " " + UiStrings.address,
                    primaryHost, 256, javax.microedition.lcdui.TextField.ANY);

            // A NUMERIC field accepts only digits as initial text. A non-numeric stored port makes
            // the constructor throw, and the catch then leaves the server form unbuilt.
            primaryPortField = new javax.microedition.lcdui.TextField(UiStrings.dispatchServer + " " + UiStrings.port,
                    primaryPort, 256, javax.microedition.lcdui.TextField.NUMERIC);

            secondaryHostField = new javax.microedition.lcdui.TextField(UiStrings.authServer + " " + UiStrings.address,
                    secondaryHost, 256, javax.microedition.lcdui.TextField.ANY);

            proxyAddressField = new javax.microedition.lcdui.TextField(UiStrings.customHttpProxy + " " + UiStrings.address,
                    proxyAddress, 256, javax.microedition.lcdui.TextField.ANY);

            proxyTypeChoice = new javax.microedition.lcdui.ChoiceGroup(UiStrings.useHttpProxy, javax.microedition.lcdui.Choice.EXCLUSIVE);
            proxyTypeChoice.append(UiStrings.no, null);
            proxyTypeChoice.append(UiStrings.useDefault, null);
            proxyTypeChoice.append(UiStrings.usePrivate, null);
            // The order of these three appends defines what each proxyType value means everywhere
            // else in the class.
            proxyTypeChoice.setSelectedIndex(proxyType, true);

            socksHostField = new javax.microedition.lcdui.TextField(UiStrings.customSockProxyAddress,
                    socksHost, 256, javax.microedition.lcdui.TextField.ANY);

            socksPortField = new javax.microedition.lcdui.TextField(UiStrings.customSockProxyPort,
                    socksPort, 256, javax.microedition.lcdui.TextField.NUMERIC);

            socksTypeChoice = new javax.microedition.lcdui.ChoiceGroup(UiStrings.useSocketProxy, javax.microedition.lcdui.Choice.EXCLUSIVE);
            socksTypeChoice.append(UiStrings.no, null);
            socksTypeChoice.append(UiStrings.useDefault, null);
            socksTypeChoice.append(UiStrings.usePrivate, null);
            // The same no/default/private order defines the socksType values that getSocketUrl
            // maps.
            socksTypeChoice.setSelectedIndex(socksType, true);

            // prepare screens
            serverForm = new javax.microedition.lcdui.Form(UiStrings.settings);
            serverForm.append(UiStrings.loadDefaultHint);
            serverForm.append(primaryHostField);
            serverForm.append(primaryPortField);
            serverForm.append(proxyTypeChoice);
            serverForm.append(proxyAddressField);
            serverForm.append(socksTypeChoice);
            serverForm.append(socksHostField);
            serverForm.append(socksPortField);

            // All three commands are routed by the serverForm branch of commandAction.
            serverForm.addCommand(saveCommand);
            serverForm.addCommand(resetCommand);
            serverForm.addCommand(discardCommand);
            serverForm.setCommandListener(this);
            serverForm.setItemStateListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts "on" at index 0 and "off" at index 1. Every boolean read and write in showSettingsForm
     * and saveSettingsForm relies on this order.
     */
    private static void addOnOffChoices(javax.microedition.lcdui.ChoiceGroup choiceGroup) {
        choiceGroup.append(UiStrings.on, null);
        choiceGroup.append(UiStrings.off, null);
    }

    public final void buildSettingsForm() {
        try {
            // prepare controls
            soundChoice = new javax.microedition.lcdui.ChoiceGroup(UiStrings.sound, javax.microedition.lcdui.Choice.EXCLUSIVE);
            addOnOffChoices(soundChoice);
            vibrateChoice = new javax.microedition.lcdui.ChoiceGroup(UiStrings.vibrate, javax.microedition.lcdui.Choice.EXCLUSIVE);
            addOnOffChoices(vibrateChoice);
            autoReconnectChoice = new javax.microedition.lcdui.ChoiceGroup(UiStrings.automaticReconnect, javax.microedition.lcdui.Choice.EXCLUSIVE);
            addOnOffChoices(autoReconnectChoice);
            fullDuplexChoice = new javax.microedition.lcdui.ChoiceGroup(UiStrings.fullDuplexNetworking, javax.microedition.lcdui.Choice.EXCLUSIVE);
            addOnOffChoices(fullDuplexChoice);
            popUpChoice = new javax.microedition.lcdui.ChoiceGroup(UiStrings.popUpFromBackground, javax.microedition.lcdui.Choice.EXCLUSIVE);
            addOnOffChoices(popUpChoice);

            customSuffixChoice = new javax.microedition.lcdui.ChoiceGroup(UiStrings.use + " " + UiStrings.sessionMessage, javax.microedition.lcdui.Choice.EXCLUSIVE);
            addOnOffChoices(customSuffixChoice);
            // The initial text is the current customSuffix, which must fit within the
            // 256-character limit for the constructor to succeed.
            customSuffixField = new javax.microedition.lcdui.TextField(UiStrings.sessionMessage, customSuffix, 256, javax.microedition.lcdui.TextField.ANY);

            // prepare screens
            settingsForm = new javax.microedition.lcdui.Form(UiStrings.settings);
            settingsForm.append(soundChoice);
            // The vibrate choice is added only when FeedbackPlayer.vibrateOnce returns true.
            if (FeedbackPlayer.vibrateOnce(this)) {
                settingsForm.append(vibrateChoice);
            }
            settingsForm.append(autoReconnectChoice);
            settingsForm.append(fullDuplexChoice);
            // The pop-up choice is shown only when featureEnabled is set. saveSettingsForm
            // still reads its selection either way.
            if(featureEnabled)
            	settingsForm.append(popUpChoice);
            settingsForm.append(customSuffixChoice);
            settingsForm.append(customSuffixField);

            settingsForm.addCommand(saveCommand);
            settingsForm.addCommand(discardCommand);
            settingsForm.setCommandListener(this);
            settingsForm.setItemStateListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Obtains the account details from the Form controls.
     *
     * @return Always true for this form.
     */
    public final boolean saveAccountForm() {
        // save any entered values, cleanup entered spaces
        if (userNameField.getString().trim().length() <= 0) {
            // Text made only of spaces becomes "", so isCredentialsMissing treats it as missing.
            // Other text is kept as typed, so " bob " is stored with its spaces.
            userNameField.setString("");
        }
        if (passwordField.getString().trim().length() <= 0) {
            passwordField.setString("");
        }
        // The credentials are set only in the statics here; the save command's handler writes them
        // to storage next.
        userName = userNameField.getString();
        password = passwordField.getString();

        return true;
    }

    /**
     * Obtains the server settings from the Form controls.
     *
     * @return Always true for this form.
     */
    public final boolean saveServerForm() {
        // save any entered values, cleanup entered spaces
        if (primaryHostField.getString().trim().length() <= 0) {
            // The same whitespace rule applies as on the account form: blank text becomes "", and
            // anything else keeps its surrounding spaces.
            primaryHostField.setString("");
        }
        if (primaryPortField.getString().trim().length() <= 0) {
            primaryPortField.setString("");
        }
        if (secondaryHostField.getString().trim().length() <= 0) {
            secondaryHostField.setString("");
        }

        primaryHost = primaryHostField.getString();
        primaryPort = primaryPortField.getString();
        secondaryHost = secondaryHostField.getString();
        // The selected indices are stored as they are, so the 0/1/2 meaning follows the append
        // order in buildServerForm.
        proxyType = proxyTypeChoice.getSelectedIndex();
        proxyAddress = proxyAddressField.getString();

        socksType = socksTypeChoice.getSelectedIndex();
        socksHost = socksHostField.getString();
        socksPort= socksPortField.getString();

        // For type 0 or 1, the host and port statics are blanked before saving. For example,
        // socksType 1 with host "h" typed in is stored with host "".
        updateSocksFields();
        updateProxyFields();

        return true;
    }

    /**
     * Obtains the general settings from the Form controls.
     *
     * @return Always true for this form.
     */
    public final boolean saveSettingsForm() {
        // save user settings
        int choiceIndex = soundChoice.getSelectedIndex();
        // Index 0 is "on", so any other selection turns the setting off.
        soundEnabled = choiceIndex == 0 ? true : false;
        // Takes effect immediately, before the settings are written.
        ringPlayer.enabled = soundEnabled;

        // The vibrate and pop-up choices are read even when they are not on the form.
        // showSettingsForm sets their selections, and because the user cannot change a hidden
        // choice, their stored values round-trip unchanged.
        choiceIndex = vibrateChoice.getSelectedIndex();
        vibrateEnabled = choiceIndex == 0 ? true : false;
        feedbackPlayer.enabled = vibrateEnabled;

        choiceIndex = autoReconnectChoice.getSelectedIndex();
        autoReconnectEnabled = choiceIndex == 0 ? true : false;

        choiceIndex = fullDuplexChoice.getSelectedIndex();
        fullDuplexEnabled = choiceIndex == 0 ? true : false;

        choiceIndex = popUpChoice.getSelectedIndex();
        popUpEnabled = choiceIndex == 0 ? true : false;
        // save custom message settings
        choiceIndex = customSuffixChoice.getSelectedIndex();
        // Index 0 means on, following the same order as the other choices.
        customSuffixEnabled = choiceIndex == 0;
        customSuffix = customSuffixField.getString();

        return true;
    }

    /**
     * Shows the application about information screen.
     */
    public final void showAbout() {
        // remove all previous items, if any
        while (infoForm.size() > 0) {
            // Deletes from the last item down to the first until the form is empty, so repeated
            // visits do not pile up items.
            infoForm.delete(infoForm.size() - 1);
        }
        // compose the about text
        String text = fullAboutText;
        // Contents
        infoForm.append(new javax.microedition.lcdui.ImageItem("", logoImage, javax.microedition.lcdui.ImageItem.LAYOUT_LEFT |
                                                               javax.microedition.lcdui.ImageItem.LAYOUT_NEWLINE_BEFORE |
                                                               javax.microedition.lcdui.ImageItem.LAYOUT_NEWLINE_AFTER, ""));
        // The about text includes the phone details gathered when the class loaded.
        infoForm.append(text);
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(infoForm);
    }

    public final void showDialog(String title, String text, javax.microedition.lcdui.CommandListener listener) {
        // Builds the form lazily if startApp has not already built it.
        if (dialogForm == null) {
            buildDialogForm();
        }
        // Each call appends one text item after removing the item at index 0, so the dialog holds
        // at most one message.
        if (dialogForm.size() >= 1) {
            dialogForm.delete(0);
        }
        dialogForm.setTitle(title);
        dialogForm.append(text);
        // The dialog's commands go to the listener passed in; both callers here pass this MIDlet,
        // so commandAction receives them.
        dialogForm.setCommandListener(listener);
        // Records the screen that opened the dialog, so cancelling the exit prompt returns to it.
        rememberCurrentScreen();
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(dialogForm);
    }

    /**
     * Calling this again replaces confirmCommand and cancelCommand with new objects, and
     * commandAction compares against whichever objects were created last.
     */
    public final void buildDialogForm() {
        dialogForm = new javax.microedition.lcdui.Form("");
        confirmCommand = new javax.microedition.lcdui.Command(UiStrings.yes, javax.microedition.lcdui.Command.OK, 1);
        cancelCommand = new javax.microedition.lcdui.Command(UiStrings.no, javax.microedition.lcdui.Command.BACK, 2);
        dialogForm.addCommand(confirmCommand);
        dialogForm.addCommand(cancelCommand);
        SystemUtils.collectGarbage();
    }

    public static boolean isCredentialsMissing() {
        // Returns true when either credential is null or empty. Whitespace-only input has already
        // been turned into "" by saveAccountForm.
        return (userName == null || userName.length() <= 0 || password == null || password.length() <= 0);
    }

    /**
     * Every form registers this listener, but it does nothing; all values are read when the form
     * is saved.
     */
    public final void itemStateChanged(javax.microedition.lcdui.Item item) {
    }

    /**
     * Sound and vibration are each checked against their own flag, so either, both or neither may
     * play.
     */
    public final void playNotifications() {
        if (soundEnabled) {
            ringPlayer.play(1);
        }
        if (vibrateEnabled) {
            triggerNotification(1);// one time
        }
        return;
    }

    public static void triggerNotification(int time) {
        // Passes the given count as the first argument, with 0 and 1 as the other two arguments.
        feedbackPlayer.playIfEnabled(time, 0, 1);
    }

    public static boolean isAutoReconnectEnabled() {
        return autoReconnectEnabled;
    }

    public static boolean isKeepAlive() {
        return keepAlive;
    }

    public static void setKeepAlive(boolean value) {
        keepAlive = value;
    }

    /**
     * A delay of 0 makes the first tick run at once, and later ticks follow every 1000 × 60 × 2 =
     * 120000 ms.
     */
    public final void scheduleKeepAlive() {
        // Each call replaces the task of the call before it on the same timer.
        SystemUtils.cancelTask(keepAliveTask);
        keepAliveTask = new java.util.TimerTask() {
            public void run() {
                onKeepAliveTick();
            }
        };
        // check every two minutes
        keepAliveTimer.schedule(keepAliveTask, 0, 1000 * 60 * 2);
    }

    /**
     * Runs on the timer thread. It reconnects only when auto-reconnect is on, a contact screen
     * exists, it is neither connecting nor connected, a session exists without otherStatusSeen,
     * and keepAlive is set. The first condition that fails ends the tick.
     */
    public final void onKeepAliveTick() {
        synchronized (lock) {
            if (!isAutoReconnectEnabled()) {
                return;
            }

            /*
             * connection has not yet been initialized
             */
            if (contactListScreen == null) {
                return;
            }

            /*
             * connecting
             */
            if (contactListScreen.connecting) {
                return;
            }

            /*
             * screen is active
             */
            if (contactListScreen.isConnected()) {
                return;
            }

            /*
             * session has not yet been initialized
             */
            MsnConnection msn = contactListScreen.session;
            if (msn == null) {
                return;
            }

            // A session that has set otherStatusSeen is not reconnected by the timer.
            if (msn.otherStatusSeen) {
                return;
            }

            /*
             * check whether keepAlive or not
             */
            if (!isKeepAlive()) {
                return;
            }
            // connect
            connectInBackground();
        }
    }

    public final void showInfoAlert() {
        // An unlicensed copy only updates its trial status. A licensed copy shows an alert with
        // the key that stays until dismissed, and then the main menu.
        boolean licensed = Connection.isRegistered();

        if (!licensed) {
            updater.updateTrialStatus();
            return;
        }

        String text = UiStrings.licenseRegistered + "\n" + UiStrings.licenseKey + ": " + updater.licenseKey;
        javax.microedition.lcdui.Alert info = new javax.microedition.lcdui.Alert(UiStrings.register, text, logoImage, javax.microedition.lcdui.AlertType.INFO);
        info.setTimeout(javax.microedition.lcdui.Alert.FOREVER);
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(info, mainMenu);
    }

    public final void updateSocksFields() {
        // Reads the current selection into the static. Types 0 and 1 blank the host and port in
        // both the statics and the fields, while type 2 keeps whatever the user entered.
        socksType = socksTypeChoice.getSelectedIndex();
        if (socksType == 0 || socksType == 1) {
            socksHost = "";
            socksPort = "";
            socksHostField.setString(socksHost);
            socksPortField.setString(socksPort);
        }
    }

    public final void updateProxyFields() {
        // Type 0 or 1 blanks the custom proxy address in both the static and the field; type 2
        // keeps it.
        proxyType = proxyTypeChoice.getSelectedIndex();
        if (proxyType == 0 || proxyType == 1) {
            proxyAddress = "";
            proxyAddressField.setString(proxyAddress);
        }
    }

    public static String getSocketUrl() {
        String socketUrl = "socket://";
        if (useGateway) {
            return socketUrl + "gate.chatservice.example" + ":" + "110";
        }
        if (socksType == 0) {
            return null;
        }
        if (socksType == 1) {
            return socketUrl + "gate.chatservice.example" + ":" + "110";
        }
        return socketUrl + socksHost + ":" + socksPort;
    }

    public final void toggleAlertMe() {
        // Flips the flag and shows its new state for 1700 ms, then returns to the screen that was
        // current before the alert.
        String statusText = UiStrings.alertStatePrefix;
        if (alertMe) {
            alertMe = false;
            statusText = statusText + UiStrings.off;
        } else {
            alertMe = true;
            statusText = statusText + UiStrings.on;
        }
        Alert alert = new Alert(UiStrings.alertMe, 
                            statusText,
                            null, 
                            AlertType.INFO);
        alert.setTimeout(1700);
        Displayable currentScreen = Display.getDisplay(this).getCurrent();
        Display.getDisplay(this).setCurrent(alert, currentScreen);
    }

    /**
     * Starts a feedback pattern; the ring player is triggered as well unless
     * vibration is supported and the current screen is shown with the sound off.
     */
    public final void playFeedback(int onDuration, int offDuration, int repeatCount) {
        // The pattern always starts. The ring player is added unless sound is off, vibration is
        // supported and the current screen is visible.
        feedbackPlayer.startPattern(onDuration, offDuration, repeatCount);
        Displayable currentScreen = Display.getDisplay(this).getCurrent();
        // The ring player also runs when the sound is on, when vibration is unsupported, or when no
        // screen is visible.
        if (soundEnabled || !FeedbackPlayer.vibrateSupported || currentScreen == null || !currentScreen.isShown()) {
            // Passes 1 as the first argument, with the caller's off duration and repeat count.
            ringPlayer.applyState(1, offDuration, repeatCount);
        }
    }

    public final void playNudge() {
        // Uses arguments 1, 1 and 3; playAlertIfOn uses 2, 1 and 4 when alertMe is on.
        playFeedback(1, 1, 3);
    }

    public final void playAlertIfOn() {
        if (alertMe) {
            playFeedback(2, 1, 4);
        }
    }

    public final void disableGateway() {
        // Reloading after clearing the flag ensures the next connection uses the stored proxy
        // settings.
        useGateway = false;
        loadSettings();
    }

    public static String buildStatusText() {
        // Unregistered copies start with the trial notice. An enabled, non-blank suffix is
        // appended trimmed after one space. For example, a registered copy with suffix "  hi "
        // gives " hi" with a leading space, and with the suffix disabled it gives "".
        String instText = "";
        if (!Connection.isRegistered()) {
            instText = UiStrings.trialVersionNotice;
        }
        if (customSuffixEnabled && ZalvoRiaMidlet.customSuffix != null && ZalvoRiaMidlet.customSuffix.trim().length() > 0) {
            instText = instText + " " + ZalvoRiaMidlet.customSuffix.trim();
        }
        return instText;
    }

    public final void showErrorDialog(Exception e) {
        // The temporary-proxies title routes the reply to commandAction's gateway branch, where
        // yes retries through the gateway. A null exception message appears as the text "null".
        showDialog(UiStrings.temporaryProxies, UiStrings.networkError + "\n" + e.getMessage() + "\n" + UiStrings.retryDefaultProxy, this);
    }

    /**
     * Deletes the settings store when the stored version is missing or differs
     * from the current one.
     */
    public static void verifyVersionStore() {
        // The version marker is kept in its own store. When it is missing or differs from version,
        // the current version is written and an exception is thrown to reach the catch, which
        // deletes the settings store. Any other failure deletes it too. For example, a stored
        // "2.0" with version "2.1" rewrites the marker and wipes the saved settings.
        try {
            RmsFileStore vstore = new RmsFileStore("setverstorename");
            vstore.open();
            if (!vstore.exists("setverfn")) {
                // Writing the marker before throwing means the next start finds a matching version
                // and keeps the settings that are recreated later.
                vstore.writeFile("setverfn", new String(version).getBytes());
                vstore.closeAndReset();
                throw new Exception("errStore1");
            }

            byte[] fbuf = vstore.readFile("setverfn");

            String phoneVersion = new String(fbuf);
            if (!phoneVersion.equals(version)) {
                vstore.writeFile("setverfn", new String(version).getBytes());
                vstore.closeAndReset();
                throw new Exception("errStore2");
            }
            vstore.closeAndReset();
        } catch (Exception ex) {
            try {
                // Deleting fails if the store does not exist or is still open; such failures are
                // ignored, and loadSettings later creates the store with defaults.
                RecordStore.deleteRecordStore(settingsStoreName);
            } catch (Exception e) { /*empty*/ }
        }
    }
}
