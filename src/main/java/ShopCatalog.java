//==========================================
// Battle spoils: dropped items
//==========================================
class ShopCatalog {
    static Item[] shopItems;
}
