package app.remote.ui;

/**
 * Eleven shared wrappers are built once during class initialization. Each is created with false as
 * its third argument.
 */
public abstract class ActionKeys {
    public static final y0.a_2 actionA;
    public static final y0.a_2 actionB;
    public static final y0.a_2 actionC;
    public static final y0.a_2 actionD;
    public static final y0.a_2 actionE;
    public static final y0.a_2 actionF;
    public static final y0.a_2 actionG;
    public static final y0.a_2 actionH;
    public static final y0.a_2 actionI;
    public static final y0.a_2 actionJ;
    public static final y0.a_2 actionK;

    static {
        ActionContents lambdaA = ActionContents.actionAContent;
        // Each wrapper pairs its own distinct integer with one ActionContents lambda. Keep every
        // integer with its lambda when reordering or adding entries.
        actionA = new y0.a_2(-578208804, lambdaA, false);
        ActionContents lambdaB = ActionContents.actionBContent;
        actionB = new y0.a_2(-330282939, lambdaB, false);
        ActionContents lambdaC = ActionContents.actionCContent;
        actionC = new y0.a_2(-1286493836, lambdaC, false);
        ActionContents lambdaD = ActionContents.actionDContent;
        actionD = new y0.a_2(-1588364063, lambdaD, false);
        ActionContents lambdaE = ActionContents.actionEContent;
        actionE = new y0.a_2(-1430686851, lambdaE, false);
        ActionContents lambdaF = ActionContents.actionFContent;
        actionF = new y0.a_2(1089277042, lambdaF, false);
        ActionContents lambdaG = ActionContents.actionGContent;
        actionG = new y0.a_2(1443003738, lambdaG, false);
        ActionContents lambdaH = ActionContents.actionHContent;
        actionH = new y0.a_2(-1857843408, lambdaH, false);
        ActionContents lambdaI = ActionContents.actionIContent;
        actionI = new y0.a_2(1909985203, lambdaI, false);
        ActionContents lambdaJ = ActionContents.actionJContent;
        actionJ = new y0.a_2(649628193, lambdaJ, false);
        ActionContents lambdaK = ActionContents.actionKContent;
        actionK = new y0.a_2(-1580249627, lambdaK, false);
    }
}
