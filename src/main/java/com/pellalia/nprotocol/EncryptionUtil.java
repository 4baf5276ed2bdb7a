package com.pellalia.nprotocol;

import java.security.SecureRandom;

public class EncryptionUtil {
    /**
     * Key byte returned by the previous generateKeyHex call, shared by all callers; it starts at
     * 0, so the first generated key is never 0.
     */
    private static int LAST_KEY;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Maps the key's high nibble (0..15) to one of sixteen fixed operand triples; any other value
     * gets the case-0 triple. Changing a row changes what every key with that nibble produces, so
     * earlier ciphertext would no longer decrypt.
     */
    private static IntTriple getOperands(int val) {
        IntTriple op;
        switch (val) {
            case 0:
                op = new IntTriple(23, 56, 125);break;
            case 1:
                op = new IntTriple(21, 23, 235);break;
            case 2:
                op = new IntTriple(53, 215, 23);break;
            case 3:
                op = new IntTriple(47, 89, 69);break;
            case 4:
                op = new IntTriple(179, 53, 89);break;
            case 5:
                op = new IntTriple(142, 56, 78);break;
            case 6:
                op = new IntTriple(241, 236, 54);break;
            case 7:
                op = new IntTriple(21, 32, 55);break;
            case 8:
                op = new IntTriple(65, 87, 35);break;
            case 9:
                op = new IntTriple(78, 89, 38);break;
            case 10:
                op = new IntTriple(45, 56, 78);break;
            case 11:
                op = new IntTriple(156, 113, 71);break;
            case 12:
                op = new IntTriple(69, 152, 92);break;
            case 13:
                op = new IntTriple(12, 56, 90);break;
            case 14:
                op = new IntTriple(63, 99, 123);break;
            case 15:
                op = new IntTriple(45, 25, 21);break;
            default:
                op = new IntTriple(23, 56, 125);
        }
        return op;
    }
    /**
     * Maps the key's low nibble to an ordered triple of Operators codes, paired slot by slot with
     * the operand triple; out-of-range values get the case-0 triple. Every entry is 0, 1 or 2, so
     * Operators.enumOf never returns null for these codes.
     */
    private static IntTriple getOperators(int val) {
        IntTriple op;
        switch (val) {
            case 0:
                op = new IntTriple(Operators.XOR.intValue, Operators.SUM.intValue, Operators.SUB.intValue);break;
            case 1:
                op = new IntTriple(Operators.XOR.intValue, Operators.SUB.intValue, Operators.SUM.intValue);break;
            case 2:
                op = new IntTriple(Operators.XOR.intValue, Operators.SUM.intValue, Operators.SUB.intValue);break;
            case 3:
                op = new IntTriple(Operators.SUB.intValue, Operators.XOR.intValue, Operators.SUM.intValue);break;
            case 4:
                op = new IntTriple(Operators.XOR.intValue, Operators.XOR.intValue, Operators.SUB.intValue);break;
            case 5:
                op = new IntTriple(Operators.XOR.intValue, Operators.XOR.intValue, Operators.SUB.intValue);break;
            case 6:
                op = new IntTriple(Operators.SUM.intValue, Operators.XOR.intValue, Operators.SUM.intValue);break;
            case 7:
                op = new IntTriple(Operators.XOR.intValue, Operators.XOR.intValue, Operators.SUB.intValue);break;
            case 8:
                op = new IntTriple(Operators.XOR.intValue, Operators.SUB.intValue, Operators.SUM.intValue);break;
            case 9:
                op = new IntTriple(Operators.SUB.intValue, Operators.XOR.intValue, Operators.SUB.intValue);break;
            case 10:
                op = new IntTriple(Operators.XOR.intValue, Operators.SUB.intValue, Operators.SUM.intValue);break;
            case 11:
                op = new IntTriple(Operators.XOR.intValue, Operators.XOR.intValue, Operators.SUB.intValue);break;
            case 12:
                op = new IntTriple(Operators.SUB.intValue, Operators.XOR.intValue, Operators.SUB.intValue);break;
            case 13:
                op = new IntTriple(Operators.SUB.intValue, Operators.XOR.intValue, Operators.SUM.intValue);break;
            case 14:
                op = new IntTriple(Operators.SUM.intValue, Operators.XOR.intValue, Operators.SUM.intValue);break;
            case 15:
                op = new IntTriple(Operators.SUM.intValue, Operators.XOR.intValue, Operators.SUB.intValue);break;
            default:
                op = new IntTriple(Operators.XOR.intValue, Operators.SUM.intValue, Operators.SUB.intValue);
        }
        return op;
    }
    /**
     * Swaps the SUM and SUB codes in each slot and leaves XOR, so that running the steps in
     * reverse order undoes them. It mutates the passed triple and returns the same object;
     * getOperators builds a fresh triple per call, so no table row is altered.
     */
    private static IntTriple getDecOperators(IntTriple operators) {
        if (operators.first == Operators.SUB.intValue) {
            operators.first = Operators.SUM.intValue;
        }
        else if (operators.first == Operators.SUM.intValue) {
            operators.first = Operators.SUB.intValue;
        }
        if (operators.second == Operators.SUB.intValue) {
            operators.second = Operators.SUM.intValue;
        }
        else if (operators.second == Operators.SUM.intValue) {
            operators.second = Operators.SUB.intValue;
        }
        if (operators.third == Operators.SUB.intValue) {
            operators.third = Operators.SUM.intValue;
        }
        else if (operators.third == Operators.SUM.intValue) {
            operators.third = Operators.SUB.intValue;
        }
        return operators;
    }
    /**
     * Input must be hex of even length, since each step reads two characters; an odd length makes
     * substring throw. Example with key "30": operands 47, 89, 69 and operators XOR, SUM, SUB, so
     * byte 16 becomes 16^47=63, then 63+89=152, then 152-69=83.
     */
    private static String encryptAnString(String s, IntTriple ops, IntTriple optrs) {
        String enc = "";
        String encStr;
        for(int i=0; i<s.length(); i+=2) {
            encStr = s.substring(i, (i+2));
            HexInt hex = new HexInt(encStr);
            hex = calculate(hex, ops.first, Operators.enumOf(optrs.first));
            hex = calculate(hex, ops.second, Operators.enumOf(optrs.second));
            hex = calculate(hex, ops.third, Operators.enumOf(optrs.third));
            // Sums can pass 0xFF, e.g. 0xF0+0x20 gives "110"; keeping the last two digits leaves
            // the low byte "10", so each input byte yields exactly two characters and the
            // two-character stepping of decryption stays aligned.
            if (hex.hexVal.length() > 2) {
                hex.hexVal = hex.hexVal.substring(hex.hexVal.length() - 2);
            }
            enc += hex.hexVal;
        }
        return enc;
    }
    /**
     * Applies one step. Intermediate values are not reduced to a byte here; only the caller trims
     * the final hex text.
     */
    private static HexInt calculate(HexInt hi, int op, Operators opt) {
        int x = hi.intVal;
        switch (opt) {
            case XOR:x = x ^ op;break;
            case SUM:x = x + op;break;
            case SUB:x = x - op;break;
        }
        return new HexInt(x);
    }

