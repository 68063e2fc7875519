package com.ericsson.p2psip.bits;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.BitUtils;
import com.ericsson.p2psip.util.MyPair;

import java.util.Vector;

public class MathUtils{

    /**
     * Shift-and-add product of two equal-length numbers, most significant byte first. Each one bit
     * of a2, read from the lowest bit upward, adds a copy of a1 shifted left by that bit's index.
     * Any carry out of the top bit throws NumberFormatException.
     */
    public static ByteArray multiply(ByteArray a1, ByteArray a2){
        BitPos bp = new BitPos(a1.getLength( )-1, 0, a1.getLength( ));
        ByteArray res = new ByteArray((byte)0, a1.getLength( ));
        ByteArray mba = new ByteArray( a1 );
        boolean isF = true;
        boolean lost = false; // set once a shift has pushed a 1 past the top bit
        // The loop reads every bit of a2, up to and including the top bit of its first byte.
        while(true){
            int bit = a2.getBit(bp);
            // The lowest bit weighs a1 itself, so the first pass skips the shift.
            if( isF ){
                isF = false;
            } else {
                lost = lost || mba.getBitAt( 0 ) == 1;
                mba.shiftLeftBitsCarry( );
            }
            if( bit == 1 ){
                MultiplyResult mr = MathUtils.add( res, mba );
                if( mr.getOverflow( ) > 0 || lost ){
                    throw new NumberFormatException("MathUtils.multiply( ): The product of the ByteArrays exceeds the maximum!");
                }
                res = mr.getValue( );
            }
            if( bp.isFirst( ) )
                break;
            bp.incrementPos( );
        }

        return res;
    }

    /**
     * The divisor is widened to the dividend's length because divide compares and subtracts arrays
     * of equal length.
     */
    public static ByteArray divideByInt(ByteArray dividend, int divisor){
            return MathUtils.divide(dividend, new ByteArray(divisor, dividend.getLength( )) );
    }

    public static ByteArray divideByLong(ByteArray dividend, long divisor){
            return MathUtils.divide(dividend, new ByteArray(divisor, dividend.getLength( )) );
    }

    /**
     * Division, returns the quotient.
     * @param dividend ByteArray the dividend
     * @param divisor ByteArray the divisor
     * @return ByteArray the quotient
     */
    public static ByteArray divide(ByteArray dividend, ByteArray divisor) {
        Log.create("MathUtils"); 
            
        int size = dividend.getLength( );
        //A Vector to put all the bits of the resulting quotient into
        java.util.Vector qv = new java.util.Vector( );
        
        BitPos divSPos = divisor.findFirstOne( );
        if(divSPos.isInvalid( )){//divisor is zero
            throw new IllegalArgumentException("MathUtils.divide( ): Divisor is zero!");
        }

        BitPos pos = dividend.findFirstOne( );
        if( pos.isInvalid( ) ){// dividend is zero
            // A zero dividend gives a zero quotient of the same length, without running the loop.
            return new ByteArray(new byte[dividend.getLength( )]);
        }

        //After the init we fill the remainder with the firstmost bits of the dividend
        //up to the level of the divisor, or more then that
        int i = 0;
        int divLSPos = divSPos.getAbsoluteIndex( );
        // The first window of the dividend is as wide as the divisor's significant bits. It takes
        // one bit more when those leading bits are smaller than the divisor, so the first
        // subtraction never goes negative.
        switch(dividend.compareBits(divSPos, pos, divLSPos, divisor)){
        case 1:
        case 0:
            i = divLSPos;
            break;
        case -1:
            i = divLSPos+1;
            break;
        default :
            throw new RuntimeException("MathUtils.divide( ): Invalid return value from ByteArray.compareSubsequence");
        }
        
        ByteArray res = null;
        ByteArray cba = dividend.extractBits(pos, i);
        pos.moveBack(i-1);
        int idx1 = 0;
        // Each pass makes one quotient bit and then pulls the next dividend bit into the low end
        // of the window. The last bit is handled after the loop because no further bit exists to
        // pull in.
        while(!pos.isLast( )){
            idx1 = cba.compareTo((Ordered)divisor);
            if( idx1 >= 0 ){//carry = one, bit one
                qv.addElement(new Flag(true));
                ByteArray diff = MathUtils.subtract( cba, divisor );
                diff.shiftLeftBitsCarry( );
                pos.decrementPos( );
                diff.setBit(new BitPos(size-1, 0, size), dividend.getBit(pos));
                cba = diff;
            } else {//carry = zero, bit zero
                qv.addElement(new Flag(false));
                pos.decrementPos( );
                cba.shiftLeftBitsCarry( );
                cba.setBit(new BitPos(size-1, 0, size), dividend.getBit(pos));
            }
        }
        // This is the quotient bit for the final window, after the last dividend bit has been
        // consumed.
        idx1 = cba.compareTo( (Ordered)divisor );
        if( idx1 >= 0 ){//carry = one, bit one
            qv.addElement(new Flag(true));
        } else {//carry = zero, bit zero
            qv.addElement(new Flag(false));
        }

        BitPos bpc = new BitPos(size-1, 0, size);
        byte barr[] = new byte[size];
        res = new ByteArray( barr );
       
        // Bits are written from the end of the vector into the lowest positions upward. The cursor
        // stops at the first bit, so it never runs past the start of the array.
        for(int j = qv.size( )-1; j >= 0; j--){
            res.setBit(bpc, ((Flag)qv.elementAt(j)).toBit( ));
            if(!bpc.isFirst( ))
                bpc.incrementPos( );
        }
        
        return res;
    }

