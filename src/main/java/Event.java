//==========================================
// A map event bound to an actor
//==========================================
class Event {
    short[][] conditions;
    byte choiceMode;
    short[][] choices;
    short[][] requirements;
    short[][] targets;
    short actor;
    short mapId;
    byte state;
    int triggered;
    int count;
    int delay;
    byte kind;
    byte flag;
    short sceneMap;
    short sceneEntry;

    // The event table
    static Event[] loadAll() {
        return new Event[0];
    }
}