    /**
     * Runs the three steps third-to-first with operators already swapped by getDecOperators.
     * Continuing the key "30" example: 83+69=152, 152-89=63, 63^47=16, the original byte.
     */
    private static String decryptAnString(String s, IntTriple ops, IntTriple optrs) {
        String enc = "";
        String encStr;
        for(int i=0; i<s.length(); i+=2) {
            encStr = s.substring(i, (i+2));
            HexInt hex = new HexInt(encStr);
            hex = calculate(hex, ops.third, Operators.enumOf(optrs.third));
            hex = calculate(hex, ops.second, Operators.enumOf(optrs.second));
            hex = calculate(hex, ops.first, Operators.enumOf(optrs.first));
            if (hex.hexVal.length() > 2) {
                hex.hexVal = hex.hexVal.substring(hex.hexVal.length() - 2);
            }
            enc += hex.hexVal;
        }
        return enc;
    }
    /**
     * Inverts a step by reversing SUM and SUB inside the switch, instead of swapping the operator
     * codes beforehand.
     */
    private static HexInt calculateForDecryption(HexInt hi, int op, Operators opt) {
        int x = hi.intVal;
        switch (opt) {
            case XOR:x = x ^ op;break;
            case SUM:x = x - op;break;
            case SUB:x = x + op;break;
        }
        return new HexInt(x);
    }

