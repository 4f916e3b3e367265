/*
 * Starts the VirtualFish MIDlet in headless MicroEmulator and takes its DS_Effects canvas. Every
 * stat is reset to FULL, stamped with one shared now. Tests then drive the canvas through keys,
 * its update method, or the emulator's menu commands, and check the static VirtualFish fields. The
 * fixed now makes the hour arithmetic in each assertion exact. stopMIDlet stops the canvas thread
 * after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Runs VirtualFish headless in MicroEmulator, a fresh MIDlet and memory record store per test. */
public class VirtualFishTest {
    static final int FULL = DS_Effects.FULL;
    static final long HOUR = DS_Effects.HOUR;

    VirtualFish fish;
    DS_Effects effects;
    long now;

    @Before
    public void startMIDlet() throws InterruptedException {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "VirtualFish"});
        fish = (VirtualFish) MIDletBridge.getCurrentMIDlet();
        effects = fish.effects;
        // The stats are set only after the canvas is showing, so each test begins from full stats
        // at the same now.
        shown(DS_Effects.class);
        now = System.currentTimeMillis();
        VirtualFish.food = VirtualFish.fun = VirtualFish.health = VirtualFish.energy = VirtualFish.hygiene = FULL;
        VirtualFish.startTime = VirtualFish.lastFedTime = VirtualFish.lastPlayedTime = now;
        VirtualFish.lastHealedTime = VirtualFish.lastCleanedTime = VirtualFish.lastSleptTime = now;
        VirtualFish.sick = VirtualFish.sleeping = 0;
    }

    @After
    public void stopMIDlet() {
        // Ends the canvas refresh thread and saves state, so no thread outlives the test.
        effects.stop();
    }

    /** Picks the command from the menu as the emulator shows it and fires it. */
    void menu(String label) {
        DisplayAccess access = MIDletBridge.getMIDletAccess(fish).getDisplayAccess();
        Vector commands = access.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            // Matches by the label the emulator shows, so a renamed command fails with
            // AssertionError rather than being skipped.
            if (c.getLabel().equals(label)) {
                access.commandAction(c, access.getCurrent());
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Waits for the display, which changes screens on its event thread. */
    Displayable shown(Class type) throws InterruptedException {
        // Polls up to 200 times at 10 ms, about two seconds. It returns whatever is current even
        // on timeout, so a caller's cast or assertSame fails then.
        for (int i = 0; i < 200 && !type.isInstance(fish.display.getCurrent()); i++) {
            Thread.sleep(10);
        }
        return fish.display.getCurrent();
    }

    void act(int action) {
        // Sets the selection directly instead of pressing 4 or 6, then presses 5 to apply it.
        effects.selected = action;
        effects.keyPressed(Canvas.KEY_NUM5);
    }

    @Test
    public void instructionsAndAboutShowTheirTexts() throws InterruptedException {
        menu("Instructions");
        assertEquals(fish.instructionsText, ((Alert) shown(Alert.class)).getString());
        menu(Alert.DISMISS_COMMAND.getLabel());
        assertSame(effects, shown(DS_Effects.class));
        menu("About");
        assertEquals(fish.aboutText, ((Alert) shown(Alert.class)).getString());
    }

    @Test
    public void quitSavesThePetForTheNextStart() {
        VirtualFish.food = 20;
        VirtualFish.lastFedTime = now - 3 * HOUR;
        VirtualFish.sleeping = 1;
        menu("Quit");
        // Quit must have replaced the current MIDlet, showing the app was destroyed and its state
        // saved.
        assertTrue(MIDletBridge.getCurrentMIDlet() != fish);
        // Clobbers the saved fields so that loadState must restore each one from the record store.
        VirtualFish.food = 0;
        VirtualFish.lastFedTime = 0;
        VirtualFish.sleeping = 0;
        VirtualFish.startTime = 0;
        fish.loadState();
        assertEquals(20, VirtualFish.food);
        assertEquals(now - 3 * HOUR, VirtualFish.lastFedTime);
        assertEquals(1, VirtualFish.sleeping);
        assertEquals(now, VirtualFish.startTime);
        assertEquals(FULL, VirtualFish.hygiene);
    }

    @Test
    public void keysChooseAndDoTheAction() {
        VirtualFish.food = 10;
        VirtualFish.lastFedTime = now - HOUR;
        effects.selected = 0;
        // From Feed, 4 wraps backward to Sleep. The 6 below returns to Feed, and 1 is ignored, so
        // 5 feeds.
        effects.keyPressed(Canvas.KEY_NUM4);
        assertEquals("Sleep", effects.actions[effects.selected]);
        effects.keyPressed(Canvas.KEY_NUM6);
        effects.keyPressed(Canvas.KEY_NUM1);
        effects.keyPressed(Canvas.KEY_NUM5);
        assertEquals(FULL, VirtualFish.food);
        assertTrue(VirtualFish.lastFedTime >= now);
        effects.keyPressed(Canvas.KEY_NUM6);
        assertEquals("Play", effects.actions[effects.selected]);
    }

    @Test
    public void sleepKeepsEnergyLevelAndWakingAddsTheHoursSlept() {
        VirtualFish.energy = 30;
        // Awake for 5 hours and 1 second: 30 - 5 = 25 is banked when sleep starts.
        VirtualFish.lastSleptTime = now - 5 * HOUR - 1000;
        act(4);
        assertEquals(1, VirtualFish.sleeping);
        assertEquals(25, VirtualFish.energy);
        VirtualFish.lastSleptTime = now - 3 * HOUR;
        // Three hours asleep: 25 + 3 = 28 on waking.
        act(4);
        assertEquals(0, VirtualFish.sleeping);
        assertEquals(28, VirtualFish.energy);
        VirtualFish.sleeping = 1;
        VirtualFish.lastSleptTime = now - 20 * HOUR;
        // Twenty hours asleep would give 48, capped at FULL.
        act(4);
        assertEquals(FULL, VirtualFish.energy);
    }

    @Test
    public void fallsSickAtNoHealthOrHygieneAndHealCures() {
        // Health 34 after 33 hours reads 1, not sick; at 34 hours it reads 0.
        VirtualFish.lastHealedTime = now - 33 * HOUR;
        effects.update(now);
        assertEquals(0, VirtualFish.sick);
        VirtualFish.lastHealedTime = now - 34 * HOUR;
        effects.update(now);
        assertEquals(1, VirtualFish.sick);
        assertTrue(VirtualFish.lastSickTime >= now);
        act(2);
        assertEquals(0, VirtualFish.sick);
        assertEquals(FULL, VirtualFish.health);
        VirtualFish.hygiene = 5;
        // Hygiene 5 after 6 hours clamps to 0, which is enough to fall sick.
        VirtualFish.lastCleanedTime = now - 6 * HOUR;
        effects.update(now);
        assertEquals(1, VirtualFish.sick);
    }

    @Test
    public void deadFishIgnoresActions() {
        VirtualFish.food = 5;
        // Food 5 gives 5 + 12 = 17 hours to live, so at 16 hours feeding still works.
        VirtualFish.lastFedTime = now - 16 * HOUR;
        act(0);
        assertEquals(FULL, VirtualFish.food);

        VirtualFish.food = 5;
        VirtualFish.lastFedTime = now - 17 * HOUR;
        act(0);
        assertEquals(5, VirtualFish.food);

        VirtualFish.lastFedTime = now;
        VirtualFish.sick = 1;
        // Twelve hours of sickness kills even a freshly fed fish, so Heal is ignored.
        VirtualFish.lastSickTime = now - 12 * HOUR;
        act(2);
        assertEquals(1, VirtualFish.sick);
    }

    @Test
    public void stageGrowsADayAtATimeUpToThree() {
        // Forty-seven hours is one whole day, giving stage 2; 30 days caps at 3.
        VirtualFish.startTime = now - 47 * HOUR;
        effects.update(now);
        assertEquals(2, VirtualFish.stage);
        VirtualFish.startTime = now - 30 * DS_Effects.DAY;
        effects.update(now);
        assertEquals(3, VirtualFish.stage);
    }
}
