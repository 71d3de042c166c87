/*
 * Builds the event table in one pass over the lines of /data/events.txt. An event line closes the
 * event before it, turning the if, branch, need and target lines gathered in four vectors into its
 * conditions, choices, requirements and targets tables, one short array per line, and then opens a
 * new Event from its nine numbers. Lines before the first event line are ignored.
 */
import java.util.Vector;

//==========================================
// A map event bound to an actor, and the event table read from /data/events.txt.
// Events are numbered 0, 1, ... in file order; each starts with an "event" line, the lines after it
// belong to it ('#' starts a comment line):
//   event <kind> <flag> <actor> <mapId> <state> <delay> <sceneMap> <sceneEntry> <choiceMode>
//       kind 0 current / 1 pending and flag 1: listed on the quest page (titles t/11, texts t/18);
//       actor -1: none; state: the actor's pose + 1 (0 none); delay: visits before a branch
//       activates it; sceneMap -1 keeps the map, a sceneEntry of 0 or more then runs that scene
//       script of /bin/e0.bin first; choiceMode 0 every branch, 1 the one chosen in the menu, 2 every
//       one whose requirement holds, 3 the last one whose requirement holds
//   if <type> <values>         a condition, all must hold: 0 <map> <actor> talk to the actor;
//                              1 <map> <col> <row> <w> <h> step into the area (1-based col, row);
//                              2 <hero> <stat> <value>; 3 <item> <count>
//   branch <event> <script> <file>   a choice: the event it activates (itself: stays active, -n:
//                              label n - 1 of t/10), then the script it runs (-1: none)
//   need <type> <a> <b>        the requirement of the branch of the same number: 0 <item> <count>,
//                              n > 0 <stat> <value> of hero n - 1
//   target <map> <actor> <script> <file>   once the event is done, that actor's own script there
//==========================================
class Event {
    /**
     * Rows as read from the file, numbers only: the keyword is dropped, so each row begins with
     * the first number after it.
     */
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
        return parse(GameData.readLines("/data/events.txt"));
    }

    static Event[] parse(String[] lines) {
        Vector events = new Vector();
        Vector[] parts = null;
        // The extra pass past the last line acts as an event line, closing the last event; the
        // break then stops before a new one is made.
        for (int i = 0; i <= lines.length; i++) {
            String line = i < lines.length ? lines[i].trim() : "event";
            int space = line.indexOf(' ');
            String word = space < 0 ? line : line.substring(0, space);
            // A line with no space has no numbers.
            short[] values = GameData.numbers(space < 0 ? "" : line.substring(space));
            if (word.equals("event")) {
                // parts is null only before the first event line, so nothing is closed then.
                if (parts != null) {
                    Event event = (Event) events.lastElement();
                    event.conditions = GameData.rows(parts[0]);
                    event.choices = GameData.rows(parts[1]);
                    event.requirements = GameData.rows(parts[2]);
                    event.targets = GameData.rows(parts[3]);
                }
                if (i == lines.length) {
                    break;
                }
                Event event = new Event();
                // values[0] to values[8] follow the order of the event line's fields.
                event.kind = (byte) values[0];
                event.flag = (byte) values[1];
                event.actor = values[2];
                event.mapId = values[3];
                event.state = (byte) values[4];
                event.delay = values[5];
                event.sceneMap = values[6];
                event.sceneEntry = values[7];
                event.choiceMode = (byte) values[8];
                events.addElement(event);
                parts = new Vector[] {new Vector(), new Vector(), new Vector(), new Vector()};
            } else if (parts != null && line.length() > 0) {
                // if, branch and need pick the first three lists; every other word goes to the
                // targets list.
                int part = word.equals("if") ? 0 : word.equals("branch") ? 1 : word.equals("need") ? 2 : 3;
                parts[part].addElement(values);
            }
        }
        // Events keep file order, so an event's number is its index here.
        Event[] out = new Event[events.size()];
        events.copyInto(out);
        return out;
    }
}