    /**
     * Subtracts the second argument from the first
     * @param ba1 ByteArray the first argument (aka the number you try to find the
     *  difference from)
     * @param ba2 ByteArray the second argument (aka the number that is to
     * subtracted from the first)
     * @return ByteArray Representing the result of ba1 - ba2
     */
    public static ByteArray subtract(ByteArray ba1, ByteArray ba2){
        if(ba1.getLength( ) != ba2.getLength( )){
            throw new IllegalArgumentException("MathUtils.subtract2( ): The Peer-IDs are of different length!");
        }
        int cmpRes = ba2.compareTo( (Ordered)ba1 );
        switch(cmpRes){
        case -1:
            break;
        case 0:
            byte bb[] = new byte[ba2.getLength( )];
            return new ByteArray(bb);
        case 1:
            throw new IllegalArgumentException("MathUtils.subtract2( ): Argument 'second' is larger than argument 'first'!");
        default:
            throw new RuntimeException("MathUtils.subtract2( ): Invalid return value from ByteArray.compare( )");
        }
        byte frsts[] = ba1.getBytes( );
        byte secs[] = ba2.getBytes( );
        int len = ba1.getLength( );
        byte res[] = new byte[len];

        int f = frsts[0] & 0xFF;
        int s = secs[0] & 0xFF;
        res[0] = (byte)(f-s);
        for( int i = 1; i < len; i++){
            f = frsts[i] & 0xFF;
            s = secs[i] & 0xFF;
            // Borrowing walks left through bytes already computed. A 0x00 byte becomes 0xFF and
            // the walk goes on until a nonzero byte is decremented. For example, res {0x01,0x00}
            // borrowing into index 2 becomes {0x00,0xFF}. Because ba1 >= ba2, the walk always ends
            // before index -1.
            if(f < s){//Need to lend from previous numbers
                boolean stop = false;
                int idx = i-1;
                while(!stop){
                    if(res[idx] == 0x00){//we borrow from the next number
                            res[idx] = (byte)(0xFF);//Max value
                            idx--;
                    } else {
                            res[idx] = (byte)(res[idx]-1);
                            stop = true;
                    }
                }
                // This forms 256 + frsts[i], the borrowed value. For example, 0x05 - 0x07 gives
                // 0x105 - 0x07 = 0xFE.
                int t = BitUtils.fromBytes4((byte)0x00, (byte)0x00, (byte)0x01, frsts[i]);
                res[i] = (byte)(t - s);
            } else {
                res[i] = (byte)(f-s);
            }
        }

        return new ByteArray(res);
    }

    /**
     * A sub-method to the add( ) method that handles the addition of one bit-pair position.
     * @param value the result, expected values between 0x00 and 0x03. It's use
     * is somewhat restricted to its original use in add( ).
     * @param arr the array to set the value in
     * @param pos the pos of the bit
     * @param bitno the number of the bit in the pos
     * @return 1 if the value is 2 or 3 else 0
     */
    public static int setBitSum(int value, byte[] arr, int pos, int bitno){
        int retval = 0;
        if( value == 0 ){
            arr[pos] = BitUtils.setBit(arr[pos], bitno, 0);
            retval = 0;
        } else if( value == 1 ){
            arr[pos] = BitUtils.setBit(arr[pos], bitno, 1);
            retval = 0;
        } else if( value == 2 ){
            arr[pos] = BitUtils.setBit(arr[pos], bitno, 0);
            retval = 1;
        } else if( value == 3){
            arr[pos] = BitUtils.setBit(arr[pos], bitno, 1);
            retval = 1;
        }
        return retval;
    }

    /**
     * Ripple-carry addition from the last byte toward the first, which makes byte 0 the most
     * significant. The overflow count is at most 1, set when a carry leaves bit 7 of byte 0, and
     * the result then wraps. ba2 must be at least as long as ba1.
     */
    public static MultiplyResult add(ByteArray ba1, ByteArray ba2){ 
        int s1 = 0;
        byte arg1[] = ba1.getBytes( );
        byte arg2[] = ba2.getBytes( );
        int len = ba1.getLength( );
        byte res[] = new byte[len];
        int of = 0; //counter for large overflow
        int s2 = 0;
        int s3 = 0;
        for(int i = len-1; i>= 0; i--){
                for(int j = 0; j < 8; j++){
                        int tmp = BitUtils.getBit(arg1[i], j) + BitUtils.getBit(arg2[i], j) + s1;
                        s1 = setBitSum(tmp, res, i, j);
                        if( tmp >= 2 && i == 0 && j == 7) of++;
                }
        }
        ByteArray baout = new ByteArray(res, len);
        return new MultiplyResult(baout, of);
    }