    /**
     * With a null key the input is laid out as encryptNotificationString produces it: the key byte
     * is found at the computed slot, removed, used to decrypt the rest and then appended. The
     * result therefore keeps the input's length and ends with the key byte where encryption
     * dropped the last byte. With a supplied key the whole string is decrypted and nothing is
     * appended.
     */
    public static String decryptNotificationString(String s, HexInt hi) {
        String keyHex = "";
        String sToEnc;
        if (hi == null) {
            int total = 0;
            HexInt h;
            for(int i=0; i<s.length(); i+=2) {
                h = new HexInt(s.substring(i, i+2));
                total += h.intVal;
            }
            // Sum and count include the key byte, as they did when encryption placed it, so both
            // sides get the same slot. For example, bytes 0x10, 0x21, 0x05 sum to 54, and 54 % 3 =
            // 0, so byte 0 is the key. An empty string gives k = 0, and the modulo throws
            // ArithmeticException.
            int k = s.length()/2;
            int mod = total%k;
            String temp;
            int index = 0;
            String str = "";
            for(int i=0; i<s.length(); i+=2) {
                temp = s.substring(i, i+2);
                if (mod == index) {
                    keyHex = temp;
                }
                else {
                    str += temp;
                }
                index++;
            }
            sToEnc = str;
        }
        else {
            keyHex = hi.hexVal;
            sToEnc = s;
        }
        // The first key character is read as the operand index and the rest as the operator index;
        // values above 15 fall to the default rows.
        HexInt higher = new HexInt(keyHex.substring(0, 1));
        HexInt lower = new HexInt(keyHex.substring(1));
        IntTriple ops = getOperands(higher.intVal);
        IntTriple optrs = getOperators(lower.intVal);
        optrs = getDecOperators(optrs);
        String decStr = decryptAnString(sToEnc, ops, optrs);
        if (hi == null) {
            decStr += keyHex;
        }
        return decStr;
    }
    /**
     * With a null key, the final input byte is dropped, the rest is encrypted under a fresh random
     * key, and the key byte is inserted at a derived slot, so the output length equals the input
     * length. With a supplied key, every byte is encrypted and no key is added, so the receiver
     * must already hold it.
     */
    public static String encryptNotificationString(String s, HexInt hi) {
        String keyHex;
        // For a null key the input must hold at least one byte; with an empty string this
        // substring throws.
        String sToEnc = s.substring(0, s.length()-2);
        if (hi == null) {
            keyHex = generateKeyHex().hexVal;
        }
        else {
            keyHex = hi.hexVal;
            sToEnc = s;
        }
        HexInt higher = new HexInt(keyHex.substring(0, 1));
        HexInt lower = new HexInt(keyHex.substring(1));
        IntTriple ops = getOperands(higher.intVal);
        IntTriple optrs = getOperators(lower.intVal);
        String encStr = encryptAnString(sToEnc, ops, optrs);
        if (hi == null) {
            encStr += keyHex;
        }
        if (hi == null) {
            // move the key byte to a position derived from the byte sum
            int total = 0;
            HexInt h;
            for(int i=0; i<encStr.length(); i+=2) {
                h = new HexInt(encStr.substring(i, i+2));
                total += h.intVal;
            }
            // The sum covers the encrypted bytes plus the appended key, just as
            // decryptNotificationString sees them, so both compute the same mod. Example: 0x10,
            // 0x21 and key 0x05 give 54 % 3 = 0, so the output is "05" "10" "21".
            int k = encStr.length()/2;
            int mod = total%k;
            String temp;
            int index = 0;
            String str = "";
            // The loop stops before the appended key, so when mod is the last slot (k-1) nothing
            // is inserted inside it, and the length check below puts the key back at the end.
            for(int i=0; i<encStr.length()-2; i+=2) {
                temp = encStr.substring(i, i+2);
                if (index == mod) {
                    str += keyHex;
                }
                str += temp;
                index++;
            }
            if (encStr.length() > str.length()) {
                str += keyHex;
            }
            encStr = str;
        }
        return encStr;
    }

