/*
 * Contract whose single method receives a MagazineInfoDialog.
 */
package flipboard.gui;

public interface ResultCallback {
    void inject(MagazineInfoDialog dialog);
}
