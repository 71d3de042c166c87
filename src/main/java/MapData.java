//==========================================
// One map: tiles, characters and decorations
//==========================================
class MapData {
    MapCharacter[] mapObjects = new MapCharacter[0];
    Overlay[] overlays = new Overlay[0];
    int tileColumns;
    int widthPx;
    int heightPx;
}