    /**
     * Same transform as encryptNotificationString, but it keeps every input byte. For a null key
     * it appends the key without moving it, so the key always sits in the last two characters.
     */
    public static String encryptAllNotificationString(String s, HexInt hi) {
        String keyHex;
        String sToEnc = s.substring(0, s.length());
        if (hi == null) {
            keyHex = generateKeyHex().hexVal;
        }
        else {
            keyHex = hi.hexVal;
            sToEnc = s;
        }
        HexInt higher = new HexInt(keyHex.substring(0, 1));
        HexInt lower = new HexInt(keyHex.substring(1));
        IntTriple ops = getOperands(higher.intVal);
        IntTriple optrs = getOperators(lower.intVal);
        String encStr = encryptAnString(sToEnc, ops, optrs);
        if (hi == null) {
            encStr += keyHex;
        }
        return encStr;
    }

    /**
     * nextInt(255) returns 0 to 254, so 0xFF is never a key. The loop redraws until the value
     * differs from the previous call's key, so two consecutive calls never return the same key.
     */
    public static HexInt generateKeyHex() {
        int keyInt = RANDOM.nextInt(255);
        while (keyInt == LAST_KEY) {
            keyInt = RANDOM.nextInt(255);
        }
        LAST_KEY = keyInt;
        return new HexInt(keyInt);
    }

    /**
     * Expects at least 24 hex characters, read as three 4-byte groups; characters past the first
     * 24 are ignored.
     */
    public static HexInt generateKeyHexFromCounter(String s) {
        String c1 = s.substring(0, 8);
        String c2 = s.substring(8, 16);
        String c3 = s.substring(16, 24);
        String fourBytes = "";
        HexInt h;
        String chunk;
        // Column-wise XOR of the three groups: result byte i is byte i of each group XORed
        // together.
        for (int i = 0; i < 8; i += 2) {
            chunk = c1.substring(i, i+2);
            h = new HexInt(chunk);
            chunk = c2.substring(i, i+2);
            HexInt h2 = new HexInt(chunk);
            chunk = c3.substring(i, i+2);
            HexInt h3 = new HexInt(chunk);

            int xor = h.intVal ^ h2.intVal;
            xor = xor ^ h3.intVal;
            HexInt hx = new HexInt(xor);
            fourBytes += hx.hexVal;
        }
        // Folds four bytes to two by XORing byte 0 with byte 2 and byte 1 with byte 3; j walks the
        // upper half.
        String twoBytes = "";
        int j = 4;
        for (int i = 0; i < 4; i += 2) {
            chunk = fourBytes.substring(i, i+2);
            h = new HexInt(chunk);
            chunk = fourBytes.substring(j, j+2); j+=2;
            HexInt h2 = new HexInt(chunk);
            int xor = h.intVal ^ h2.intVal;
            HexInt hx = new HexInt(xor);
            twoBytes += hx.hexVal;
        }
        int lastCursor = 0;
        int twoBytesDec = CommonUtils.hexStrToInt(twoBytes);
        // The added offset totals 5096 (0x13E8), so the result is at least 0x13E8 and has at least
        // four hex digits. The largest input, 0xFFFF, gives 0x113E7 with five digits, and
        // lastCursor then skips the leading digit so the last four are used.
        twoBytesDec = twoBytesDec + 7952 - 3880 + 1024;
        HexInt dec = new HexInt(twoBytesDec);
        twoBytes = dec.hexVal;
        if (twoBytes.length() > 4) {
            lastCursor = twoBytes.length()-4;
        }
        // The two bytes of that four-digit window are XORed into the single key byte that is
        // returned.
        chunk = twoBytes.substring(lastCursor, lastCursor+2);
        h = new HexInt(chunk);
        chunk = twoBytes.substring(lastCursor+2, lastCursor+4);
        HexInt h2 = new HexInt(chunk);
        int xor = h.intVal ^ h2.intVal;
        h = new HexInt(xor);
        return h;
    }

