//==========================================
// Per-actor event markers and own scripts, one row a map:
// {mapId, event it carries there (-1 none), its pose, own script id (-1 none), script file}
//==========================================
class Actor {
    // Saved with the actor; nothing reads it
    int kind;
    /**
     * Starts empty; row() adds at most one row per map, and find returns the first match.
     */
    short[][] rows = new short[0][5];

    // The row of a map, added when there is none yet
    private short[] row(short mapId) {
        short[] row = find(mapId);
        if (row == null) {
            short[][] more = new short[rows.length + 1][];
            System.arraycopy(rows, 0, more, 0, rows.length);
            // A new row has -1 in every column but the map, so a map given only an event still
            // reports no own script, and the reverse.
            row = more[rows.length] = new short[] {mapId, -1, -1, -1, -1};
            rows = more;
        }
        return row;
    }

    /**
     * Linear search by map id; null when the actor has no row for that map.
     */
    private short[] find(short mapId) {
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0] == mapId) {
                return rows[i];
            }
        }
        return null;
    }

    public void assign(short mapId, short eventId, byte dir) {
        short[] row = row(mapId);
        row[1] = eventId;
        row[2] = dir;
    }

    public void setOwnScript(short mapId, short scriptId, byte file) {
        short[] row = row(mapId);
        row[3] = scriptId;
        row[4] = file;
    }

    // Column k of the current map's row, or -1
    private short here(int k) {
        // Reads the map being shown, so the same actor answers differently on each map.
        short[] row = find(GameScreen2.world.mapId);
        return row == null ? -1 : row[k];
    }

    // The event the actor carries on the current map, or -1
    public int carriedEvent() {
        return here(1);
    }

    // The actor's own script on the current map (-1: none) and its file
    public short ownScriptId() {
        return here(3);
    }

    public byte ownScriptFile() {
        // The cast keeps the -1 of a missing row as -1.
        return (byte) here(4);
    }
}
