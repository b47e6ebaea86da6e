package fr.drasatra.screen;

/**
 * A screen hosted by the screen service.
 */
public interface IBaseScreen {
    BaseScreen.SCREEN_TYPE getType();

    boolean hasMenu();

    boolean back();
}