    /**
     * Keeps only the last two hex digits, the low byte, of a longer value.
     */
    private static String getHex(String h) {
        if (h.length() > 2) {
            return h.substring(h.length()-2);
        }
        return h;
    }

    /**
     * k must have at least 12 hex characters (six key bytes) and d at least 24 (twelve bytes).
     * Data bytes are added to key bytes in the order k1, k2, k3, k4, k5, k3, k6, k4, k3, k2, k1,
     * k6, and each sum is cut to its low byte, so the result is always 24 characters.
     */
    public static String encodeCounterData(String d, String k) {
        int cursor = 0;
        HexInt h;
        HexInt k1; HexInt k2; HexInt k3; HexInt k4; HexInt k5; HexInt k6;
        // cursor=cursor+2 inside the substring arguments reads two characters and advances in one
        // step, so these statements depend on their order.
        h = new HexInt(CommonUtils.hexStrToInt(k.substring(cursor, cursor=cursor+2)));
        h.hexVal = getHex(h.hexVal);
        k1 = h;

        h = new HexInt(CommonUtils.hexStrToInt(k.substring(cursor, cursor=cursor+2)));
        h.hexVal = getHex(h.hexVal);
        k2 = h;

        h = new HexInt(CommonUtils.hexStrToInt(k.substring(cursor, cursor=cursor+2)));
        h.hexVal = getHex(h.hexVal);
        k3 = h;

        h = new HexInt(CommonUtils.hexStrToInt(k.substring(cursor, cursor=cursor+2)));
        h.hexVal = getHex(h.hexVal);
        k4 = h;

        h = new HexInt(CommonUtils.hexStrToInt(k.substring(cursor, cursor=cursor+2)));
        h.hexVal = getHex(h.hexVal);
        k5 = h;

        h = new HexInt(CommonUtils.hexStrToInt(k.substring(cursor, cursor=cursor+2)));
        h.hexVal = getHex(h.hexVal);
        k6 = h;

        // Reset so the data string is read from its start.
        cursor = 0;
        HexInt c1r1; HexInt c1r2; HexInt c1r3; HexInt c1r4;
        HexInt c2r1; HexInt c2r2; HexInt c2r3; HexInt c2r4;
        HexInt c3r1; HexInt c3r2; HexInt c3r3; HexInt c3r4;

        // Example: data byte 0xF0 plus k1 0x20 gives 272 (0x110), and getHex keeps "10".
        h = new HexInt(CommonUtils.hexStrToInt(d.substring(cursor, cursor=cursor+2)) + k1.intVal);
        h.hexVal = getHex(h.hexVal);
        c1r1 = h;

        h = new HexInt(CommonUtils.hexStrToInt(d.substring(cursor, cursor=cursor+2)) + k2.intVal);
        h.hexVal = getHex(h.hexVal);
        c1r2 = h;

        h = new HexInt(CommonUtils.hexStrToInt(d.substring(cursor, cursor=cursor+2)) + k3.intVal);
        h.hexVal = getHex(h.hexVal);
        c1r3 = h;

        h = new HexInt(CommonUtils.hexStrToInt(d.substring(cursor, cursor=cursor+2)) + k4.intVal);
        h.hexVal = getHex(h.hexVal);
        c1r4 = h;

        h = new HexInt(CommonUtils.hexStrToInt(d.substring(cursor, cursor=cursor+2)) + k5.intVal);
        h.hexVal = getHex(h.hexVal);
        c2r1 = h;

        h = new HexInt(CommonUtils.hexStrToInt(d.substring(cursor, cursor=cursor+2)) + k3.intVal);
        h.hexVal = getHex(h.hexVal);
        c2r2 = h;

        h = new HexInt(CommonUtils.hexStrToInt(d.substring(cursor, cursor=cursor+2)) + k6.intVal);
        h.hexVal = getHex(h.hexVal);
        c2r3 = h;

        h = new HexInt(CommonUtils.hexStrToInt(d.substring(cursor, cursor=cursor+2)) + k4.intVal);
        h.hexVal = getHex(h.hexVal);
        c2r4 = h;

        h = new HexInt(CommonUtils.hexStrToInt(d.substring(cursor, cursor=cursor+2)) + k3.intVal);
        h.hexVal = getHex(h.hexVal);
        c3r1 = h;

        h = new HexInt(CommonUtils.hexStrToInt(d.substring(cursor, cursor=cursor+2)) + k2.intVal);
        h.hexVal = getHex(h.hexVal);
        c3r2 = h;

        h = new HexInt(CommonUtils.hexStrToInt(d.substring(cursor, cursor=cursor+2)) + k1.intVal);
        h.hexVal = getHex(h.hexVal);
        c3r3 = h;

        h = new HexInt(CommonUtils.hexStrToInt(d.substring(cursor, cursor=cursor+2)) + k6.intVal);
        h.hexVal = getHex(h.hexVal);
        c3r4 = h;

        String r1 = c1r1.hexVal + c1r2.hexVal + c1r3.hexVal + c1r4.hexVal;
        String r2 = c2r1.hexVal + c2r2.hexVal + c2r3.hexVal + c2r4.hexVal;
        String r3 = c3r1.hexVal + c3r2.hexVal + c3r3.hexVal + c3r4.hexVal;
        return r1+r2+r3;
    }

