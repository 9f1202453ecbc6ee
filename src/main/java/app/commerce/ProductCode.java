/*
 * Wraps one code string; Companion refers to CommerceEndpointFactory.INSTANCE.
 */
package app.commerce;

public final class ProductCode {
    public static final CommerceEndpointFactory Companion = CommerceEndpointFactory.INSTANCE;
    public final String code;

    public ProductCode(String code) {
        this.code = code;
    }
}
