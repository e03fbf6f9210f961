/*
 * Checks what the game keeps in its record store. Exiting saves progress, sound and the name, and
 * a second MIDlet, loaded by its own class loader, reads the same values back. A store missing its
 * record is dropped, while the values in memory stay. Methods run in name order, so the
 * damaged-store test comes before the exit test.
 */
package fensaro;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import unnamed.*;

/**
 * Jobs 6 and 16: leaving the game, and what it saved read back at the next start (last, as it
 * closes this phone's MIDlet).
 */
@RunWith(Phone.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    @Test
    public void exitAsksThenSavesAndTheNextStartReadsItBack() throws Exception {
        restartMenus();
        // Row 3 turns sound on, and the next start must read that setting back.
        key(DOWN, DOWN, DOWN, FIRE);
        set(GameScreen2.class, "levelA", (byte) 3);
        set(GameScreen2.class, "moneyNormal", 1234);
        GameScreen2.upgradesB[1] = 2;
        ((int[]) get(GameScreen2.class, "statsB"))[2] = 345;
        // The name is written at the buffer position that the short at 4119 + 2 * 96 holds.
        GraphicsUtil.writeString("zed", GameScreen.getBuffer(0), GraphicsUtil.readShort(GameScreen.getBuffer(0), 4119 + 2 * 96));
        // SOFT_LEFT asks to exit, at 16. DOWN, FIRE answers no and goes back.
        key(SOFT_LEFT);
        assertTrue(at(16));
        key(DOWN, FIRE);
        assertTrue("no goes back", at(135));
        key(SOFT_LEFT);
        // The yes press goes straight to keyPressed on the game thread. State 4 follows and the
        // MIDlet closes.
        onGameThread(() -> call(MXUnleashed.game, "keyPressed", FIRE));
        assertTrue("yes closes the MIDlet", waitFor(3000, () -> (Integer) get(MXUnleashed.game, "state") == 4));
        assertTrue(waitFor(3000, () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MXUnleashed)));

        // The new MIDlet's classes come from another loader, so its statics are read through menus
        // and core. assertNotSame proves they are not this test's classes.
        MIDlet next = Phone.start();
        Class<?> menus = next.getClass().getClassLoader().loadClass("unnamed.GameScreen2");
        Class<?> core = next.getClass().getClassLoader().loadClass("unnamed.GameCore");
        assertNotSame(GameScreen2.class, menus);
        assertTrue(waitFor(3000, () -> ((Number) get(menus, "levelA")).intValue() == 3));
        assertEquals(1234, get(menus, "moneyNormal"));
        assertEquals(2, ((int[]) get(menus, "upgradesB"))[1]);
        assertEquals(345, ((int[]) get(menus, "statsB"))[2]);
        assertEquals(true, get(core, "soundOn"));
        byte[] buf = (byte[]) get(next.getClass().getClassLoader().loadClass("unnamed.GameScreen"), "buffer");
        int name = GraphicsUtil.readShort(buf, 4119 + 2 * 96);
        assertEquals("zed", new String(Arrays.copyOfRange(buf, name, name + 3)));
    }

    @Test
    public void damagedStoreIsDroppedAndTheValuesKept() {
        toMainMenu();
        // The save runs first so that the store mxv1 holds a record 1 to delete.
        call(scene(), "saveRecords");
        onGameThread(() -> {
            try {
                RecordStore rs = RecordStore.openRecordStore("mxv1", false);
                rs.deleteRecord(1);
                rs.closeRecordStore();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        set(GameScreen2.class, "moneyAlt", 77);
        onGameThread(() -> call(scene(), "loadRecords"));
        assertEquals(false, get(GameScreen2.class, "storeLoaded"));
        assertEquals(77, get(GameScreen2.class, "moneyAlt"));
        // listRecordStores returns null when no store exists, so the damaged store was deleted.
        onGameThread(() -> assertNull(RecordStore.listRecordStores()));
    }
}
