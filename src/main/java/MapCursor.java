import javax.microedition.lcdui.Image;

//==========================================
// Dialogue and story page cursor
//==========================================
class MapCursor {
    short[][][] stages;
    short[][] stageData;
    int stageIndex;
    int frameIndex;
    Image portrait;
    Combatant mapActor;

    public void stop() {
        stageIndex = 0;
        frameIndex = 0;
    }
}
