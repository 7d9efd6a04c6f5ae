/*
 * Manages license registration and keeps its state in the record store "key_reg_store" as a single
 * record of five text fields, each followed by the separator: registered flag, registration time,
 * license key, last check time and trial count. The constructor loads that record, and each save
 * reloads it so the fields match what was stored. Registering from keyForm starts run on a new
 * thread. run shows a ProgressForm, sends the key to the server's register URL through
 * HttpLogin.fetch and classifies the reply with validateKeyFormat. The running and cancelled flags
 * coordinate that thread with onCancel, which the progress form calls.
 */
package unnamed;

import ZalvoRia.ZalvoRiaMidlet;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Connection extends Form implements CommandListener,
        Runnable, RegisterListener {
    /**
     * registration url
     */
    public static String registerUrl;

    /**
     * This is static, so every instance shares one flag; resetState, parseState and setRegistered
     * overwrite it.
     */
    public static boolean registered;

    /** Data format separator */
    public char separator = '\0';

    /**
     * Milliseconds stamped by setRegistered, whether the flag is set or cleared;
     * daysSinceRegistered measures from this value.
     */
    public long registerTime;
    /**
     * Remaining trial messages. The count is seeded to 50 when the store is empty and clamped to
     * zero whenever it is serialized.
     */
    public int trialCount;
    public String licenseKey;
    public long lastCheckTime; // Date in millis

    /** License server response data */
    public String responseData = "";

    /**
     * Text built by validateKeyFormat and shown in the alerts that run raises after a server
     * reply.
     */
    public String statusMessage = "";

    /** Command instances */
    public Command cmdStart;
    /**
     * The labels differ from the field names. commandAction sends cmdMenu to the account form,
     * cmdQuit to the server form, cmdStart to the main menu, and cmdTrial to exit.
     */
    public Command cmdOk, cmdCancel, cmdTrial, cmdMenu, cmdQuit;

    /** Registration info */
    public Form keyForm;
    public TextField keyField;

    public ZalvoRiaMidlet midlet;

    /** registration check running flag */
    public boolean running = false;
    /**
     * Set by onCancel; run checks it before the request and before raising its alerts.
     */
    public boolean cancelled = false;
    /**
     * Replaced on each run. run and onCancel stop the old form so its timer no longer advances the
     * gauge.
     */
    public ProgressForm progressForm;

    public Connection(ZalvoRiaMidlet midlet) {
        super(UiStrings.licenseKey);
        this.midlet = midlet;
        // Loaded before the commands are built, so the fields hold stored values from the start,
        // or defaults if the store fails.
        loadRegistration();

        this.cmdOk = new Command(UiStrings.register, Command.OK, 1);
        this.cmdMenu = new Command(UiStrings.editAccount, Command.OK, 3);
        this.cmdQuit = new Command(UiStrings.serverSettings, Command.OK, 4);
        this.cmdStart = new Command(UiStrings.ignore, Command.BACK, 2);
        this.cmdCancel = new Command(UiStrings.back, Command.BACK, 10);
        this.cmdTrial = new Command(UiStrings.exit, Command.EXIT, 9);

        addCommand(this.cmdOk);
        addCommand(this.cmdMenu);
        addCommand(this.cmdQuit);
        // cmdTrial is not added here; updateTrialStatus puts it in place of cmdStart once no trial
        // messages remain.
        addCommand(this.cmdStart);

        setCommandListener(this);

        // Create the registration form
        this.keyForm = new Form(UiStrings.licenseKey);
        this.keyField = new TextField(UiStrings.enterLicenseKey, "", 256,
                TextField.ANY);

        this.keyForm.addCommand(this.cmdOk);
        this.keyForm.addCommand(this.cmdMenu);
        this.keyForm.addCommand(this.cmdQuit);
        // The key form offers cmdCancel, which returns to this form, where the main form has
        // cmdStart instead.
        this.keyForm.addCommand(cmdCancel);
        this.keyForm.append(this.keyField);

        this.keyForm.setCommandListener(this);
    }

    /**
     * Process user GUI events, receive user input
     * 
     * @param command
     * @param s
     */
    public final void commandAction(Command command, Displayable s) {
        // The per-screen branches run first. cmdMenu and cmdQuit are then handled the same way for
        // both forms, since both carry them.
        if (s == this) {
            if (command == this.cmdOk) {
                showKeyForm();
            } else if (command == this.cmdStart) {
                this.midlet.showMainMenu();
            } else if (command == this.cmdTrial) {
                this.midlet.exitApp();
            }
        } else if (s == this.keyForm) {
            if (command == this.cmdOk) {
                startRegistration();
            } else if (command == this.cmdCancel) {
                showMainForm();
            }
        }

        if (command == this.cmdMenu) {
            this.midlet.showAccountForm();
        } else if (command == this.cmdQuit) {
            this.midlet.showServerForm();
        }
    }

    /**
     * Show registration form
     */
    private void showKeyForm() {
        // The key form is set first, so when credentials are missing the account form replaces it
        // on screen. startRegistration checks credentials again before any request.
        Display.getDisplay(midlet).setCurrent(this.keyForm);
        if (ZalvoRiaMidlet.isCredentialsMissing()) {
            this.midlet.showAccountForm();
        }
    }

    /**
     * Show message text
     * 
     * @param text
     */
    private void showMessage(String text) {
        // Keeps a single message on the form by removing item 0 before appending the new text.
        if (size() > 0) {
            delete(0);
        }
        append(text);

        showMainForm();
    }

    /**
     * Default to start the form display Registration screen
     */
    private void showMainForm() {
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Registration tag
     * 
     * @return
     */
    public static boolean isRegistered() {
        return registered;
    }

    /**
     * Save registration related information
     * @return
     */
    private boolean saveRegistration() {
        // The current fields are serialized first. On an empty store, the record is written
        // instead with the last check time reset to now and the trial count forced to 50;
        // otherwise record 1 is overwritten. A store error returns false without reloading, and
        // success returns the result of the reload.
        byte[] buf = serializeState();
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore("key_reg_store", true);
            // first start or record deleted
            if (rs.getNumRecords() <= 0) {
                // last check time
                this.lastCheckTime = now();
                // free trial times
                this.trialCount = 50;
                // initialize the record byte[] buffer
                buf = serializeState();
                rs.addRecord(buf, 0, buf.length);
            } else {
                // overwrite the stored record
                rs.setRecord(1, buf, 0, buf.length);
            }

            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            return false;
        }
        return loadRegistration();
    }

    /**
     * Read and validate registration data
     * @return
     */
    public final boolean loadRegistration() {
        // Fields are reset first, so any failure leaves the defaults: not registered, empty key,
        // zero trials and last check time now. An empty store is seeded with 50 trials, and since
        // the reset key is empty, serializeState writes it as "0".
        resetState();
        byte[] buf;
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore("key_reg_store", true);
            if (rs.getNumRecords() <= 0) {
                this.lastCheckTime = now();
                this.trialCount = 50;

                buf = serializeState();
                rs.addRecord(buf, 0, buf.length);
            }
            // RMS gives the first record added to a new store the ID 1, and this code adds a
            // record only when the store has none.
            buf = rs.getRecord(1);

            // close reordstore
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            resetState();
            return false;
        }
        return parseState(buf);
    }

    /**
     * Serialize, read and modify all properties
     * @return
     */
    private byte[] serializeState() {
        // Besides building the bytes, this changes fields: a null key resets all state, negative
        // times and counts become 0, and an empty key becomes "0". For example, registered with
        // time 1000, key ABC, check time 2000 and 30 trials gives 1, 1000, ABC, 2000 and 30, each
        // followed by the separator. The result is encoded with the platform default charset.
        String str = null;
        if (this.licenseKey == null) {
            resetState();
        }
        StringBuffer sb = new StringBuffer();
        // Registration flag
        sb.append((registered ? "1" : "0"));
        sb.append(this.separator);
        // Registration Time
        if (this.registerTime < 0)
            this.registerTime = 0;
        str = Long.toString(this.registerTime);
        if (str == null || str.length() <= 0) {
            str = "0";
        }
        sb.append(str);
        sb.append(this.separator);
        // user code
        if (this.licenseKey == null || this.licenseKey.length() <= 0) {
            this.licenseKey = "0";
        }
        sb.append(this.licenseKey);
        sb.append(this.separator);

        // Last check time
        if (this.lastCheckTime < 0)
            this.lastCheckTime = 0;
        str = Long.toString(this.lastCheckTime);
        if (str == null || str.length() <= 0) {
            str = "0";
        }
        sb.append(str);
        sb.append(this.separator);

        // Trial messages counter
        if (this.trialCount < 0)
            this.trialCount = 0;
        str = Integer.toString(this.trialCount);
        if (str == null || str.length() <= 0) {
            str = "0";
        }
        sb.append(str);
        sb.append(this.separator);

        return sb.toString().getBytes();
    }

    /**
     * Reset parameter
     */
    private void resetState() {
        registered = false;
        this.registerTime = 0;
        this.licenseKey = "";
        this.lastCheckTime = now();
        this.trialCount = 0;
    }

    /**
     * Set free trial time
     * 
     * @param c
     */
    public final void setTrialCount(int c) {
        // Negative counts are stored as 0. saveRegistration already reloads, and the next call
        // reads the record once more.
        this.trialCount = c;
        if (this.trialCount < 0) {
            this.trialCount = 0;
        }

        saveRegistration();
        loadRegistration();
    }

    /**
     * 检查给定参数的合法性
     * 
     * @param arr
     * @param i
     * @return
     * @throws NumberFormatException
     */
    private static String requireField(String[] arr, int i)
            throws NumberFormatException {
        // An empty or null field throws NumberFormatException, so parseState handles it like an
        // unparsable number, by resetting.
        String s = arr[i];
        if (s == null || s.length() <= 0) {
            throw new NumberFormatException();
        }
        return s;
    }

    /**
     * 将读取注册相关的数据
     * 
     * @param data
     * @return
     */
    private boolean parseState(byte[] data) {
        // Split data with separator to string
        String tmp = new String(data);
        // The record must split into exactly five pieces; any other count resets the state and
        // returns false.
        String[] arr = TextUtil.split(tmp, this.separator);
        // Read 5 field
        if (arr == null || arr.length != 5) {
            resetState();
            return false;
        }
        try {
            // registry flag
            String s = requireField(arr, 0);
            // Only the leading character is checked, so any field starting with 1 marks the app
            // registered.
            registered = s.startsWith("1") ? true : false;

            // 2.Registration Time
            s = requireField(arr, 1);
            this.registerTime = Long.parseLong(s);

            // 3.用户注册码
            s = requireField(arr, 2);
            this.licenseKey = new String(s);

            // 4.最后检查时间
            s = requireField(arr, 3);
            this.lastCheckTime = Long.parseLong(s);

            // 5.测试次数
            s = requireField(arr, 4);
            this.trialCount = Integer.parseInt(s);
        } catch (Exception e) {
            // Any parse failure clears all fields and the registered flag instead of leaving a
            // partly parsed state.
            e.printStackTrace();
            resetState();
            return false;
        }
        return true;

    }

    /**
     * 返回当前时间
     * 
     * @return
     */
    private static long now() {
        long l = System.currentTimeMillis();
        return l;
    }

    /**
     * 已注册天数
     * 
     * @return
     */
    public final long daysSinceRegistered() {
        // Elapsed milliseconds are divided by 84,600,000 and truncated. For example, 169,200,000
        // ms gives 2 and 169,199,999 gives 1. With registerTime 0, the count runs from the epoch.
        long l = now() - this.registerTime;
        long l2 = l / 84600000;
        return l2;
    }

    /**
     * 向服务器注册，检验注册码合法性
     * 
     * @param code
     * @param num
     * @return
     * @throws IOException
     */
    public final boolean requestRegistration(String code, String num, String version)
            throws IOException {
        // license key
        String lnm = "l=" + code;
        // user id
        String id = "id=" + num;
        // app version
        String ver = "vers=" + version;
        String nz = "num=5";
        // registration url
        registerUrl = (ZalvoRiaMidlet.proxyType != 0 && ZalvoRiaMidlet.proxyType != 1 ? new StringBuffer() : new StringBuffer())
                .append(ZalvoRiaMidlet.getHttpUrl())
                .append("/register?").toString();

        // request url
        String sb = registerUrl + lnm + '&' + id + '&' + ver + '&' + nz;
        
        // Response data
        byte[] resp;
        
        // Failed retry times
        int retryCount = 2;
        
        Exception oldE = new Exception("Unable to register");
        // At most two attempts are made. Each failure logs the error and decrements retryCount
        // from 2, and the second failure throws an IOException carrying that error's message. A
        // stored reply returns true, so the method either returns true or throws; whether the key
        // was accepted is decided later by validateKeyFormat.
        while (true) {
            try {
                // Send registration request
                resp = HttpLogin.fetch(sb);
                responseData = new String(resp);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                oldE = e;
                retryCount--;
                if (retryCount <= 0) {
                    throw new IOException("Registration error:"
                            + oldE.getMessage());
                }
            }
        }
    }

    /**
     * Stores the license key and marks the application as registered
     */
    private boolean applyKey(String code) {
        this.licenseKey = code;
        // setRegistered saves the new key together with the flag, and that save reloads it from
        // the store.
        return setRegistered(true);
    }

    /**
     * Sets the registration flag and time, then saves them
     */
    public final boolean setRegistered(boolean blo) {
        registered = blo;
        // The time is stamped even when the flag is cleared, so a failed registration also moves
        // registerTime.
        this.registerTime = now();

        return saveRegistration();
    }

    /**
     * Registration worker thread
     */
    public final void run() {
        int retCode = 0;
        // Returns at once while an earlier run is still marked as running.
        if (this.running) {
            return;
        }

        this.running = true;
        this.cancelled = false;
        // The new progress form returns to keyForm and reports its cancel command to onCancel
        // here.
        if (this.progressForm != null) {
            this.progressForm.stop();
            this.progressForm = null;
        }

        this.progressForm = new ProgressForm(this.midlet, this.keyForm);
        this.progressForm.listener = this;
        this.progressForm.setGaugeLabel(UiStrings.registering);
        this.progressForm.start();

        Display.getDisplay(this.midlet).setCurrent(this.progressForm);

        // user Id
        String id = ZalvoRiaMidlet.userName;
        // license key
        String regCode = this.keyField.getString();
        // Midlet version
        String version = ZalvoRiaMidlet.getVersion();

        // Cancellation is checked after the inputs are read but before any network traffic.
        if (this.cancelled) {
            this.running = false;
            return;
        }

        // Reset status
        boolean isRegistered = false;
        String displayMsg = UiStrings.licenseRegistered;

        // Success here only means the server replied; validateKeyFormat below decides from the
        // reply code whether the key was accepted.
        try {
            // Registration and check request
            isRegistered = requestRegistration(regCode, id, version);
            displayMsg = UiStrings.licenseRegistered;
        } catch (Exception ex) {
            isRegistered = false;
            displayMsg = ex.getMessage();
        }

        // On a network failure, the error alert leads back to keyForm unless the user cancelled;
        // either way running is cleared.
        if (!isRegistered) {
            if (!this.cancelled) {
                ZalvoRiaMidlet.alertManager.showWithBackButton(
                    UiStrings.error,
                    displayMsg, 
                    AlertType.ERROR, 
                    this.midlet,
                    this.keyForm);
            }

            this.running = false;
            return;
        }

        // Key accepted by the server
        if ((retCode = validateKeyFormat()) == 1 || retCode == 3) {
            applyKey(regCode);
            loadRegistration();
            if (isRegistered()) {
                ZalvoRiaMidlet.alertManager.show( 
                    UiStrings.info,
                    this.statusMessage, 
                    AlertType.CONFIRMATION, 
                    this.midlet,
                    this.midlet.mainMenu);
            }
            this.running = false;
            return;
        }

        // Codes 2 and 4 clear the registration flag in the store and show statusMessage. After a
        // cancel, the stored state is left unchanged.
        if (!this.cancelled) {
            setRegistered(false);
            ZalvoRiaMidlet.alertManager.showWithBackButton(
                UiStrings.error, 
                this.statusMessage,
                AlertType.ERROR, 
                this.midlet, 
                this.keyForm);
        }

        this.running = false;
    }

    /**
     * Show message according to trial status
     */
    public final void updateTrialStatus() {
        // Registered users skip this screen. Otherwise cmdStart and cmdTrial are both removed
        // before one is re-added, so only one of them is present. With 3 trial messages left, the
        // text shows 3 and offers cmdStart; with 0 left, cmdTrial takes its place.
        if (isRegistered()) {
            this.midlet.showMainMenu();
            return;
        }
        // User message
        String msg = "";

        if (this.trialCount >= 1) {                
            msg = UiStrings.trialPeriod + "\n";
            msg += UiStrings.trialMessagesLeftPrefix + this.trialCount + "\n\n";
            msg += UiStrings.useRegisterHint + UiStrings.chooseIgnoreHint;

            removeCommand(this.cmdStart);
            removeCommand(this.cmdTrial);
            addCommand(this.cmdStart);
        } else {
            msg = UiStrings.trialExpired + "\n\n";
            msg += UiStrings.useRegisterHint;

            removeCommand(this.cmdStart);
            removeCommand(this.cmdTrial);
            addCommand(this.cmdTrial);
        }

        showMessage(msg);
    }

    /**
     * Start registration
     */
    private void startRegistration() {
        // Each accepted press starts a new thread running run, whose running flag makes a later
        // overlapping call return early.
        if (ZalvoRiaMidlet.isCredentialsMissing()) {
            this.midlet.showAccountForm();
            return;
        }
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * User interface callback method, which is called when the user presses the
     * cancel button
     */
    public final void onCancel() {
        // The flag makes run skip its alerts. A fetch already under way is not interrupted and
        // finishes in the background.
        this.cancelled = true;

        if (this.progressForm != null) {
            this.progressForm.stop();
            this.progressForm = null;
        }

        showMainForm();
    }

    /**
     * Interprets the server response code and sets the status message
     * 
     * @return
     */
    public final int validateKeyFormat() {
        // Returns 1 to 4 and sets statusMessage to a message, a blank line and the reply's
        // description. A reply under three characters returns 4 with the failure text and no
        // description. Otherwise the first three characters are the code: "001Thanks" gives 1 with
        // description Thanks, "002" gives 2, "003" gives 3, and any other code gives 4 with the
        // whole reply as the description.
        String code = null, desc = null;
        int ret = 0;

        // Set defaults
        if (this.responseData == null) {
            this.responseData = "";
        }

        // Copy response data
        String s = this.responseData;

        // Check data length
        if (s.length() < 3) {
            this.statusMessage = UiStrings.registerKeyFailed;
            return 4;
        }

        // Get response code
        if (s.length() > 3) {
            code = s.substring(0, 3);
            desc = s.substring(3);
        } else {
            code = s;
            desc = "";
        }

        // Validate fields
        if (code == null || code.length() <= 0) {
            code = "";
        }
        if (desc == null || desc.length() <= 0) {
            desc = "";
        }

        if (code.equals("001")) {
            ret = 1;
            this.statusMessage = UiStrings.licenseRegistered;
        } else if (code.equals("002")) {
            ret = 2;
            this.statusMessage = UiStrings.licenseWrongVersion;
        } else if (code.equals("003")) {
            ret = 3;
            this.statusMessage = UiStrings.licenseRegistered;
        } else { // Error
            desc = s;
            ret = 4;
            this.statusMessage = UiStrings.invalidLicenseKey;
        }

        // Add additional message
        this.statusMessage += "\n\n" + desc;

        return ret;
    }

    /**
     * User interface callback method, which is called when the status is
     * changed
     * 
     * @param s
     */
    public final void onStatus(String s) {
    }
}
