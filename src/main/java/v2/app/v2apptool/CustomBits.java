/*
 * Lists gate states whose values are 0 and the distinct powers of two 1, 2, 4, 8 and 16, so the
 * nonzero values can be combined as bit flags.
 */
package v2.app.v2apptool;

enum CustomBits {

    NO(0),
    ATTESA(1),
    APERTURA(2),
    CHIUSURA(4),
    PAUSA(8),
    STOP(16);

    /**
     * This field is mutable and shared, because each constant exists once. A change made anywhere
     * is seen everywhere until a restore method resets it.
     */
    int valore;

    CustomBits(int valore) {
        this.valore = valore;
    }

    /**
     * Resets every constant by ordinal, relying on values() returning them in declaration order.
     */
    static void restoreBits() {
        CustomBits[] tempVal = CustomBits.values();

        tempVal[0].valore = 0;
        tempVal[1].valore = 1;
        tempVal[2].valore = 2;
        tempVal[3].valore = 4;
        tempVal[4].valore = 8;
        tempVal[5].valore = 16;
    }

    /**
     * Resets only the entry at the given index and returns the same array. A position outside 0 to
     * 5 matches no case and changes nothing.
     */
    static CustomBits[] restoreBit(CustomBits[] customBits, int position) {

        switch (position) {
            case 0:
                customBits[position].valore = 0;
                break;
            case 1:
                customBits[position].valore = 1;
                break;
            case 2:
                customBits[position].valore = 2;
                break;
            case 3:
                customBits[position].valore = 4;
                break;
            case 4:
                customBits[position].valore = 8;
                break;
            case 5:
                customBits[position].valore = 16;
                break;
        }

        return customBits;
    }
}
