// The saved game's flags (1 language chosen, 4 game started, 8 puzzle solved once,
// 16 puzzle reached), kept as 4 bytes in the record store.
public class SaveStore {
    private int flags;

    public SaveStore(byte[] bytes) {
        for (int i = 0; bytes != null && i < 4 && i < bytes.length; i++) {
            flags = flags << 8 | bytes[i] & 0xFF;
        }
    }

    public static boolean hasFlag(SaveStore store, int flag) {
        return (store.flags & flag) != 0;
    }

    public static void setFlag(SaveStore store, int flag) {
        store.flags |= flag;
    }

    public static void clearFlag(SaveStore store, int flag) {
        store.flags &= ~flag;
    }

    public static int getFlags(SaveStore store, int mask) {
        return store.flags & mask;
    }

    public static void clear(SaveStore store) {
        store.flags = 0;
    }

    public static byte[] toBytes(SaveStore store) {
        int f = store.flags;
        return new byte[] {(byte) (f >> 24), (byte) (f >> 16), (byte) (f >> 8), (byte) f};
    }
}
