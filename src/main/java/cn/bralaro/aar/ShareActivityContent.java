/*
 * Keeps one process-wide set of dialog texts, indexed by dialog number. Callers fill it through
 * the setters before a dialog is shown, and PermissionUtil.show reads it through the getters when
 * building the dialog.
 */
package cn.bralaro.aar;

/**
 * Texts of the share screen's four dialogs (1 permission, 2 quit, 3 manual hotspot, 4 settings).
 */
public class ShareActivityContent {
    private static final ShareActivityContent instance = new ShareActivityContent();
    /**
     * These arrays have five slots, so dialog numbers 1 to 4 index them directly. An unset text
     * reads as null, and a number outside 0 to 4 throws ArrayIndexOutOfBoundsException.
     */
    private final String[] msg = new String[5];
    private final String[] positive = new String[5];
    private final String[] negative = new String[5];

    public static ShareActivityContent getInstance() {
        return instance;
    }

    public String getMsg(int dialog) { return msg[dialog]; }
    public String getPositive(int dialog) { return positive[dialog]; }
    public String getNegative(int dialog) { return negative[dialog]; }

    public void setDlg_1_msg(String text) { msg[1] = text; }
    public void setDlg_1_positive(String text) { positive[1] = text; }
    public void setDlg_1_negative(String text) { negative[1] = text; }
    public void setDlg_2_msg(String text) { msg[2] = text; }
    public void setDlg_2_positive(String text) { positive[2] = text; }
    public void setDlg_2_negative(String text) { negative[2] = text; }
    public void setDlg_3_msg(String text) { msg[3] = text; }
    public void setDlg_3_positive(String text) { positive[3] = text; }
    public void setDlg_3_negative(String text) { negative[3] = text; }
    public void setDlg_4_msg(String text) { msg[4] = text; }
    public void setDlg_4_positive(String text) { positive[4] = text; }
    public void setDlg_4_negative(String text) { negative[4] = text; }
}
