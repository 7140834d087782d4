package unnamed;

/**
 * Plain holder for the fields of one connection result.
 */
public final class ResultInfo {
    public int status;
    public String message;
    public int count;
    public String title;
    public String data;
}
