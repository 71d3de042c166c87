//==========================================
// A character standing on a map, keyed by its actor id
//==========================================
class MapCharacter extends Combatant {
    short actorId;
    byte kind;
    boolean autoMove;
}
