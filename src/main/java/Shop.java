//==========================================
// Battle spoils: gold and experience
//==========================================
class Shop {
    static int goldCount;
    static int itemCount;
}
