/*
 * Runs a game's MIDlet shell: it loads localized strings and a saved record, builds the menu
 * commands and switches one shared canvas between splash, menu, race, help, ranking and options
 * states. Scores are kept in a small descending table. The table, settings and player data are
 * scrambled with a repeating XOR and rewritten as the store's only record on each save. A high
 * score can be sent over HTTP or a raw socket as a scrambled value plus a CRC. A successful reply
 * replaces the local table. The constructor must build the CRC table, and startApp drives
 * initMenus, which needs the strings loaded before any command or screen is built.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HighScoreMidlet extends MIDlet implements Runnable, CommandListener {

	public static final int STATE_NONE = 0;

	private int seed = 1231423523;
	/**
	 * Lookup table for crc32, one entry per byte value. It holds zeros until initCrcTable runs,
	 * which the constructor triggers through prepareRuntime.
	 */
	private int[] crcTable = new int[256];

	static final String BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/**
	 * Bit positions that initCrcTable combines into its polynomial. Each position b sets bit 31 -
	 * b, so the polynomial is held bit-reversed to suit the right-shifting table loop.
	 */
	static final byte[] POLY_BITS = {
	    0, 1, 2, 4, 5, 7, 8, 10, 11, 12, 16, 22, 23, 26
	};

	/**
	 * Message left by submitHighscore: the server's text after a leading "0;", or "x" after a
	 * cancel. takeResult hands it out once and then clears it.
	 */
	private String pendingResult;


	private Command infoCommand;
	/**
	 * Set on the UI thread by handleInfoCommand while submitHighscore is blocked inside fetchUrl.
	 * It is read only after the fetch returns, so a cancel does not interrupt the request itself.
	 */
	private boolean cancelled;
	public String registeredName;
	public String registeredEmail;

	/**
	 * Each byte value is shifted right eight times, and the polynomial is XORed in whenever the
	 * bit shifted out is 1. Entry 0 stays 0 because no bit is ever set. A long is used for the
	 * shifting, and every result fits in 32 bits before the cast to int.
	 */
	public void initCrcTable()
	{
	    long poly = 0;
	    for (int i=0; i<POLY_BITS.length; i++) {
	        poly |= 1L << (31 - POLY_BITS[i]);
	    }
	    for (int data = 0; data < 256; data++) {
	        long r = data;
	        for (int i=8; i>0; i--) {
	            if ((r & 1) > 0) {
	                r = (r >> 1) ^ poly;
	            } else {
	                r >>= 1;
	            }
	        }
	        crcTable[data] = (int) r;
	    }
	}

	/**
	 * Table-driven CRC over the low 8 bits of each char. It starts from all ones and inverts at
	 * the end, so an empty string gives 0. >>> shifts zeros in even when c is negative. If
	 * crcTable has not been filled, the result depends only on the string's length.
	 */
	private int crc32(String buffer)
	{
	    int c = 0xFFFFFFFF;
	    for (int i=0; i<buffer.length(); i++) {
	        int n = (c ^ buffer.charAt(i)) & 0xFF;
	        c = (c >>> 8) ^ crcTable[n];
	    }
	    return ~c;
	}

	/**
	 * Packs a 32-bit int into six alphabet characters. Phases 0 to 4 take 6-bit groups from bit 26
	 * downward, which covers the top 30 bits. Phase 5 places the last 2 bits above four zero bits.
	 * So 1 gives "AAAAAQ", and -1 gives five '/' followed by 'w' (0x30).
	 */
	String toBase64(int key)
    {
        StringBuffer result = new StringBuffer();
        for (int phase=0; phase<6; ++phase) {
            int b64val;
            if (phase < 5) {
                b64val = 0x3f & (key >> (26 - 6 * phase));
            } else {
                b64val = 0x3f & (key << 4);
            }
            result.append(BASE64_ALPHABET.charAt(b64val));
        }
        return result.toString();
    }


	/**
	 * Returns the pending message at most once, so a later caller sees null until a new submit
	 * sets it again.
	 */
	public String takeResult()
    {
        String result = pendingResult;
        pendingResult = null;
        return result;
    }

	public final boolean canContinue()
	{
		return true;
	}

	 public boolean allowSaveCommand()
    {
        return true;
    }

	/**
	 * Returns the response body as text, using either a raw socket with a hand-written GET request
	 * or the platform's HttpConnection. In both modes the body ends at end of stream or at the
	 * first zero byte. Any connection or read error escapes as IOException.
	 */
	private final String fetchUrl(String url, boolean isSocket) throws IOException
    {
        StringBuffer buf = new StringBuffer();
        int len = -1;
        Connection connection;
        InputStream inputStream;
        if (isSocket) {
            String host = url;
            int start = host.indexOf("//");
            if (start != -1) {
                host = host.substring(start + 2);
            }
            // The server part is the text between "//" and the next '/', including any port. A URL
            // with no path after the host makes indexOf return -1, and substring then throws.
            String serverName = host.substring(0, host.indexOf('/'));

            connection = Connector.open("socket://" + serverName);
            StreamConnection socket = (StreamConnection) connection;
            OutputStream os = socket.openOutputStream();
            PrintStream out = new PrintStream(os);
            out.println("GET " + url + " HTTP/1.0\r\n");
            out.flush();
            inputStream = socket.openInputStream();
            StringBuffer headerBuf = new StringBuffer();
            // read the response header up to the empty line (CR LF CR LF)
            for (int c, i = 0, match = 0x0D0A0D0A; (c = inputStream.read()) != -1; ) {
                headerBuf.append((char) c);
                if ((i = i << 8 ^ c) == match) {
                    break;
                }
            }
            // The status is whatever follows the first space, so "HTTP/1.0 200 OK" passes. Any
            // other code closes the connection and throws, with the whole header as the message.
            String header = headerBuf.toString(), resultCode = header.substring(header.indexOf(' ') + 1);
            if (!resultCode.startsWith("200")) {
                connection.close();
                throw new IOException(header);
            }
        } else {
            connection = Connector.open(url);
            HttpConnection httpConnection = (HttpConnection) connection;
            // getLength returns -1 when the length is unknown. In that case, as in the socket
            // path, the countdown below never reaches zero and reading continues to end of stream.
            len = (int) httpConnection.getLength();
            inputStream = httpConnection.openInputStream();
        }
        // Reads at most len bytes and widens each one to a char without charset decoding. For
        // example, a length of 5 appends at most five chars. A zero byte stops reading early.
        for (int ch; len-- != 0 && (ch = inputStream.read()) != - 1 && ch != 0; buf.append((char) ch)) {}
        inputStream.close();
        connection.close();
        return buf.toString();
    }

	/**
	 * Splits on every ';' and always returns at least one element. "a;b;" gives "a", "b", "" and
	 * an empty string gives a single "".
	 */
	public Vector splitSemicolon(String str)
	{
	    Vector result = new Vector();
	    int start = 0;
	    for (int end = str.indexOf(';'); end > -1; end = str.indexOf(';', start)) {
	        result.addElement(str.substring(start, end));
	        start = end + 1;
	    }
	    result.addElement(str.substring(start, str.length()));
	    return result;
	}

	public final boolean submitScore(int score)
    {
        return submitHighscore(score, false);
    }

	/**
	 * Replaces each char found in ESCAPED_CHARS with the percent code at the same index in
	 * ESCAPE_CODES. All other chars, including spaces and '&', pass through unchanged. For
	 * example, "a_b" becomes "a%5Fb", and null becomes "n/a".
	 */
	public String urlEncode(String s)
    {
        if (s == null) {
            return "n/a";
        }
        StringBuffer result = new StringBuffer();
        for (int i=0; i<s.length(); ++i) {
            char ch = s.charAt(i);
            int index;
            if ((index = ESCAPED_CHARS.indexOf(ch)) != -1) {
                result.append(ESCAPE_CODES[index]);
            } else {
                result.append(ch);
            }
        }
        return result.toString();
    }

	/**
	 * Shows a cancellable info form, then blocks in fetchUrl, so it must run off the UI event
	 * thread. It returns true only when the reply is parsed into a new level and score table.
	 * Cancel, a "0;" refusal and any exception (network, number format, odd token count) all
	 * return false.
	 */
	public final boolean submitHighscore(int score, boolean preferSocket)
	{
	    try {
	        cancelled = false;
            Form form = new Form("Info");
            form.append(getMessage(127));
            infoCommand = new Command(getMessage(9), Command.CANCEL, 0);
            form.addCommand(infoCommand);
            form.setCommandListener(this);
            Display.getDisplay(this).setCurrent(form);

	        // scramble the score and send it together with its CRC32 as a check value
	        score ^= 0xA1BF021;
	        // The CRC is taken over the decimal text of the already scrambled value, so the
	        // receiver can check the pair without undoing the scramble.
	        int checksum = crc32("" + score);

	        // The data parameter carries 12 characters: six for the scrambled score and six for
	        // its checksum. The locale is appended to the platform value unescaped.
	        String query = "http://www.provider.example:80/static/games/" +
	            "wracer%5Fhighscore.php?name=" + urlEncode(getPlayerName()) +
	            "&email=" + urlEncode(getEmail()) +
	            "&platform=" + urlEncode(System.getProperty("microedition.platform")) + "_" +
	            System.getProperty("microedition.locale") +
	            "&data=" + toBase64(score) + toBase64(checksum);

	        String response = fetchUrl(query, preferSocket);
	        System.out.println(response);
            if (cancelled) {
                pendingResult = "x";
                return false;
            }
	        // A reply starting with "0;" is a refusal. Its remaining text becomes pendingResult
	        // and no local state changes.
	        if (response.startsWith("0;")) {
	            pendingResult = response.substring(2);
	            return false;
	        }
            // The reply format is level;name;score;name;score... so "3;A;120;B;90" sets level 3
            // and inserts 120 for A and 90 for B.
            Vector tokens = splitSemicolon(response);
            // The table is cleared before parsing, so a reply that throws partway leaves only the
            // entries inserted before the failure.
            resetEntries();
            setLevel(Integer.parseInt((String) tokens.elementAt(0)));
            for (int i = 1; i < tokens.size(); i += 2) {
                insertEntry(Integer.parseInt((String) tokens.elementAt(i + 1)),
                    (String) tokens.elementAt(i));
            }
	    } catch (Exception e) {
            return false;
        }
		return true;
	}

	/**
	 * Reached through handleNameCommand for the info form's cancel. It only raises the flag and
	 * returns to the menu; submitHighscore notices the flag after its fetch ends.
	 */
	public void handleInfoCommand(Command command, Displayable screen)
    {
        if (command == infoCommand) {
            cancelled = true;
            showScreen(STATE_MENU);
        }
    }

	/**
	 * Reads the "/sr.ini" resource: an int block count, then (language name, size) headers. The
	 * loop stops at the header that matches the device locale, or at the last one. After skipping
	 * forward by an amount computed from that size and position, it reads an int count of (int id,
	 * UTF text) pairs into messages. Any failure is printed and leaves messages partly filled.
	 */
	public void loadStrings()
    {
        try {
            String language = System.getProperty("microedition.locale");
            DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/sr.ini"));
            for (int i = in.readInt(), j= 0;; ) {
                String lang = in.readUTF();
                int size = in.readInt();
                if (++j >= i || lang.equals(language)) {
                    in.skip(size - j * 8 - 4);
                    break;
                }
            }
            for (int size = in.readInt(), i = 0; i < size; i++) {
                messages.put(new Integer(in.readInt()), in.readUTF());
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Returns null for an id missing from the loaded language block.
	 */
	public String getMessage(int id)
	{
	    return (String) messages.get(new Integer(id));
	}

    /**
     * loadStrings must come first because loadData, through createNameBox, builds commands from
     * messages. The entryNames check means the saved record is read only on the first call, while
     * strings are reloaded on every call.
     */
    public void initialize()
    {
        loadStrings();
        if (entryNames == null) {
            loadData();
        }
        loadResourceFile(this, "/res.raw");
    }

    public static final int STATE_SPLASH = 0;
    public static final int STATE_MENU = 1;
    public static final int STATE_RACE = 2;
    public static final int STATE_HELP = 3;
    public static final int STATE_RANKING = 4;
    public static final int STATE_OPTIONS = 6;

    int totalScore;
	public boolean registered;

    private TextBox nameBox;
    private int nextState;

    int currentState;
    Thread worker;
	public Command startCommand, resumeCommand, continueCommand;
	public Command rankingCommand, soundOnCommand, soundOffCommand;
	public Command vibrateOnCommand, vibrateOffCommand;
    public Command lightOnCommand, lightOffCommand;
	public Command helpCommand, okMenuCommand, closeCommand, backCommand;
	public Command optionsCommand;
	public Command[] mainCommands, optionCommands;
	RaceCanvas listScreen;
	public SplashCanvas splashScreen;
	RaceCanvas menuScreen;
	boolean trialMode, liteMode;

    private final String storeName = "DataHS2002";
    /**
     * Ten bytes stored in the record between the IMEI text and the timestamp. loadData zeroes them
     * whenever it resets the data.
     */
    public byte[] keyBytes = new byte[10];

    byte[] dataBuffer;

	/**
	 * With save false, the value lives only in memory until the next saveData writes the whole
	 * record.
	 */
	public void putSetting(String name, String value, boolean save)
	{
	    settings.put(name, value);
	    if (save) {
	        saveData();
	    }
	}

	public String getSetting(String name)
    {
        return (String) settings.get(name);
    }

    /**
     * Reads the saved record, whose field order must match saveData exactly. lang 0 means keep the
     * loaded data; any other value resets the score table and keyBytes and writes a fresh record.
     * A missing store, an empty store, a length mismatch, an identity mismatch, too many entries
     * or any read error all lead to the reset. Fields read before a failure, such as bestScore,
     * keep their values because the reset clears only the table.
     */
    private final void loadData()
    {
        int lang = 1;
        RecordStore rs = null;
        // Runs first because createNameBox calls resetEntries, which allocates the arrays the
        // entry loop below fills.
        createNameBox();
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration records = rs.enumerateRecords(null, null, false);
            if(records.numRecords() > 0) {
                // Takes the record the enumeration yields last. saveData leaves only one record,
                // so normally there is just one.
                byte[] data = records.nextRecord();
                while(records.hasNextElement()) {
                    data = records.nextRecord();
                }
                xorBuffer(data);
                DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
                // The first short must equal the record length that saveData patched in. readShort
                // is signed, so this only matches for records shorter than 32768 bytes.
                if (is.readShort()!= data.length) {
                    throw new IOException();
                }
                String name = is.readUTF(), email = is.readUTF();
                // A stored name or email that is non-empty and differs from the registered value
                // rejects the record.
                if (!((name.length() > 0 && !name.equals(registeredName)) ||
                    (email.length() > 0 && !email.equals(registeredEmail)))) {
                    String code = is.readUTF(),
                        imei = System.getProperty("com.siemens.IMEI");
                    // The data is kept when the IMEI property is absent, or when it equals the
                    // text stored at save time. A different handset's value forces a reset.
                    lang = imei == null ? 0 : imei.equals(code) ? 0 : 1;
                    is.readFully(keyBytes);
                    // Stored as whole seconds, so lastUpdate loses its milliseconds across a save
                    // and load.
                    lastUpdate = is.readInt() * 1000L;
                    entryCount = is.readInt();
                    bestScore = is.readInt();
                    level = is.readInt();
                    // A stored entryCount above maxEntries overruns the arrays. The exception then
                    // falls into the reset path.
                    for(int i = 0; i < entryCount; i++) {
                        entryNames[i] = is.readUTF();
                        entryScores[i] = is.readInt();
                    }
                    registered = is.readBoolean();
                    playerName = is.readUTF();
                    totalScore = is.readInt();
                    // read settings...
                    for (int i = is.readInt(); i > 0; i -= 1) {
                        settings.put(is.readUTF(), is.readUTF());
                    }
                } else {
                    throw new IOException();
                }
            }
            rs.closeRecordStore();
        } catch(Exception e) {
            try {
                if(rs != null) {
                    rs.closeRecordStore();
                }
            } catch(RecordStoreException jre) {
            }
            lang = 1;
        }
        if(lang != 0)  {
            resetEntries();
            for(int i = 0; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) 0;
            }
            saveData();
        }
    }

    /**
     * Serializes the fields in the order loadData reads them, scrambles the bytes, adds them as a
     * new record and then deletes every other record. Any failure sets saveFailed, which
     * checkReady reports at the next start.
     */
    public void saveData()
    {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bytes);
            // Placeholder for the total length, patched in big-endian once the size is known.
            os.writeShort(0);
            os.writeUTF(registeredName != null ? registeredName : "");
            os.writeUTF(registeredEmail != null ? registeredEmail : "");
            String imei = System.getProperty("com.siemens.IMEI");
            os.writeUTF(imei != null ? imei : "");
            os.write(keyBytes);
            os.writeInt((int) (lastUpdate / 1000));
            os.writeInt(entryCount);
            os.writeInt(bestScore);
            os.writeInt(level);
            for(int i = 0; i < entryCount; i++) {
                os.writeUTF(entryNames[i]);
                os.writeInt(entryScores[i]);
            }
            os.writeBoolean(registered);
            os.writeUTF(playerName != null ? playerName : "");
            os.writeInt(totalScore);
            os.writeInt(settings.size());
            if (!settings.isEmpty()) {
                Enumeration names = settings.keys();
                Enumeration values = settings.elements();
                while (names.hasMoreElements()) {
                    os.writeUTF((String) names.nextElement());
                    os.writeUTF((String) values.nextElement());
                }
            }
            byte[] data = bytes.toByteArray();
            data[0] = (byte) (data.length >> 8);
            data[1] = (byte) (data.length & 255);
            xorBuffer(data);
            rs = RecordStore.openRecordStore(storeName, true);
            // The new record is added before the old ones are deleted, so a failure in between
            // leaves at least one readable record.
            int newId = rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            rs = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration recEnum = rs.enumerateRecords(null, null, false);
            int recordsNum = rs.getNumRecords();
            for(int i = 0; i < recordsNum; i++) {
                int id = recEnum.nextRecordId();
                if (id != newId) {
                    rs.deleteRecord(id);
                }
            }
            rs.closeRecordStore();
        } catch(Exception e) {
            try {
                if(rs != null) {
                    rs.closeRecordStore();
                }
            } catch(RecordStoreException jre) {
            }
            saveFailed = true;
        }
    }
    boolean saveFailed = false;

    private String xorKey = "Afgh6Sg";

	// scrambles or unscrambles the stored record in place
	private final void xorBuffer(byte[] b)
    {
        byte[] key = xorKey.getBytes();
        for(int i = 0; i < b.length; i++)  {
            // Each byte is XORed with the key byte at i modulo the key length and with the low 8
            // bits of its index. XOR undoes itself, so the same call scrambles before saving and
            // unscrambles after loading.
            b[i] ^= key[i % key.length] ^ i;
        }
    }


    public Display display;

    /**
     * Checks three conditions in order and reports the first one that fails on an error form that
     * offers only Exit. The canvas check and canContinue both return true, so in practice only a
     * failed save blocks startup. It also sets display and exitCommand, which initMenus and
     * switchState rely on afterwards.
     */
    public boolean checkReady(Canvas screen)
	{
	    display = Display.getDisplay(this);
	    alert = new Alert(getMessage(25), "", null, null);
	    alert.setTimeout(60000);

        String errorMessage = null;
        if (!isCanvasReady(screen)) {
            errorMessage = getMessage(15) + " " + getMessage(17);
        } else if (!canContinue()) {
            errorMessage = takeResult();
            if (errorMessage == null) {
                errorMessage = getMessage(16) + " " + getMessage(17);
            }
        } else if(saveFailed) {
            errorMessage = getMessage(26);
        }

        // Created here, before the early return, because the error form needs it and initMenus
        // later puts it into mainCommands.
        exitCommand = new Command(getMessage(9), Command.CANCEL, 10);
        if (errorMessage != null) {
            Form form = new Form(getMessage(14));
            form.append(errorMessage);
            form.setCommandListener(this);
            form.addCommand(exitCommand);
            display.setCurrent(form);
            return false;
        }
        return true;
	}

    Hashtable settings = new Hashtable();

	Hashtable messages = new Hashtable(250);


	/**
	 * Reads a resource laid out as an int length followed by that many bytes. The prefix is not
	 * part of the returned array. The garbage collection before allocating makes room for a large
	 * array. Any Throwable, including running out of memory, gives null.
	 */
	public static byte[] readResourceBytes(Object managedObj, String resource)
    {
        try {
            DataInputStream in = new DataInputStream(managedObj.getClass().getResourceAsStream(resource));
            int size = in.readInt();
            System.gc();
            byte[] data = new byte[size];
            in.readFully(data);
            in.close();
            return data;
        } catch(Throwable t) {
            return null;
        }
    }

    /**
     * Copies up to the smaller of the stored length and the array size. Errors are ignored,
     * leaving the array as it was or partly filled.
     */
    public static void readResourceInto(Object managedObj, String resource, byte[] bytes)
    {
        DataInputStream in = new DataInputStream(managedObj.getClass().getResourceAsStream(resource));
        try {
            in.read(bytes, 0, Math.min(in.readInt(), bytes.length));
            in.close();
        } catch(Exception e) {
        }
    }


	static Object resourceOwner;
    static String resourcePath;
    static int recordLength;

    /**
     * Must be set before loadResourceFile runs. False makes every later lookup stream the resource
     * again instead of holding it in memory.
     */
    public static void setEmbedLoad(boolean value)
	{
		embedLoad = value;
	}

	static boolean embedLoad = true;

    static byte[] embeddedData;
    static byte[] recordIndex;
	static RecordStore recordStore;

    /**
     * Records the owner and path that openEntry falls back to, after dropping whatever the
     * previous file had loaded.
     */
    public static void loadResourceFile(Object managed, String resourceId)
    {
        releaseResources();
        resourceOwner = managed;
        resourcePath = resourceId;

        if(embedLoad) {
            embeddedData = readResourceBytes(resourceId, resourceId);
        }
    }

    /**
     * Clears both cached sources and closes the record store so the next load starts fresh.
     * recordStore itself keeps its reference.
     */
    public static void releaseResources()
    {
        embeddedData = null;
        recordIndex = null;
        if(recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch(Exception e) {
            }
        }
        System.gc();
    }

	/**
	 * Returns a stream positioned at the start of one entry and sets recordLength to the entry's
	 * size. It tries the in-memory copy first, then the record store through recordIndex pairs of
	 * (id, record id), then the JAR resource. It returns null when the id is absent or anything
	 * fails.
	 */
	public static InputStream openEntry(int resId)
	{
	    try {
            DataInputStream stream;
            if(embeddedData != null) {
                stream = new DataInputStream(new ByteArrayInputStream(embeddedData));
            } else if(recordStore != null) {
                int index = 0;
                while(((recordIndex[index] & 0xff) != resId) && index < recordIndex.length) {
                    index += 2;
                }
                if(index < recordIndex.length) {
                    return new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(recordIndex[index + 1] & 0xff)));
                } else {
                    return null;
                }
            } else {
                stream = new DataInputStream(resourceOwner.getClass().getResourceAsStream(resourcePath));
                // Skips the 4-byte total length prefix that readResourceBytes strips off when it
                // builds embeddedData, so both sources start at the entry count.
                stream.skip(4);
            }
            // directory of 9-byte entries: id, offset, length
            int entries = stream.read();
            int i = 0, id, offset, length;
            do {
                id = stream.readByte() & 255;
                offset = stream.readInt();
                length = stream.readInt();
            } while (++i < entries && id != resId);
            if (id != resId) {
                return null;
            }
            // Offsets count from the end of the directory. After matching the i-th entry, the
            // remaining entries - i directory rows are skipped and then the offset is skipped.
            stream.skip(9 * (entries - i) + offset);
            recordLength = length;
            return stream;
        } catch(Exception e) {
        }
        return null;
	}

    /**
     * Returns one entry's bytes. Here the record store is tried first, then the in-memory copy,
     * then a stream from openEntry. Any failure, including openEntry returning null, gives null.
     */
    public static byte[] readEntry(int resId)
    {
        try {
            if(recordStore != null) {
                int index = 0;
                while(((recordIndex[index] & 0xff) != resId) && index < recordIndex.length) {
                    index += 2;
                }
                if(index < recordIndex.length) {
                    return recordStore.getRecord(recordIndex[index + 1] & 0xff);
                }
                return null;
            }
            if(embeddedData != null) {
                int entries = embeddedData[0];
                int i = 0, base = 1, id, offset, length;
                do {
                    id = embeddedData[base] & 255;
                    // Decodes the same big-endian ints that readInt would, straight from the
                    // array.
                    offset = ((embeddedData[base + 1] & 255) << 24) | ((embeddedData[base + 2] & 255) << 16) | ((embeddedData[base + 3] & 255) << 8) | (embeddedData[base + 4] & 255);
                    length = ((embeddedData[base + 5] & 255) << 24) | ((embeddedData[base + 6] & 255) << 16) | ((embeddedData[base + 7] & 255) << 8) | (embeddedData[base + 8] & 255);
                    i++;
                    base += 9;
                } while (i < entries && id != resId);
                if(id != resId) {
                    return null;
                }
                // base - 9 * i is 1, so this adds 1 + 9 * entries, the start of the data area. For
                // example, with 2 entries and a match on the first, offset grows by 10 + 9 = 19.
                offset += base + (entries - i) * 9;
                byte[] entry = new byte[length];
                System.arraycopy(embeddedData, offset, entry, 0, length);
                return entry;
            }
            DataInputStream stream = (DataInputStream) openEntry(resId);
            byte[] entry = new byte[recordLength];
            stream.readFully(entry);
            stream.close();
            return entry;
        } catch(Exception e) {
        }
        return null;
    }

	static long randomSeed = System.currentTimeMillis();

	public static int nextRandom(int bound)
	{
		// Linear congruential step on the long seed. The mask keeps all 64 bits.
		randomSeed = (1091289595L * randomSeed + 2542161L) & ~0L;
		// Scales bits 16 to 31 of the seed into 0 to bound - 1 for a positive bound. For example,
		// with bound 10 a middle value of 32768 gives 5.
		return (int) ((((randomSeed >> 16) & 0xffffL) * bound) / 65536L);
	}

	public String playerName;

    public int maxEntries = 5;
	public int entryCount;
	public long lastUpdate;
	public String[] entryNames;
	public int[] entryScores;

	Alert alert;

    /**
     * Reads up to a CR or end of stream and drops any LF. A 0 or 1 starts a two-byte char: 0x01
     * followed by 0x41 gives 0x141. Immediate end of stream returns an empty string, the same as a
     * blank line.
     */
    public static String readLine(InputStreamReader in) throws IOException
	{
		StringBuffer line = new StringBuffer();
		for(int i = in.read(); i != -1 && i != '\r'; i = in.read()) {
			if(i == '\n') {
				continue;
			}
			if(i == 0 || i == 1) {
			    i = (i & 1) << 8 | in.read();
			}
			char[] c = new char[1];
			c[0] = (char) i;
			line.append(new String(c));
		}
		return line.toString();
	}

    /**
     * Builds the name entry box from messages, so loadStrings must already have run. The Save
     * command is added only when allowSaveCommand allows it. Every call also clears the score
     * table through resetEntries.
     */
    void createNameBox()
    {
        playerName = "";
        nameBox = new TextBox(getMessage(18), playerName, 12, TextField.EMAILADDR);
        if (allowSaveCommand()) {
            submitCommand = new Command(getMessage(20), Command.OK, 0);
            nameBox.addCommand(submitCommand);
        }
        okCommand = new Command(getMessage(21), Command.OK, 0);
        cancelCommand = new Command(getMessage(22), Command.BACK, 0);
        nameBox.addCommand(okCommand);
        nameBox.addCommand(cancelCommand);
        nameBox.setCommandListener(this);
        resetEntries();
    }

    public String getPlayerName()
	{
		return playerName;
	}

    public void setLevel(int i)
    {
        level = i;
    }

	/**
	 * New arrays are sized from maxEntries, so a change to maxEntries takes effect only at the
	 * next reset.
	 */
	public void resetEntries()
    {
        entryNames = new String[maxEntries];
        entryScores = new int[maxEntries];
        entryCount = 0;
        lastUpdate = System.currentTimeMillis();
    }

	/**
	 * Only a strictly higher score counts. A new best clears registered so the score is treated as
	 * not yet submitted.
	 */
	public final boolean updateBestScore(int score)
	{
	    if (score > bestScore) {
	        bestScore = score;
	        registered = false;
	        return true;
	    }
	    return false;
	}
	public int bestScore;

	/**
	 * Also receives every command that handleCommand has already dispatched. Commands that match
	 * none of the name box's own commands go on to handleInfoCommand.
	 */
	public void handleNameCommand(Command c, Displayable d)
	{
		if (c == submitCommand || c == okCommand) {
			playerName = filterName(nameBox.getString());
			// Length is checked after filtering, so "a b!c" becomes "abc" and passes, while "a!b"
			// becomes "ab" and is refused.
			if (playerName.length() < 3) {
				display.setCurrent(new Alert("Info", getMessage(23), null, null));
			} else {
				nextState = c == okCommand ? 2 : 1;
			}
		} else if(c == cancelCommand) {
			nextState = 3;
		} else {
		    handleInfoCommand(c, d);
		}
	}

	/**
	 * Keeps the table sorted by descending score. A new score goes after any equal ones. When the
	 * table is full, the lowest entry drops off, and a score not above the last entry returns
	 * false. For example, inserting 80 into 100, 80, 50 gives 100, 80, 80, 50.
	 */
	public boolean insertEntry(int score, String name)
	{
		int i = 0;
		while (i < entryCount && score <= entryScores[i]) {
            i++;
        }
		if (i == maxEntries) {
            return false;
        }
		if (entryCount < maxEntries) {
            entryCount++;
        }
		for (int j = entryCount - 1; j > i; j--) {
			entryNames[j] = entryNames[j - 1];
			entryScores[j] = entryScores[j - 1];
		}
		entryScores[i] = score;
		entryNames[i] = name;
		return true;
	}

	public void initTables()
	{
	    initCrcTable();
	}

	Image offscreenImage;

	/**
	 * Created once at the first canvas's size; later calls return the same image whatever canvas
	 * is passed.
	 */
	public Image getOffscreenImage(Canvas screen)
	{
	    if (offscreenImage == null)
            offscreenImage = Image.createImage(screen.getWidth(), screen.getHeight());
	    return offscreenImage;
	}

	public boolean isCanvasReady(Canvas screen)
    {
        return true;
    }

	public RaceCanvas getListScreen()
    {
        return listScreen;
    }

    /**
     * Stops the shared canvas's threads and the splash before switching, so only one screen
     * animates at a time. An unknown state only stops them.
     */
    public void switchState(int type)
    {
        listScreen.stopThreads();
        splashScreen.stop();
        currentState = type;
        switch (type) {
            case STATE_SPLASH:
                display.setCurrent(splashScreen); splashScreen.start();
                break;
            case STATE_MENU:
                listScreen.setCommands(mainCommands);
                listScreen.startMenu();
                display.setCurrent(listScreen);
                break;
            case STATE_RACE:
                // After a race has started, the menu's first slot offers resume instead of start.
                mainCommands[0] = resumeCommand;
                display.setCurrent(listScreen);
                listScreen.startGame();
                break;
            case STATE_HELP:
                display.setCurrent(listScreen);
                listScreen.startHelp();
                break;
            case STATE_RANKING:
                display.setCurrent(listScreen);
                listScreen.startScores();
                break;
            case STATE_OPTIONS:
                listScreen.setCommands(optionCommands);
                display.setCurrent(listScreen);
                listScreen.startMenu();
                break;
            default:
        }
    }

    public void startWorker()
    {
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Worker thread body: loads the canvas resources with the splash, then moves to the menu only
     * if the splash is still showing, so it does not override a screen the user has already
     * reached.
     */
    public void run()
    {
        listScreen.loadResources(splashScreen);
        if (display.getCurrent() == splashScreen) {
            showScreen(STATE_MENU);
        }
    }

    public Command exitCommand;

    /**
     * Dispatches the menu and option commands, then always passes the same command to
     * handleNameCommand as well.
     */
    public void handleCommand(Command c, Displayable d)
    {
        if (c == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        } else if (c == startCommand || c == continueCommand) {
            listScreen.ensureRaceReady();
            showScreen(STATE_RACE);
        } else if (c == resumeCommand) {
            showScreen(STATE_RACE);
        } else if (c == okMenuCommand || c == closeCommand) {
            showScreen(STATE_MENU);
        } else if (c == optionsCommand) {
            showScreen(STATE_OPTIONS);
        } else if (c == rankingCommand) {
            showScreen(STATE_RANKING);
        } else if (c == helpCommand) {
            showScreen(STATE_HELP);
        } else if (c == soundOnCommand) {
            setSound(true);
        } else if (c == soundOffCommand) {
            setSound(false);
        } else if (c == vibrateOnCommand) {
            setVibration(true);
        } else if (c == vibrateOffCommand) {
            setVibration(false);
        } else if (c == lightOnCommand) {
            setLight(true);
        } else if (c == lightOffCommand) {
            setLight(false);
        }
        handleNameCommand(c, d);
    }

    public boolean soundEnabled = true;
    public boolean vibrationEnabled = true;
    public boolean lightEnabled = true;

    /**
     * The option slot always shows the opposite action, so when sound is on the slot offers to
     * turn it off.
     */
    void setSound(boolean onOff)
    {
        soundEnabled = onOff;
        optionCommands[0] = onOff ? soundOffCommand : soundOnCommand;
        listScreen.setCommands(optionCommands);
    }

    void setVibration(boolean onOff)
    {
        vibrationEnabled = onOff;
        optionCommands[1] = onOff ? vibrateOffCommand : vibrateOnCommand;
        listScreen.setCommands(optionCommands);
    }

    /**
     * Besides swapping the command, switches the backlight through the canvas: level 99 when on, 0
     * when off.
     */
    void setLight(boolean onOff)
    {
        lightEnabled = onOff;
        if (onOff) {
            optionCommands[2] = lightOffCommand;
            listScreen.setLights(0, 99);
        } else {
            optionCommands[2] = lightOnCommand;
            listScreen.setLights(0, 0);
        }
        listScreen.setCommands(optionCommands);
    }

    /**
     * On a later call, such as after a pause, the existing screen is shown again in its saved
     * state. On the first call it creates the canvas, stops if checkReady fails, then builds all
     * commands, applies the saved option string and starts the splash.
     */
    public void initMenus()
    {
        initialize();
        if (listScreen != null) {
            showScreen(currentState);
        } else {
        	listScreen = getMainScreen();
        	if (!checkReady(listScreen)) {
        	    return;
        	}
            splashScreen = new SplashCanvas(this);

            startCommand = new Command(getMessage(31), Command.SCREEN, 0);
            continueCommand = new Command(getMessage(13), Command.SCREEN, 0);
            resumeCommand = new Command(getMessage(0), Command.SCREEN, 0);
            rankingCommand = new Command(getMessage(1), Command.SCREEN, 0);
            optionsCommand = new Command(getMessage(11), Command.OK, 0);
            helpCommand = new Command(getMessage(2), Command.SCREEN, 0);
            okMenuCommand = new Command("OK", Command.OK, 0);
            closeCommand = new Command(getMessage(12), Command.OK, 0);
            soundOnCommand = new Command(getMessage(3), Command.SCREEN, 3);
            soundOffCommand = new Command(getMessage(4), Command.SCREEN, 2);
            vibrateOnCommand = new Command(getMessage(5), Command.SCREEN, 5);
            vibrateOffCommand = new Command(getMessage(6), Command.SCREEN, 4);
            lightOnCommand = new Command(getMessage(7), Command.SCREEN, 7);
            lightOffCommand = new Command(getMessage(8), Command.SCREEN, 6);

            int index = 0;
            // Lite mode leaves out the ranking command, so it needs one slot less.
            mainCommands = new Command[liteMode ? 4 : 5];
            mainCommands[index++] = trialMode ? continueCommand : startCommand;
            if (!liteMode) {
                mainCommands[index++] = rankingCommand;
            }
            mainCommands[index++] = optionsCommand;
            mainCommands[index++] = helpCommand;
            mainCommands[index++] = exitCommand;

            index = 0;
            optionCommands = new Command[4];
            optionCommands[index++] = soundOffCommand;
            optionCommands[index++] = vibrateOffCommand;
            optionCommands[index++] = lightOffCommand;
            optionCommands[index++] = closeCommand;

            // Three '1' or '0' chars for sound, vibration and light, as destroyApp writes them.
            // "101" turns vibration off and the other two on.
            String config = getSetting("cfg");
            if (config != null) {
                setSound(config.charAt(0) == '1');
                setVibration(config.charAt(1) == '1');
                setLight(config.charAt(2) == '1');
            }

    		showScreen(STATE_SPLASH);
        }
    }

    /**
     * Stops the canvas and splash threads and saves the current option flags as "cfg". Passing
     * true makes the whole record get written, so pausing also saves the table.
     */
    public void destroyApp(boolean unconditional)
    {
        if (listScreen != null) {
            listScreen.stopThreads();
        }
        if (getListScreen() != null) {
            getListScreen().stopThreads();
        }
        if (splashScreen != null) {
            splashScreen.stop();
        }
        putSetting("cfg", (soundEnabled ? "1" : "0") +
            (vibrationEnabled ? "1" : "0") +
            (lightEnabled ? "1" : "0"), true);
    }

    public void pauseApp()
    {
        destroyApp(false);
    }

    public void prepareRuntime()
    {
        initTables();
    }

    /**
     * Creates the canvas once. listScreen and menuScreen end up referring to this same object.
     */
    public RaceCanvas getMainScreen()
    {
        if (menuScreen == null) {
            menuScreen = new RaceCanvas(this);
        }
        return menuScreen;
    }

    /**
     * The menu's sound is started only after the switch has set the canvas up for the menu.
     */
    public void showScreen(int state)
    {
        switchState(state);
        if (state == STATE_MENU) {
            menuScreen.playSound(menuScreen.engine, false);
        }
    }

    static final String NAME_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.@_-";

    /**
     * Keeps only letters, digits and ".@_-", removing spaces and any other character.
     */
    public String filterName(String name)
    {
        StringBuffer filtered = new StringBuffer();
        for (int i = 0; i < name.length(); ++i) {
            char ch = name.charAt(i);
            if (NAME_CHARS.indexOf(ch) != -1) {
                filtered.append(ch);
            }
        }
        return filtered.toString();
    }

    /**
     * Parallel to ESCAPE_CODES: the char at each index is replaced by the code at the same index,
     * so the two must stay the same length and order.
     */
    static final String ESCAPED_CHARS = "ÄäÖöÜüß@_-/";
    static final String[] ESCAPE_CODES = {"%C4", "%E4", "%D6", "%F6", "%DC", "%FC",
        "%DF", "%40", "%5F", "%2D", "%2F"};

    int dialogResult;
    public Command okCommand, cancelCommand, submitCommand;

    TextField nameField, emailField;
    Form settingsForm;
    public int level;

    /**
     * Listener for the forms built here. Submit checks that the name has at least 3 characters and
     * the email at least 3 with an '@'; on failure an alert is shown and the form returns. A valid
     * submit sets dialogResult to 1 and cancel sets it to 2. askNameAndSubmit polls that value.
     */
    public void commandAction(Command c, Displayable d)
    {
        if (c == submitCommand) {
            playerName = filterName(nameField.getString());
            email = filterName(emailField.getString());
            if (playerName.length() < 3 || email.length() < 3 || email.indexOf("@") == -1) {
                display.setCurrent(new Alert(getMessage(14), getMessage(204), null, AlertType.ERROR), settingsForm);
            } else if (c == submitCommand) {
                dialogResult = 1;
            }
        } else if (c == cancelCommand) {
            dialogResult = 2;
        } else {
            handleCommand(c, d);
        }
    }

    /**
     * Asks for a name and email after a race, inserts the score locally, optionally submits it,
     * saves and shows the ranking. It sleeps until commandAction sets dialogResult. It has to run
     * off the UI event thread, because the commands that end the wait are delivered on that
     * thread.
     */
    public void askNameAndSubmit()
    {
        mainCommands[0] = startCommand;
        int score = menuScreen.getScore();
        updateBestScore(score);
        dialogResult = 0;
        settingsForm = new Form(getMessage(201));
        settingsForm.append(nameField = new TextField(getMessage(202), playerName, 12, TextField.ANY));
        settingsForm.append(emailField = new TextField(getMessage(203), email, 80, TextField.EMAILADDR));
        settingsForm.addCommand(submitCommand);
        settingsForm.addCommand(cancelCommand);
        settingsForm.setCommandListener(this);
        display.setCurrent(settingsForm);
        try {
            // Polls every 250 ms. An interrupt returns at once, without inserting or saving the
            // score.
            while (dialogResult == 0) {
                Thread.sleep(250);
            }
        } catch (Exception e) {
            return;
        }
        try {
            Thread.sleep(20);
        }
        catch (Exception e) {
        }
        // Discards any message left over from an earlier submit.
        takeResult();
        insertEntry(score, playerName);
        // On a successful submit, the server's table replaces the local one, including the entry
        // just inserted. registered records whether that submit worked.
        if (dialogResult == 1) {
            putSetting("email", email, false);
            registered = submitHighscore(score, false);
            takeResult();
        }
        saveData();
        showScreen(STATE_RANKING);
    }

    Gauge progressGauge;
    Displayable currentScreen;

    /**
     * Turning embedded loading off makes resource lookups stream from the JAR instead of keeping
     * the whole file in memory. The email falls back to a fixed default when none has been saved.
     */
    public void startApp(){
		setEmbedLoad(false);
		initMenus();
		if (splashScreen != null) {
			splashScreen.setColors(RaceCanvas.textHighlight, -1);
		}
		email = getSetting("email");
		if (email == null) email = "name@isp.de";
    }
    String email;

    public String getEmail()
    {
        return email;
    }

	/**
	 * The CRC table is built here, so it is ready before any submit.
	 */
	public HighScoreMidlet()
	{
	    trialMode = false;
		liteMode = false;
	    registered = true;
		prepareRuntime();
	}

    public String aboutText = "\n(c) 2002\nSample Soft GmbH\n\nwww.samplesoft.example\n\nVersion: ";
}
