/*
 * Stores the vibration, sound and level settings in a record store, one record each under ids 1 to
 * 3. The first time the store is found empty, each record is seeded with the on byte. Each read or
 * write opens the store, checks the id, works on the record and closes the store again, so no
 * handle is kept between successful calls. The flag getters and setters also pass the value on to
 * SoundPlayer so playback follows the stored state.
 */
package com.evderel.collapse;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class Settings {

    /**
     * The offset of 'T', on, in FLAG_VALUES. Seeding reads from it, so every flag starts on.
     */
    private static final int ON_OFFSET = 0;
    private static final int VIBRATION_ID = 1;
    private static final int SOUND_ID = 2;
    private static final int LEVEL_ID = 3;
    private static final byte[] FLAG_VALUES = new byte[] {'T', 'F'};

    /**
     * Null between operations; openStore fills it and closeStore clears it.
     */
    private static RecordStore settingsStore;

    static {
        settingsStore = null;
    }

    private Settings() {
    }

    private static void closeStore() throws RecordStoreException {
        if (settingsStore != null) {
            settingsStore.closeRecordStore();
            settingsStore = null;
        }
    }

    public static int readByte(int id) throws RecordStoreException {
        openStore();
        if (id != LEVEL_ID) {
            closeStore();
            throw new IllegalArgumentException("Settings.get - invalid id: " + id);
        }

        int result = 0;
        byte[] data = settingsStore.getRecord(id);
        if (data != null && data.length >= 1) {
            // The stored byte is sign-extended, so values 128 to 255 written by writeByte read
            // back as -128 to -1.
            result = data[0];
        }

        closeStore();

        return result;
    }

    static boolean isSoundEnabled() {
        try {
            boolean state = readFlag(SOUND_ID);
            SoundPlayer.setSoundEnabled(state);
            return state;
        } catch (Exception e) {
            // Any store failure reads as off, and SoundPlayer is then left as it was.
            return false;
        }
    }

    static boolean isVibrationEnabled() {
        try {
            boolean state = readFlag(VIBRATION_ID);
            SoundPlayer.setVibrationEnabled(state);
            return state;
        } catch(Exception e) {
            return false;
        }
    }

    private static boolean readFlag(int id) throws RecordStoreException {
        openStore();
        if (id != VIBRATION_ID && id != SOUND_ID && id != LEVEL_ID) {
            closeStore();
            throw new IllegalArgumentException("Settings.get - invalid id: " + id);
        }

        boolean result = false;
        byte[] data = settingsStore.getRecord(id);
        // A record whose length is not exactly one byte, or whose byte is not 'T', reads as false.
        if (data != null && data.length == 1) {
            result = data[0] == FLAG_VALUES[ON_OFFSET];
        }

        closeStore();

        return result;
    }

    private static void openStore() throws RecordStoreException {
        if (settingsStore == null) {
            // Open settings store
            settingsStore = RecordStore.openRecordStore("_BLOCKB_SETTINGS", true);
        }

        // Seeding in this order relies on a new store handing out ids 1, 2 and 3, which match the
        // id constants.
        if (settingsStore.getNumRecords() == 0) {
            // Initialise settings store
            settingsStore.addRecord(FLAG_VALUES, ON_OFFSET, 1);                // Vibration setting
            settingsStore.addRecord(FLAG_VALUES, ON_OFFSET, 1);                // Sound setting
            settingsStore.addRecord(FLAG_VALUES, ON_OFFSET, 1);                // Level setting
        }
    }

    public static void writeByte(int id, int value) throws RecordStoreException {
        openStore();
        if (id != LEVEL_ID) {
            throw new IllegalArgumentException("Settings.set - invalid id: " + id);
        }

        // Only the first byte of the two-byte array is stored, since the length passed is 1.
        byte[] data = new byte[2];
        data[0] = (byte) value;
        settingsStore.setRecord(id, data, 0, 1);

        closeStore();
    }

    static void setSoundEnabled(boolean enabled) {
        try {
            // SoundPlayer is updated only after the write succeeds; a failed write leaves both
            // unchanged and the exception is swallowed.
            writeFlag(SOUND_ID, enabled);
            SoundPlayer.setSoundEnabled(enabled);
        }catch (Exception e) {}
    }

    static void setVibrationEnabled(boolean enabled) {
        try {
            writeFlag(VIBRATION_ID, enabled);
            SoundPlayer.setVibrationEnabled(enabled);
        }catch(Exception e) {}
    }

    private static void writeFlag(int id, boolean state) throws RecordStoreException {
        openStore();
        if (id != VIBRATION_ID && id != SOUND_ID && id != LEVEL_ID) {
            throw new IllegalArgumentException("Settings.set - invalid id: " + id);
        }

        if (state) {
            settingsStore.setRecord(id, FLAG_VALUES, ON_OFFSET, 1);
        } else {
            // Offset 1 in FLAG_VALUES is the 'F' byte, so off is stored as 'F'.
            settingsStore.setRecord(id, FLAG_VALUES, 1, 1);
        }

        closeStore();
    }
}
