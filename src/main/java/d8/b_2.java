/*
 * Subclass of F6.b_2 with a public int and byte array; flag goes to super.
 */
package d8;

public final class b_2 extends F6.b_2 {

    public int b;
    public byte[] c;

    public b_2(boolean flag) {
        super(flag);
    }
}
