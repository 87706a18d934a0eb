/**
 * Key codes that are read as the left and right soft keys.
 */
public final class SoftKeys {
    public static int softKeyLeft = -6;
    public static int softKeyRight = -7;

}
