//==========================================
// Battle spoils: dropped items
//==========================================
class ShopCatalog {
    // One Item per dropped id, its count in dropCount (drawDropRows shows it after a times sign); null for none
    static Item[] drops;
}
