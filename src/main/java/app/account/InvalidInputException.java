package app.account;

public final class InvalidInputException extends IllegalArgumentException {
    public final String field;

    /**
     * The field name serves as the exception message and can also be read back through field.
     */
    public InvalidInputException(String field) { super(field); this.field = field; }
}
