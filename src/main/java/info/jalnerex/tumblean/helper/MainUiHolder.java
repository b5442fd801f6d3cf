/*
 * A static holder for one ActionBarHelper, which is null until setMainUi runs; each set replaces
 * the previous reference.
 */
package info.jalnerex.tumblean.helper;

/**
 * Ссылка на главный UI
 */
public class MainUiHolder {
    private static info.jalnerex.tumblean.ui.ActionBarHelper mainUi;

    public static info.jalnerex.tumblean.ui.ActionBarHelper getMainUi() {
        return mainUi;
    }

    public static void setMainUi(info.jalnerex.tumblean.ui.ActionBarHelper mainUi) {
        MainUiHolder.mainUi = mainUi;
    }
}