    /**
     * A naive sorting method for integers
     * @param ints the unsorted integer array
     * @return an array containing the same values but in ascending order
     */
    public static int[] sortInts(int[] ints){//bubble sorting
        int rounds = 0;
        boolean swapped = true;
        while(swapped){
            swapped = false;
            rounds++;
            for(int i = 0; i < ints.length-rounds; i++){
                if( ints[i] > ints[i+1] ){
                    swapInts(ints, i, i+1);
                    swapped = true;
                }
            }
        }
        return ints;
    }

    /**
     * The mode of an array of integers
     * @param ints an array of integers
     * @return the most frequent value, or the rounded mean of the most
     * frequent values if there are several
     */
    public static int mode(int[] ints){
        Log.create("MathUtils");
        if( ints.length == 1 )
            return ints[0];
        Vector fv = countFrequencies(ints);
        int maxFreq = 0;
        int occ = 0;
        for(int i = 0; i < fv.size( ); i++){
            int v = ((Integer)((MyPair)fv.elementAt(i)).getSecond( )).intValue( );
            if( v > maxFreq ){
                maxFreq = v;
                occ = 1;
            } else if(v == maxFreq ){
                occ++;
            }
        }
        fv = filterByCount(fv, maxFreq);
        if(fv.size( ) == 1)
            return ((Integer)fv.firstElement( )).intValue( );
        double t = 0;
        for(int i = 0; i < fv.size( ); i++){
            t += (double)((Integer)fv.elementAt(i)).intValue( );
        }
        t = t/(double)fv.size( );
        double res = t;

        return round(res);
    }

    /**
     * Round off a double to the nearest int
     * @param d the double
     * @return the nearest int
     */
    public static int round(double d){
        int res = (int)d;
        if( d >= (double)res + 0.5 )
            res++;
        return res;
    }

    /**
     * Filter out all the values in the Vector v that don't have the occ number
     * of occurences
     * @param v a Vector containing MyPairs with Integers in fist param and the
     * number of occurences of those Integers in the second
     * @param occ int the number of occurences that one is looking for
     * @return Vector containing the Integers that have the specified number of occurences
     */
    private static Vector filterByCount(Vector v, int occ){
        Vector r = new Vector( );
        for(int i = 0; i < v.size( ); i++){
            MyPair fr = (MyPair)v.elementAt(i);
            int t = ((Integer)fr.getSecond( )).intValue( );
            if(t == occ){
                r.addElement(fr.getFirst( ));
            }
        }
        return r;
    }

    /**
     * Return a list of the occurences and number of occurenes of those values
     * @param ints the values
     * @return a Vector containing MyPairs with Integers
     */
    public static Vector countFrequencies(int[] ints){
        Vector r = new Vector( );
        if( ints.length == 1 ){
            r.addElement(new MyPair(new Integer(ints[0]), new Integer(1)));
            return r;
        }
            int[] sl = sortInts( ints );
        int curNo;
        for(int i = 0; i < sl.length; ){
            curNo = sl[i];
            int occ = 0;
            while( i < sl.length && curNo == sl[i] ){
                occ++;
                i++;
            }
            r.addElement(new MyPair(new Integer(curNo), new Integer(occ)));
        }

        return r;
    }

    /**
     * Sorts nfl in place and keeps the first of each run of equal elements. An empty array throws.
     */
    public static Vector uniqueSorted(Object[] nfl){
        Object[] s = sortObjects(nfl);
        Vector res = new Vector( );
        res.addElement(s[0]);
        Ordered iv = (Ordered) s[0];
        for(int i = 1; i < s.length; i++ ){
            Ordered cv = (Ordered) s[i];
            if(cv.compareTo( iv ) != 0 ){
                res.addElement(cv);
                iv = cv;
            }
        }
            
        return res;
    }

    /**
     * Sorts in place by bubble sort. Every element must implement Ordered.
     */
    public static Object[] sortObjects(Object[] objs){//bubble sorting
        int rounds = 0;
        boolean swapped = true;
        while(swapped){
            swapped = false;
            rounds++;
            for(int i = 0; i < objs.length-rounds; i++){
                if( ((Ordered)objs[i]).compareTo((Ordered)objs[i+1]) > 0 ){
                    swapObjects(objs, i, i+1);
                    swapped = true;
                }
            }
        }
        return objs;
    }

    private static void swapInts(int[] ints, int idx1, int idx2){
        int t = ints[idx1];
        ints[idx1] = ints[idx2];
        ints[idx2] = t;
    }

    private static void swapObjects(Object[] objs, int idx1, int idx2){
        Object t = objs[idx1];
        objs[idx1] = objs[idx2];
        objs[idx2] = t;
    }
}
