package tw.com.ralmefen.bncblegateway.model;

/**
 * Type takes one of the byte constants above.
 */
public class BltcMenuList {
    public static final byte ONE_LINE = 0;
    public static final byte TWO_LINE = 1;
    public static final byte LIGHT_DETAIL = 2;
    public String mTitle;
    public String mContent;
    public byte Type;
}
