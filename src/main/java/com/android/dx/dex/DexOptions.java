/*
 * Holds the dex target API level, which picks the file magic and decides whether extended opcodes
 * may be used.
 */
package com.android.dx.dex;

public class DexOptions {
    public int targetApiLevel;

    {
        targetApiLevel = DexFormat.API_NO_EXTENDED_OPCODES;
    }

    public String getMagic() {
        return DexFormat.apiToMagic(targetApiLevel);
    }

    public boolean canUseExtendedOpcodes() {
        if (targetApiLevel >= DexFormat.API_CURRENT) {
            return true;
        }
        return false;
    }
}
