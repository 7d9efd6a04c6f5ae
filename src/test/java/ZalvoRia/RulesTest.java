/*
 * Checks the MIDlet's parsers, formatters and stores directly, against one emulator started for
 * the whole class, with each test calling the code under test and asserting on the values it
 * returns or stores. The settings and registration tests round-trip a record through its writer
 * and reader. The protocol tests feed single server lines to Message.parse and compare what each
 * getter reads out. The display tests build rows from text and smiley images and check the
 * recovered text and the drawn pixels. The store tests write named files, reopen the store and
 * read them back.
 */
package ZalvoRia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ChatCanvas;
import unnamed.Connection;
import unnamed.ContactList;
import unnamed.InlineLayout;
import unnamed.Message;
import unnamed.MessageLog;
import unnamed.MsnManager;
import unnamed.OutgoingMessage;
import unnamed.ProtocolException;
import unnamed.RmsFileStore;
import unnamed.Smileys;
import unnamed.TextItem;
import unnamed.TextUtil;

/**
 * The rules the jobs rest on: the settings and registration records, the protocol parsers and
 * formatter, the chat log and its line wrapping, and the RMS file store behind the chat history.
 */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        // The home folder is new for each run, so every record store starts empty and the MIDlet
        // shows its account form first, which Phone.start dismisses.
        Phone.start(Phone.newHome());
    }

    @Test
    public void settingsRecordRoundTripsWithEmptyFields() {
        ZalvoRiaMidlet.userName = "alice@example.com";
        ZalvoRiaMidlet.password = "";
        ZalvoRiaMidlet.primaryHost = " 127.0.0.1 ";
        ZalvoRiaMidlet.proxyType = 2;
        ZalvoRiaMidlet.proxyAddress = "127.0.0.1:8080";
        ZalvoRiaMidlet.socksHost = "";
        ZalvoRiaMidlet.customSuffix = "on the bus";
        byte[] record = ZalvoRiaMidlet.serializeSettings();
        // Clearing every setting first means each value asserted below can only have come from the
        // parsed record.
        ZalvoRiaMidlet.resetAll();
        Phone.midlet.parseSettings(record);
        assertEquals("alice@example.com", ZalvoRiaMidlet.userName);
        assertEquals("", ZalvoRiaMidlet.password);
        // The surrounding spaces written with the host are trimmed when the record is read back.
        assertEquals("127.0.0.1", ZalvoRiaMidlet.primaryHost);
        assertEquals(2, ZalvoRiaMidlet.proxyType);
        assertEquals("127.0.0.1:8080", ZalvoRiaMidlet.proxyAddress);
        assertEquals("", ZalvoRiaMidlet.socksHost);
        assertEquals("on the bus", ZalvoRiaMidlet.customSuffix);

        String joined = "";
        // Empty fields, including a leading one, keep their places through join and split, and a
        // field that carries a NUL of its own comes back without it.
        for (String field : new String[] {"", "a", "", "x\0", "b"}) {
            joined = TextUtil.join(joined, field);
        }
        assertArrayEquals(new String[] {"", "a", "", "x", "b"}, TextUtil.split(joined, '\0'));

        // a record cut short is replaced by the defaults
        Phone.midlet.parseSettings("alice\0pw\0".getBytes());
        // The user name read from the short record is not kept: the whole record is dropped for
        // the defaults rather than applied in part.
        assertEquals("", ZalvoRiaMidlet.userName);
        assertEquals(MsnManager.DEFAULT_SERVER, ZalvoRiaMidlet.primaryHost);
    }

    @Test
    public void registrationRecordRoundTripsAndADamagedOneCountsNothing() throws Exception {
        Connection updater = ZalvoRiaMidlet.updater;
        // The count is written to storage, then zeroed in memory, so the 7 that loadRegistration
        // yields must have come back from the record.
        updater.setTrialCount(7);
        updater.trialCount = 0;
        assertTrue(updater.loadRegistration());
        assertEquals(7, updater.trialCount);
        assertFalse(Connection.isRegistered());

        // Three records that do not fit the expected layout: one with only three fields, one with
        // a letter where a number goes, and one with an empty field there.
        for (String damaged : new String[] {"1\0" + "0\0key\0", "1\0x\0key\0" + "0\0" + "9\0", "1\0\0key\0" + "0\0" + "9\0"}) {
            RecordStore rs = RecordStore.openRecordStore("key_reg_store", true);
            // setRecord overwrites record 1, which the setTrialCount call above has already
            // created. The string length serves as the byte count because these strings are ASCII
            // only.
            rs.setRecord(1, damaged.getBytes(), 0, damaged.length());
            rs.closeRecordStore();
            assertFalse(damaged, updater.loadRegistration());
            assertFalse(Connection.isRegistered());
            // A rejected record does not leave the earlier count in place; trialCount drops to 0.
            assertEquals(0, updater.trialCount);
        }
    }

    @Test
    public void licenceAnswerCodes() {
        Connection updater = ZalvoRiaMidlet.updater;
        String[] answers = {"001ok", "002", "003 renewed", "004 refused", "00", "", "1001"};
        // The first three characters select the code. A two-character answer, an empty one, or one
        // whose first three characters are "100" all fall to 4.
        int[] codes = {1, 2, 3, 4, 4, 4, 4};
        for (int i = 0; i < answers.length; i++) {
            updater.responseData = answers[i];
            assertEquals(answers[i], codes[i], updater.validateKeyFormat());
        }
        // The message is the one left by the last answer in the loop, "1001", which yielded code
        // 4.
        assertTrue(updater.statusMessage.startsWith("Invalid license key!"));
        updater.responseData = "002";
        updater.validateKeyFormat();
        assertTrue(updater.statusMessage.startsWith("License key not for this version"));
    }

    @Test
    public void signInLinesParse() throws Exception {
        // The referral type comes from the third token, and the "host:port" fourth token is split
        // into host and port.
        Message xfr = Message.parse("XFR 3 NS 127.0.0.2:1863 0 127.0.0.1:1863");
        assertEquals(33, xfr.type);
        assertEquals(3, xfr.transactionId.intValue());
        assertEquals("NS", xfr.getReferralType());
        assertEquals("127.0.0.2", xfr.getHost());
        assertEquals(1863, xfr.getPort());

        // The security data is the third token and the challenge the fifth.
        Message challenge = Message.parse("USR 3 TWN S ct=1a2b");
        assertEquals("TWN", challenge.getSecurityData());
        assertEquals("ct=1a2b", challenge.getChallenge());

        Message ok = Message.parse("USR 4 OK alice@example.com Alice%20A 1");
        assertEquals("OK", ok.getSecurityData());
        assertEquals("alice@example.com", ok.getUsername());
        // The friendly name arrives URL-encoded, so %20 comes back as a space.
        assertEquals("Alice A", ok.getMessageText());

        assertEquals("0c", Message.parse("CHL 0 0c").getChallenge());
        assertEquals("OTH", Message.parse("OUT OTH").getExitStatus());
        // OUT with no reason yields an empty string, not an exception.
        assertEquals("", Message.parse("OUT").getExitStatus());
        assertEquals(50, Message.parse("911 4").type);
    }

    @Test
    public void listAndPresenceLinesParse() throws Exception {
        Message syn = Message.parse("SYN 5 1 2 0");
        // args counts from the command word, so element 3 is the fourth token.
        assertEquals("2", syn.args.elementAt(3));

        Message lst = Message.parse("LST bob@example.com Bob%20B 11 0");
        // LST carries no transaction id, and the parser reports -1 for it.
        assertEquals(-1, lst.transactionId.intValue());
        assertEquals("bob@example.com", lst.getUsername());
        assertEquals("Bob B", lst.getMessageText());
        // The numeric field 11 is read as a mask that names three lists.
        assertEquals(3, lst.getListTypes().size());
        assertTrue(lst.getListTypes().containsKey(ContactList.getListTypeId("RL")));

        Message iln = Message.parse("ILN 6 BSY bob@example.com Bob%20B");
        assertEquals("BSY", iln.getStatus());
        assertEquals("bob@example.com", iln.getUsername());
        assertEquals("Bob B", iln.getMessageText());

        Message nln = Message.parse("NLN AWY carol@example.com Carol");
        assertEquals("AWY", nln.getStatus());
        assertEquals("carol@example.com", nln.getUsername());
        assertEquals("FLN", Message.parse("FLN carol@example.com").getStatus());

        Message add = Message.parse("ADD 7 BL 3 dave@example.com dave@example.com");
        assertEquals("dave@example.com", add.getUsername());
        assertTrue(add.getListTypes().containsKey(ContactList.getListTypeId("BL")));
        assertEquals("dave@example.com", Message.parse("REM 8 AL 4 dave@example.com").getUsername());
        // A transaction id that is not a number makes the parse fail, not default.
        try {
            Message.parse("ADD x FL 3 dave dave");
            fail("a transaction id must be a number");
        } catch (ProtocolException expected) {
            // expected
        }
        try {
            Message.parse("ZZZ 1");
            fail("not a command");
        } catch (ProtocolException expected) {
            // expected
        }
    }

    @Test
    public void switchboardLinesParse() throws Exception {
        Message rng = Message.parse("RNG 11752 127.0.0.3:1864 CKI 8f3e bob@example.com Bob%20B");
        assertEquals("11752", rng.getSessionId());
        assertEquals("127.0.0.3", rng.getHost());
        assertEquals(1864, rng.getPort());
        assertEquals("8f3e", rng.getChallenge());
        // The session id is read from the second token, the host and port from the third, the
        // challenge from the fifth and the login from the sixth.
        assertEquals("bob@example.com", rng.getUsername());

        // In a CAL line the session id is the fourth token.
        assertEquals("11752", Message.parse("CAL 2 RINGING 11752").getSessionId());
        Message iro = Message.parse("IRO 1 1 2 carol@example.com Carol%20C");
        assertEquals("carol@example.com", iro.getUsername());
        assertEquals("Carol C", iro.getMessageText());
        assertEquals("carol@example.com", Message.parse("JOI carol@example.com Carol").getUsername());
        assertEquals("carol@example.com", Message.parse("BYE carol@example.com").getUsername());

        Message msg = Message.parse("MSG bob@example.com Bob%20B 12");
        assertTrue(msg.isMessage());
        assertEquals(12, msg.getBodyLength());
        assertEquals("bob@example.com", msg.getUsername());
        // A length that is not a number yields 0; only a line other than MSG makes getBodyLength
        // throw.
        assertEquals(0, Message.parse("MSG bob Bob x").getBodyLength());
        try {
            Message.parse("JOI bob Bob").getBodyLength();
            fail("only MSG has a body");
        } catch (ProtocolException expected) {
            // expected
        }
    }

    @Test
    public void outgoingMessagesFormat() {
        OutgoingMessage ver = new OutgoingMessage(32, 1);
        ver.addPart("MSNP8");
        ver.addPart(" CVR0 ");
        // Parts are trimmed and joined with single spaces after the command word and transaction
        // id, and the line ends with CRLF.
        assertEquals("VER 1 MSNP8 CVR0\r\n", ver.format());
        // With transaction id -1 the id is left out, but the space after the command word stays.
        assertEquals("PNG \r\n", new OutgoingMessage(36, -1).format());

        OutgoingMessage msg = new OutgoingMessage(19, 3);
        msg.addPart("U");
        msg.addPart("5");
        msg.setPayload("hello");
        // The payload follows the CRLF with nothing appended after it.
        assertEquals("MSG 3 U 5\r\nhello", msg.format());

        OutgoingMessage qry = new OutgoingMessage(24, 7);
        qry.addPart("PRODUCT_ID_PLACEHOLDER");
        qry.addPart("32");
        qry.addPart("\r\n");
        qry.addPart(TextUtil.hash("abc"));
        // A part that is itself CRLF ends the command line without a space before it, and the hash
        // of "abc" follows with no trailing CRLF.
        assertEquals("QRY 7 PRODUCT_ID_PLACEHOLDER 32\r\n900150983cd24fb0d6963f7d28e17f72", qry.format());
    }

    @Test
    public void listTypesByNameOrMask() {
        Hashtable fl = ContactList.parseListTypes("FL");
        assertEquals(1, fl.size());
        // FL by name gives the single key 3.
        assertTrue(fl.containsKey(Integer.valueOf(3)));
        Hashtable mask = ContactList.parseListTypes("13");
        // A numeric value is taken as a mask; 13 gives keys 1, 2 and 3.
        assertEquals(3, mask.size());
        assertTrue(mask.containsKey(Integer.valueOf(3)) && mask.containsKey(Integer.valueOf(1))
                && mask.containsKey(Integer.valueOf(2)));
        assertEquals(0, ContactList.parseListTypes("0").size());
        // A list type with no name maps to "NONE".
        assertEquals("NONE", ContactList.listTypeName(4));
    }

    @Test
    public void md5Hash() {
        // The digests of the empty string and of the pangram are the standard MD5 ones, in
        // lowercase hex.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", TextUtil.hash(""));
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", TextUtil.hash("The quick brown fox jumps over the lazy dog"));
    }

    /**
     * Builds one display row with the given text items and images, in order.
     */
    static InlineLayout row(Object... items) {
        InlineLayout line = new InlineLayout();
        for (Object item : items) {
            line.addElement(item);
        }
        return line;
    }

    @Test
    public void messageLogRowsScrollingAndRecent() {
        Image smiley = Smileys.getImage(":)");
        MessageLog log = new MessageLog();
        log.addLine(row(smiley));
        log.addLine(row(smiley));
        log.addLine(row(new TextItem("Bob> hi ", Font.getDefaultFont(), 0), smiley));
        // After notifyChanged the selection sits on the last row, index 2.
        log.notifyChanged();
        assertEquals(3, log.listSize());
        assertEquals(2, log.selectedIndex);
        assertEquals(1, log.recent(1).size());
        // recent renders each row back to text, writing a smiley image as its code ":)", so the
        // row reads as typed.
        assertEquals("Bob> hi :)", log.recent(1).elementAt(0));
        // Asking for more rows than the log holds returns all three.
        assertEquals(3, log.recent(50).size());

        // rows are drawn upwards from the selected one, until the height is used up
        log.select(1);
        Image screen = Image.createImage(40, 120);
        log.paint(100, 0, screen.getGraphics(), 20);
        // The probes at y 93, 79 and 65 are 14 pixels apart, one per row going up from the
        // selected row.
        assertTrue(drawn(screen, 93));
        assertTrue(drawn(screen, 79));
        assertFalse("the third row up is past the height", drawn(screen, 65));
    }

    /**
     * Reads the pixel at x 5 on row y, drops the alpha byte and counts anything other than white
     * as drawn, since a new mutable image starts white.
     */
    static boolean drawn(Image image, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 5, y, 1, 1);
        return (pixel[0] & 0xffffff) != 0xffffff;
    }

    @Test
    public void wrapTextDrawsSmileysAndBreaksLongWords() {
        ChatCanvas canvas = Phone.midlet.appConfig;
        InlineLayout[] rows = canvas.wrapText("Bob> ", "hi :) there :x");
        assertEquals(1, rows.length);
        // Element 0 is the prefix and element 1 the text before the smiley, so the smiley image is
        // element 2.
        assertSame(Smileys.getImage(":)"), rows[0].elementAt(2));
        assertEquals("Bob> hi :) there :x", text(rows));

        StringBuffer word = new StringBuffer();
        for (int i = 0; i < 200; i++) {
            word.append('w');
        }
        rows = canvas.wrapText("", word.toString());
        assertTrue(rows.length > 1);
        for (int i = 0; i < rows.length; i++) {
            // A word too wide for one row is cut across several, each no wider than the canvas
            // content width.
            assertTrue(rows[i].totalWidth <= canvas.contentWidth);
        }
        // Cutting adds and drops no characters: the rows joined in order give back the 200-letter
        // word.
        assertEquals(word.toString(), text(rows));
    }

    /**
     * Turns wrapped rows back into one string via MessageLog.recent, so smiley images become their
     * codes, with no separator between rows.
     */
    static String text(InlineLayout[] rows) {
        MessageLog log = new MessageLog();
        for (int i = 0; i < rows.length; i++) {
            log.addLine(rows[i]);
        }
        StringBuffer sb = new StringBuffer();
        Vector lines = log.recent(rows.length);
        for (int i = 0; i < lines.size(); i++) {
            sb.append(lines.elementAt(i));
        }
        return sb.toString();
    }

    @Test
    public void rmsFileStoreKeepsNamedFiles() throws Exception {
        RmsFileStore store = new RmsFileStore("rules_store");
        store.open();
        store.writeFile("first", "one".getBytes());
        store.writeFile("second", "two".getBytes());
        // Writing a name that exists replaces its content rather than adding a second file.
        store.writeFile("first", "uno".getBytes());
        store.closeAndReset();

        // Closing and reopening proves the files were kept in the record store, not just in
        // memory.
        store.open();
        assertEquals("uno", new String(store.readFile("first")));
        assertEquals("two", new String(store.readFile("second")));
        assertEquals(2, store.fileNames.size());
        store.deleteFile("first");
        assertFalse(store.exists("first"));
        // After the delete, the remaining name is the first one in fileNames and the count drops
        // to 1.
        assertEquals("second", store.fileNames.firstElement());
        assertEquals(1, store.fileNames.size());
        // Reading fails both for a deleted name and for a name never written, here 25 characters
        // long.
        for (String name : new String[] {"first", "a_name_of_twenty_five_chr"}) {
            try {
                store.readFile(name);
                fail(name);
            } catch (RecordStoreException expected) {
                // expected
            }
        }
        try {
            // Writing is refused for a name of 25 characters, one over the 24 the store allows.
            store.writeFile("a_name_of_twenty_five_chr", "x".getBytes());
            fail("a name over 24 characters");
        } catch (RecordStoreException expected) {
            // expected
        }
        store.closeAndReset();
    }

    @Test
    public void chatHistoryIndexRecord() throws Exception {
        Vector lines = new Vector();
        lines.addElement("Bob B> hi :)");
        lines.addElement("");
        // saveChat returns the key it stored under, or null when the key is too long to be a file
        // name.
        assertEquals("k1", ZalvoRiaMidlet.historyView.saveChat("k1", "bob@example.com", "Bob B", lines));
        assertNull(ZalvoRiaMidlet.historyView.saveChat("a_key_of_twenty_five_char", "bob", "Bob", lines));

        RmsFileStore index = new RmsFileStore("hc_index_store");
        index.open();
        // An index entry is UTF-8 text of NUL-separated fields: login, friendly name and save time
        // in milliseconds.
        String[] fields = TextUtil.split(new String(index.readFile("k1"), "UTF-8"), '\0');
        index.closeAndReset();
        assertEquals("bob@example.com", fields[0]);
        assertEquals("Bob B", fields[1]);
        long time = Long.parseLong(fields[2]);
        // The time must fall within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - time) < 60000);

        // a damaged entry gets no row, and loses its name so that rows and names stay aligned
        index.open();
        // k0 sorts before k1, and its content holds no NUL-separated fields.
        index.writeFile("k0", "damaged".getBytes());
        index.closeAndReset();
        ZalvoRiaMidlet.historyView.reload();
        assertEquals(1, ZalvoRiaMidlet.historyView.size());
        // A row's text is the friendly name, a space and the formatted save time.
        assertEquals("Bob B " + TextUtil.formatDate(time), ZalvoRiaMidlet.historyView.getString(0));
        assertEquals(1, ZalvoRiaMidlet.historyView.items.size());
        assertEquals("k1", ZalvoRiaMidlet.historyView.items.elementAt(0));
    }
}
