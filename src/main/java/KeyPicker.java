/*
 * Picks four unused entries from one row of KEY_GROUPS and steps through them one at a time,
 * offering for each one three text ids, one of which is correct. All state is static and shared.
 * setMode must run after reset or setGroup before getAnswers, getCurrentLabel or isRightAnswer
 * read slots.
 */
import java.util.Vector;

public class KeyPicker implements KeyTable {
   private static int[] slotValues = null;
   private static int[] slots = null;
   private static int slotIndex = 0;
   private static int group = 0;
   private static byte mode = 0;
   private static Vector usedSlots = null;

   public static final void setMode(byte var0) {
      mode = var0;
      // While a picked set has slots left, a call only advances the cursor: after a pick, three
      // calls move it 0→1→2→3, and the next call picks a new set.
      if(slots != null && slotIndex < 3) {
         ++slotIndex;
      } else {
         switch(mode) {
         case 0:
            if(slots == null || slots.length != 18) {
               slots = new int[4];
            }

            if(usedSlots == null) {
               usedSlots = new Vector(9);
            }

            TextUtil.shuffle(KEY_GROUPS[group]);
            TextUtil.reorder(KEY_GROUPS[group]);
            int var1 = 0;

            // pick four entries of the group that were not used yet
            for(int var2 = 0; var2 < 4; ++var1) {
               // Positions are recorded per group, so later picks in the same group skip them
               // until setGroup clears the record.
               if(!usedSlots.contains("" + group + var1)) {
                  usedSlots.addElement("" + group + var1);
                  slots[var2] = KEY_GROUPS[group][var1];
                  ++var2;
               }
            }
         // Case 0 has no break, so after picking it falls through here and restarts at the first
         // slot; any other mode only resets the cursor.
         default:
            slotIndex = 0;
         }
      }
   }

   public static final void reset() {
      slots = null;
      slotIndex = 0;
   }

   public static final void setGroup(int var0) {
      group = var0;
      slots = null;
      if(usedSlots != null) {
         usedSlots.removeAllElements();
      }

   }

   public static final int firstAnswer(int var0) {
      // Each key id owns three consecutive answer ids starting here; e.g. 45 gives 133 + 2*3 =
      // 139, so its answers are 139, 140 and 141.
      return 133 + (var0 - 43) * 3;
   }

   public static final int[] getAnswers() {
      int[] var0 = new int[3];

      for(int var1 = 0; var1 < 3; ++var1) {
         var0[var1] = firstAnswer(slots[slotIndex]) + var1;
      }

      // The correct answer is the first computed id, as isRightAnswer checks; shuffling hides its
      // position.
      TextUtil.shuffle(var0);
      return var0;
   }

   public static final String getCurrentLabel() {
      return TextUtil.getText(slots[slotIndex]);
   }

   public static final boolean isRightAnswer(int var0) {
      return firstAnswer(slots[slotIndex]) == var0;
   }
}
