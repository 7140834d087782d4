package unnamed;

/**
 * The code, sub code and message of one return record. The message may be null.
 */
public final class Response {
    private int code;

    private int subCode;

    private String message;

    /**
     * All three values are fixed at construction; there are no setters.
     */
    public Response(int code, int subCode, String message) {
        this.code = code;
        this.subCode = subCode;
        this.message = message;
    }

    public final int getCode() {
        return code;
    }

    public final String getMessage() {
        return message;
    }
}