    /**
     * enumOf returns null for any value outside 0..8; generateCounterKeys only passes a remainder
     * by 9.
     */
    public enum MOD {
        ZERO(0),ONE(1),TWO(2),THREE(3),FOUR(4),FIVE(5),SIX(6),SEVEN(7),EIGHT(8);
        int intValue;
        MOD(int b){
            intValue = b;
        }
        public static MOD enumOf(int x) {
            MOD mod = null;
            switch (x) {
                case 0: mod = ZERO;break;
                case 1: mod = ONE;break;
                case 2: mod = TWO;break;
                case 3: mod = THREE;break;
                case 4: mod = FOUR;break;
                case 5: mod = FIVE;break;
                case 6: mod = SIX;break;
                case 7: mod = SEVEN;break;
                case 8: mod = EIGHT;break;
            }
            return mod;
        }
    }

    /**
     * counter needs at least 24 hex characters. kid is parsed as hex, and its remainder by 9 picks
     * which two 8-character groups are joined into a 16-character key. Example: kid "0B" is 11,
     * and 11 % 9 = 2, so the key is c2 + c1.
     */
    public static String generateCounterKeys(String counter, String kid) {
        String c1 = counter.substring(0, 8);
        String c2 = counter.substring(8, 16);
        String c3 = counter.substring(16, 24);
        String str = "";
        
        HexInt hex = new HexInt(kid);
        MOD m = MOD.enumOf(hex.intVal % 9);
        switch (m) {
            case ZERO:str = c1 + c2;break;
            case ONE:str = c1 + c3;break;
            case TWO:str = c2 + c1;break;
            case THREE:str = c2 + c3;break;
            case FOUR:str = c3 + c1;break;
            case FIVE:str = c3 + c2;break;
            case SIX:str = c1 + c1;break;
            case SEVEN:str = c2 + c2;break;
            case EIGHT:str = c3 + c3;break;
        }
        return str;
    }

    /**
     * encodeCounterData reads only the first 12 characters (six bytes) of the 16-character counter
     * key.
     */
    public static String encodeCounterDataForRegistration(String counter, String kid) {
        String counterKey = generateCounterKeys(counter, kid);
        return encodeCounterData(counter, counterKey);
    }

    /**
     * These int codes are what the operator tables store; enumOf returns null for any other code.
     */
    public enum Operators {
        XOR(0), SUM(1), SUB(2);
        int intValue;
        Operators(int val){
            intValue = val;
        }
        public static Operators enumOf(int x) {
            Operators operator = null;
            switch (x) {
                case 0: operator = XOR;break;
                case 1: operator = SUM;break;
                case 2: operator = SUB;break;
            }
            return operator;
        }
    }
}
