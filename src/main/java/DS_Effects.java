/*
 * Shows a virtual fish's five stats as bars and acts on key presses. The stats live in static
 * fields of VirtualFish. Each stat is a stored level plus the time it was last reset. The current
 * value is worked out from the clock whenever it is read, so nothing counts down in the
 * background. A background thread calls update once a second to set the sick flag and growth
 * stage, then repaints. The 4 and 6 keys cycle through the actions, and the 5 key applies the
 * selected one unless the fish is dead.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class DS_Effects extends Canvas implements Runnable {
    /**
     * Top of every stat's range; actions reset a stat to this value, and paint scales bars against
     * it.
     */
    static final int FULL = 34;
    static final long HOUR = 3600000L;
    static final long DAY = 24 * HOUR;

    VirtualFish midlet;
    Display display;
    /**
     * Cleared by stop to end the run loop; volatile so the loop thread sees the change.
     */
    volatile Thread thread;
    /**
     * Index into actions, always kept in 0..4 by the modulo steps in keyPressed.
     */
    int selected = 0;

    String[] actions = {"Feed", "Play", "Heal", "Clean", "Sleep"};
    /**
     * Order must match the levels array built in paint.
     */
    String[] labels = {"Food", "Fun", "Health", "Energy", "Hygiene"};

    public DS_Effects(VirtualFish midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
    }

    void start() {
        display.setCurrent(this);
        thread = new Thread(this);
        thread.start();
    }

    void stop() {
        thread = null;
        midlet.saveState();
    }

    public void run() {
        Thread current = Thread.currentThread();
        // Exits once stop sets thread to null or start replaces it with a new thread.
        while (thread == current) {
            update(System.currentTimeMillis());
            repaint();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * A stat holds its level as of its "last" time and loses one point for each whole hour since.
     */
    int level(int value, long last, long now) {
        // Integer division drops partial hours, so 34 after 5.5 hours reads 29.
        long level = value - (now - last) / HOUR;
        return level < 0 ? 0 : (int) level;
    }

    int energyLevel(long now) {
        if (VirtualFish.sleeping == 1) {
            // While asleep, energy rises one point per hour instead of falling, capped at FULL.
            long level = VirtualFish.energy + (now - VirtualFish.lastSleptTime) / HOUR;
            return level > FULL ? FULL : (int) level;
        }
        return level(VirtualFish.energy, VirtualFish.lastSleptTime, now);
    }

    boolean dead(long now) {
        // Food hits zero food hours after feeding, and the fish dies 12 hours later. With food 5
        // that is 17 hours, or after 12 hours of sickness.
        return now >= VirtualFish.lastFedTime + (VirtualFish.food + 12) * HOUR
            || (VirtualFish.sick == 1 && now >= VirtualFish.lastSickTime + 12 * HOUR);
    }

    void update(long now) {
        // lastSickTime is set only on the change from well to sick, so the 12-hour sickness limit
        // in dead is not restarted each second.
        if (VirtualFish.sick == 0
            && (level(VirtualFish.health, VirtualFish.lastHealedTime, now) == 0
                || level(VirtualFish.hygiene, VirtualFish.lastCleanedTime, now) == 0)) {
            VirtualFish.sick = 1;
            VirtualFish.lastSickTime = now;
        }
        // One stage per whole day since startTime, capped at 3: 47 hours gives 1 + 1 = 2.
        VirtualFish.stage = (int) Math.min(3, 1 + (now - VirtualFish.startTime) / DAY);
    }

    protected void keyPressed(int keyCode) {
        long now = System.currentTimeMillis();
        if (keyCode == KEY_NUM4) {
            // Adding length - 1 instead of subtracting 1 keeps the result non-negative, so 0 wraps
            // to 4, which is Sleep.
            selected = (selected + actions.length - 1) % actions.length;
        }
        else if (keyCode == KEY_NUM6) {
            selected = (selected + 1) % actions.length;
        }
        else if (keyCode == KEY_NUM5 && !dead(now)) {
            switch (selected) {
            case 0:
                VirtualFish.food = FULL;
                VirtualFish.lastFedTime = now;
                break;
            case 1:
                VirtualFish.fun = FULL;
                VirtualFish.lastPlayedTime = now;
                break;
            case 2:
                VirtualFish.health = FULL;
                VirtualFish.lastHealedTime = now;
                VirtualFish.sick = 0;
                break;
            case 3:
                VirtualFish.hygiene = FULL;
                VirtualFish.lastCleanedTime = now;
                break;
            case 4:
                // Banks the energy gained or lost so far before moving the timestamp; otherwise
                // the hours since the last toggle would be lost.
                VirtualFish.energy = energyLevel(now);
                VirtualFish.lastSleptTime = now;
                VirtualFish.sleeping = 1 - VirtualFish.sleeping;
                break;
            }
        }
        repaint();
    }

    protected void paint(Graphics g) {
        long now = System.currentTimeMillis();
        int w = getWidth();
        int h = getHeight();
        int fh = g.getFont().getHeight();
        int[] levels = {
            level(VirtualFish.food, VirtualFish.lastFedTime, now),
            level(VirtualFish.fun, VirtualFish.lastPlayedTime, now),
            level(VirtualFish.health, VirtualFish.lastHealedTime, now),
            energyLevel(now),
            level(VirtualFish.hygiene, VirtualFish.lastCleanedTime, now)
        };

        g.setColor(0x0066CC);
        g.fillRect(0, 0, w, h);

        g.setColor(0xFFFFFF);
        for (int i = 0; i < levels.length; i++) {
            int y = 2 + i * (fh + 2);
            g.drawString(labels[i], 2, y, Graphics.TOP | Graphics.LEFT);
            g.drawRect(w / 2, y + 2, w / 2 - 3, fh - 4);
            // Fill width is proportional to level; with w = 176 the bar is 85 wide, and level 17
            // fills 42.
            g.fillRect(w / 2, y + 2, (w / 2 - 3) * levels[i] / FULL, fh - 4);
        }
        g.drawString("< " + actions[selected] + " >", w / 2, h - 2, Graphics.BOTTOM | Graphics.HCENTER);

        // The fish grows with each stage: grey when dead, green when sick, orange when well.
        boolean dead = dead(now);
        int size = 20 * VirtualFish.stage;
        int x = w / 2 - size / 2;
        // Centres the fish between the bottom of the fifth bar row and the top of the action line.
        int y = (2 + 5 * (fh + 2) + h - fh) / 2;
        g.setColor(dead ? 0x808080 : VirtualFish.sick == 1 ? 0x66CC33 : 0xFF8800);
        g.fillArc(x, y - size / 4, size, size / 2, 0, 360);
        g.fillTriangle(x + size - 2, y, x + size + size / 3, y - size / 4, x + size + size / 3, y + size / 4);

        // Eye sits a quarter of the body length from its left edge, slightly above centre.
        int ex = x + size / 4;
        int ey = y - size / 12;
        g.setColor(0x000000);
        if (dead) {
            g.drawLine(ex - 2, ey - 2, ex + 2, ey + 2);
            g.drawLine(ex - 2, ey + 2, ex + 2, ey - 2);
        }
        else if (VirtualFish.sleeping == 1) {
            g.drawLine(ex - 2, ey, ex + 2, ey);
            g.setColor(0xFFFFFF);
            g.drawString("Zz", x + size, y - size / 4, Graphics.BOTTOM | Graphics.LEFT);
        }
        else {
            g.fillArc(ex - 2, ey - 2, 5, 5, 0, 360);
        }
    }
}
