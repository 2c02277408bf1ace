public class Formula {

    // the skill value a level gives: the same formula as Unit.calcSkillValue
    static int skillValue(byte lvl, byte perLvl, byte base) {
        return Unit.calcSkillValue(lvl, perLvl, base);
    }
}
