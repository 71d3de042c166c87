//==========================================
// An enemy unit in battle
//==========================================
class Flyer extends Combatant {
    static Flyer[] units;

    short actorId;

    public Flyer() {
        side = 1;
    }
}
