//==========================================
// Per-actor event markers and default scripts
//==========================================
class Actor {
    int kind;
    short[][] rows = new short[0][5];

    public void assign(short mapId, short eventId, byte dir) {
    }

    public void setSpriteTarget(short mapId, short scriptId, byte file) {
    }

    public int pendingTarget() {
        return -1;
    }

    public short targetX() {
        return -1;
    }

    public byte targetY() {
        return 0;
    }
}
