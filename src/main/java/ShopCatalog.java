//==========================================
// Battle spoils: dropped items
//==========================================
class ShopCatalog {
    // One Item per dropped id, its count in buyPrice (drawDropRows shows it after a times sign); null for none
    static Item[] shopItems;
}
