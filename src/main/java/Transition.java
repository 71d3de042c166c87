//==========================================
// Switches the current screen
//==========================================
class Transition {
    GameCanvas canvas;

    Transition(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Input is locked and the old screen reset before the new one is entered and made active; the
     * new screen then moves from its current state to the given state.
     */
    public void requestScreen(GameScreen from, GameScreen to, byte state) {
        GameScreen.inputLocked = true;
        from.resetScene();
        to.enter(canvas);
        GameCanvas.activeScreen = to;
        to.changeState(to.screenState, state);
    }
}
