/*
 * Runs a virtual pet as a MIDlet: the constructor seeds five stats with random values, restores
 * saved stats and timestamps from a record store, then builds and starts the DS_Effects screen and
 * attaches the Instructions, About and Quit commands. Pet state lives in static fields, so there
 * is one copy for the whole MIDlet. loadState reads fifteen records by fixed IDs, and saveState
 * rewrites them by deleting and recreating the store so the IDs line up again. Timestamps go
 * through writeLong and readLong as eight little-endian bytes, while each stat and flag is a
 * single byte.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class VirtualFish extends MIDlet implements CommandListener {
    static Random random = new Random();
    
    Display display;
    DS_Effects effects;
    
    private Command quitCommand;
    private Command instructionsCommand;
    private Command aboutCommand;

    /**
     * The constructor replaces these starting values with random ones before loadState runs. Each
     * stat is persisted as one byte, so it round-trips only while it lies in -128..127.
     */
    static int food = 34;
    static int fun = 34;
    static int health = 34;
    static int energy = 34;
    static int hygiene = 34;

    /**
     * Times are milliseconds from System.currentTimeMillis. timeOffset is 28,800,000 ms, which is
     * eight hours; a new pet's last-action times are set that far in the past.
     */
    static long startTime = 0L;
    static long timeOffset = 28800000L;
    static long lastFedTime = 0L;
    static long lastPlayedTime = 0L;
    static long lastHealedTime = 0L;
    static long lastCleanedTime = 0L;
    static long lastSleptTime = 0L;
    static long lastSickTime = 0L;
    
    /**
     * Stored as single bytes, like the stats.
     */
    static int stage = 1;
    static int sleeping = 0;
    static int sick = 0;

    String aboutText = "Powered by\nAcme Works\nwww.acmeworks.example\n";
    String instructionsText = "The objective is to take care your pet.\nYour pet will die if you let it starving or sick for many hours.\n\nControls:\nKeys '4' and '6' to navigate.\nKey '5' to execute an action.";
    String quitLabel = "Quit";
    String aboutLabel = "About";
    String instructionsLabel = "Instructions";
    String appName = "VirtualFish";
    String storeName = appName + "Par";
    
    /**
     * Reopened at the start of each load or save and closed at the end, so the store is not kept
     * open between calls.
     */
    static RecordStore recordStore;
    
    /**
     * Record IDs follow the order of the addRecord calls in saveState, which adds the fifteen
     * values in exactly this order, so a newly created store gives them IDs 1 to 15. Reordering
     * either list breaks loading.
     */
    int foodRecord = 1;
    int funRecord = 2;
    int healthRecord = 3;
    int energyRecord = 4;
    int hygieneRecord = 5;
    int startTimeRecord = 6;
    int lastFedRecord = 7;
    int lastPlayedRecord = 8;
    int lastHealedRecord = 9;
    int lastCleanedRecord = 10;
    int lastSleptRecord = 11;
    int lastSickRecord = 12;
    int stageRecord = 13;
    int sleepingRecord = 14;
    int sickRecord = 15;
    
    public VirtualFish() {
        recordStore = null;
        quitCommand = new Command(quitLabel, Command.SCREEN, 0);
        aboutCommand = new Command(aboutLabel, Command.SCREEN, 0);
        instructionsCommand = new Command(instructionsLabel, Command.SCREEN, 0);
        
        display = Display.getDisplay(this);
        
        // nextInt() % 8 lies in -7..7 and Math.abs maps it to 0..7, so each stat starts in 26..33.
        // For example, a remainder of -5 gives 26 + 5 = 31.
        food = 26 + Math.abs(random.nextInt() % 8);
        fun = 26 + Math.abs(random.nextInt() % 8);
        health = 26 + Math.abs(random.nextInt() % 8);
        energy = 26 + Math.abs(random.nextInt() % 8);
        hygiene = 26 + Math.abs(random.nextInt() % 8);
        
        // Must follow the random seeding: for an empty store, loadState copies these values into
        // its buffers and back, so the random stats survive.
        loadState();

        // Built after loadState, so by the time it starts, the static pet fields already hold
        // restored or new values.
        effects = new DS_Effects(this, display);
        
        effects.start();
        
        effects.addCommand(instructionsCommand);
        effects.addCommand(aboutCommand);
        effects.addCommand(quitCommand);
        effects.setCommandListener(this);
    }
    
    /**
     * Each buffer is either replaced by the stored bytes or filled from the current fields, so the
     * single copy-back after the try serves both paths.
     */
    void loadState() {
        byte[] fd = new byte[1];
        byte[] fu = new byte[1];
        byte[] hl = new byte[1];
        byte[] en = new byte[1];
        byte[] hy = new byte[1];
        byte[] st = new byte[8];
        byte[] lf = new byte[8];
        byte[] lp = new byte[8];
        byte[] lh = new byte[8];
        byte[] lc = new byte[8];
        byte[] ls = new byte[8];
        byte[] ly = new byte[8];
        byte[] sg = new byte[1];
        byte[] sp = new byte[1];
        byte[] sk = new byte[1];
        
        try {
            // Passing true creates the store if it is absent.
            recordStore = RecordStore.openRecordStore(storeName, true);
            
            // Any record is taken to mean a full save exists. A missing ID makes getRecord throw a
            // RecordStoreException subclass, which lands in the catch.
            if (recordStore.getNumRecords() > 0) {
                fd = recordStore.getRecord(foodRecord);
                fu = recordStore.getRecord(funRecord);
                hl = recordStore.getRecord(healthRecord);
                en = recordStore.getRecord(energyRecord);
                hy = recordStore.getRecord(hygieneRecord);
                st = recordStore.getRecord(startTimeRecord);
                lf = recordStore.getRecord(lastFedRecord);
                lp = recordStore.getRecord(lastPlayedRecord);
                lh = recordStore.getRecord(lastHealedRecord);
                lc = recordStore.getRecord(lastCleanedRecord);
                ls = recordStore.getRecord(lastSleptRecord);
                ly = recordStore.getRecord(lastSickRecord);
                sg = recordStore.getRecord(stageRecord);
                sp = recordStore.getRecord(sleepingRecord);
                sk = recordStore.getRecord(sickRecord);
            }
            else {
                // New pet: nothing is written to the store here, and it stays empty until
                // saveState adds the records. lastSickTime is encoded at its current field value.
                fd[0] = (byte)food;
                fu[0] = (byte)fun;
                hl[0] = (byte)health;
                en[0] = (byte)energy;
                hy[0] = (byte)hygiene;
                startTime = System.currentTimeMillis();
                // Sets all five action times to eight hours before now. For example, at now =
                // 100,000,000 ms they become 71,200,000.
                lastSleptTime = lastCleanedTime = lastHealedTime = lastPlayedTime = lastFedTime = System.currentTimeMillis() - timeOffset;
                writeLong(st, startTime);
                writeLong(lf, lastFedTime);
                writeLong(lp, lastPlayedTime);
                writeLong(lh, lastHealedTime);
                writeLong(lc, lastCleanedTime);
                writeLong(ls, lastSleptTime);
                writeLong(ly, lastSickTime);
                sg[0] = (byte)stage;
                sp[0] = (byte)sleeping;
                sk[0] = (byte)sick;
            }
            
            recordStore.closeRecordStore();
        } catch (RecordStoreException rse) {
            // The store could not be opened or read: start a new pet, as for an empty store,
            // rather than one with every field at 0.
            startTime = System.currentTimeMillis();
            lastSleptTime = lastCleanedTime = lastHealedTime = lastPlayedTime = lastFedTime = startTime - timeOffset;
            return;
        }
        
        // Widening a byte keeps its sign, so a stored value above 127 would come back negative.
        food = fd[0];
        fun = fu[0];
        health = hl[0];
        energy = en[0];
        hygiene = hy[0];
        startTime = readLong(st);
        lastFedTime = readLong(lf);
        lastPlayedTime = readLong(lp);
        lastHealedTime = readLong(lh);
        lastCleanedTime = readLong(lc);
        lastSleptTime = readLong(ls);
        lastSickTime = readLong(ly);
        stage = sg[0];
        sleeping = sp[0];
        sick = sk[0];
    }
    
    /**
     * Encodes every field into fresh buffers first, then writes them. Any RecordStoreException is
     * dropped and the method returns without retrying.
     */
    void saveState() {
        byte[] fd = new byte[1];
        byte[] fu = new byte[1];
        byte[] hl = new byte[1];
        byte[] en = new byte[1];
        byte[] hy = new byte[1];
        byte[] st = new byte[8];
        byte[] lf = new byte[8];
        byte[] lp = new byte[8];
        byte[] lh = new byte[8];
        byte[] lc = new byte[8];
        byte[] ls = new byte[8];
        byte[] ly = new byte[8];
        byte[] sg = new byte[1];
        byte[] sp = new byte[1];
        byte[] sk = new byte[1];
        
        fd[0] = (byte)food;
        fu[0] = (byte)fun;
        hl[0] = (byte)health;
        en[0] = (byte)energy;
        hy[0] = (byte)hygiene;
        writeLong(st, startTime);
        writeLong(lf, lastFedTime);
        writeLong(lp, lastPlayedTime);
        writeLong(lh, lastHealedTime);
        writeLong(lc, lastCleanedTime);
        writeLong(ls, lastSleptTime);
        writeLong(ly, lastSickTime);
        sg[0] = (byte)stage;
        sp[0] = (byte)sleeping;
        sk[0] = (byte)sick;
        
        try {
            // Passing false requires the store to exist already, otherwise openRecordStore throws
            // and nothing is saved. loadState creates the store, so it has to run first.
            recordStore = RecordStore.openRecordStore(storeName, false);
            
            // An empty store, as loadState leaves it for a new pet, takes the records directly.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(fd, 0, fd.length);
                recordStore.addRecord(fu, 0, fu.length);
                recordStore.addRecord(hl, 0, hl.length);
                recordStore.addRecord(en, 0, en.length);
                recordStore.addRecord(hy, 0, hy.length);
                recordStore.addRecord(st, 0, st.length);
                recordStore.addRecord(lf, 0, lf.length);
                recordStore.addRecord(lp, 0, lp.length);
                recordStore.addRecord(lh, 0, lh.length);
                recordStore.addRecord(lc, 0, lc.length);
                recordStore.addRecord(ls, 0, ls.length);
                recordStore.addRecord(ly, 0, ly.length);
                recordStore.addRecord(sg, 0, sg.length);
                recordStore.addRecord(sp, 0, sp.length);
                recordStore.addRecord(sk, 0, sk.length);
            }
            else {
                // Records already exist, so the store is closed, deleted and recreated; a new
                // store numbers records from 1 again, keeping the IDs equal to foodRecord through
                // sickRecord. It must be closed first because an open store cannot be deleted.
                recordStore.closeRecordStore();
    
                RecordStore.deleteRecordStore(storeName);
                
                recordStore = RecordStore.openRecordStore(storeName, true);
                
                recordStore.addRecord(fd, 0, fd.length);
                recordStore.addRecord(fu, 0, fu.length);
                recordStore.addRecord(hl, 0, hl.length);
                recordStore.addRecord(en, 0, en.length);
                recordStore.addRecord(hy, 0, hy.length);
                recordStore.addRecord(st, 0, st.length);
                recordStore.addRecord(lf, 0, lf.length);
                recordStore.addRecord(lp, 0, lp.length);
                recordStore.addRecord(lh, 0, lh.length);
                recordStore.addRecord(lc, 0, lc.length);
                recordStore.addRecord(ls, 0, ls.length);
                recordStore.addRecord(ly, 0, ly.length);
                recordStore.addRecord(sg, 0, sg.length);
                recordStore.addRecord(sp, 0, sp.length);
                recordStore.addRecord(sk, 0, sk.length);
            }
            
            recordStore.closeRecordStore();
        } catch (RecordStoreException rse) {
        }
    }

    /**
     * Commands are matched by identity with the three created in the constructor. The About and
     * Instructions alerts stay up until dismissed, after which the display returns to the screen
     * that was showing.
     */
    public void commandAction(Command c, Displayable s) {
        if (c == quitCommand) {
            destroyApp(true);
        }
        else if (c == aboutCommand) {
            Alert alert = new Alert(appName);
            alert.setString(aboutText);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert);
        }
        else if (c == instructionsCommand) {
            Alert alert = new Alert(appName);
            alert.setString(instructionsText);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert);
        }
    }

    /**
     * Clears the screen and stops the effects object before notifyDestroyed tells the application
     * manager the MIDlet has ended. The unconditional flag is not consulted.
     */
    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        effects.stop();
        notifyDestroyed();
    }

    /**
     * notifyPaused tells the application manager that the MIDlet has entered the paused state.
     */
    public void pauseApp() {
        notifyPaused();
    }
    
    /**
     * Writes value little-endian into the first eight bytes of b, which must hold at least eight.
     * For example, 0x0102 gives b[0]=2, b[1]=1 and zero in the rest.
     */
    void writeLong(byte[] b, long value) {
        b[0] = (byte) (value  & 0xFF);
        b[1] = (byte) ((value >> 8)  & 0xFF);
        b[2] = (byte) ((value >> 16) & 0xFF);
        b[3] = (byte) ((value >> 24) & 0xFF);
        b[4] = (byte) ((value >> 32) & 0xFF);
        b[5] = (byte) ((value >> 40) & 0xFF);
        b[6] = (byte) ((value >> 48) & 0xFF);
        b[7] = (byte) ((value >> 56) & 0xFF);
    }
    
    /**
     * All setup happens in the constructor, so nothing runs here, including on resume after a
     * pause.
     */
    public void startApp() throws MIDletStateChangeException {
    }

    /**
     * Inverse of writeLong. Each signed byte is lifted to 0..255 before it is shifted into place
     * (a stored -1 becomes 255), so readLong returns the value writeLong encoded. The top byte
     * shifted by 56 restores the sign of negative values.
     */
    long readLong(byte[] b) {
        long value0 = b[0]; if (value0 < 0) value0 += 256;
        long value1 = b[1]; if (value1 < 0) value1 += 256;
        long value2 = b[2]; if (value2 < 0) value2 += 256;
        long value3 = b[3]; if (value3 < 0) value3 += 256;
        long value4 = b[4]; if (value4 < 0) value4 += 256;
        long value5 = b[5]; if (value5 < 0) value5 += 256;
        long value6 = b[6]; if (value6 < 0) value6 += 256;
        long value7 = b[7]; if (value7 < 0) value7 += 256;
        
        long result = value0;
        result += (value1 << 8);
        result += (value2 << 16);
        result += (value3 << 24);
        result += (value4 << 32);
        result += (value5 << 40);
        result += (value6 << 48);
        result += (value7 << 56);
        
        return result;
    }
}
