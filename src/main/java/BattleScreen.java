//==========================================
// The battle screen behind game.partyState
//==========================================
class BattleScreen extends GameScreen {
    Flyer[] units;
    Hero[] members;

    public BattleScreen() {
        menuDirection = 2;
    }

    public void enter(GameCanvas canvas) {
        game = canvas;
    }

    public void resetScene() {
    }

    public void setState(byte oldState, byte newState) {
    }

    public void handleKey(int key) {
    }

    public void handleKeyRelease(int key) {
    }

    public void updateState() {
    }

    public void tick() {
    }
}
