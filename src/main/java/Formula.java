/**
 * Every result here comes straight from Unit, so the two never differ.
 */
public class Formula {

    // the mana a skill of a level costs: the same formula as Unit.calcMpCost
    static int mpCost(byte lvl, byte perLvl, byte base) {
        return Unit.calcMpCost(lvl, perLvl, base);
    }
}
