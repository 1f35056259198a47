/**
 * The canvas that MainMidlet shows: the menu state machine of GameScreen, whose hooks it leaves
 * as they are.
 */
public class GameData extends GameScreen {
}
