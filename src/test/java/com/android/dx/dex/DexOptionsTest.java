/*
 * Checks that DexOptions' magic string and extended-opcode support follow targetApiLevel. The
 * default gives "035" without extended opcodes, and level 14 gives "036" with them.
 */
package com.android.dx.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DexOptionsTest {

    @Test
    public void magicAndExtendedOpcodesFollowTheTargetApiLevel() {
        DexOptions options = new DexOptions();
        assertEquals("dex\n035\0", options.getMagic());
        assertFalse(options.canUseExtendedOpcodes());

        options.targetApiLevel = 14;
        assertEquals("dex\n036\0", options.getMagic());
        assertTrue(options.canUseExtendedOpcodes());
    }
}
