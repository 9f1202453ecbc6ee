/*
 * Builds, when the class is first initialized, eleven ComposableLambda objects. Each one wraps one
 * ActionContents instance and gets a fixed int key and a false flag. The public final fields then
 * hand out the same objects for the rest of the run. Nothing in the class can be instantiated or
 * changed after initialization.
 */
package app.remote.ui;

import androidx.compose.runtime.internal.ComposableLambda;

public abstract class ActionKeys {
    /**
     * Each of the eleven fields holds the ActionContents constant with the same letter; for
     * example, actionC wraps ActionContents.actionCContent.
     */
    public static final ComposableLambda actionA;
    public static final ComposableLambda actionB;
    public static final ComposableLambda actionC;
    public static final ComposableLambda actionD;
    public static final ComposableLambda actionE;
    public static final ComposableLambda actionF;
    public static final ComposableLambda actionG;
    public static final ComposableLambda actionH;
    public static final ComposableLambda actionI;
    public static final ComposableLambda actionJ;
    public static final ComposableLambda actionK;

    static {
        // Reading ActionContents here forces it to initialize before ActionKeys finishes; if that
        // fails, any later use of ActionKeys fails too.
        ActionContents lambdaA = ActionContents.actionAContent;
        // The int literal and false are passed through unchanged; every field uses false and its
        // own literal.
        actionA = new ComposableLambda(-578208804, lambdaA, false);
        ActionContents lambdaB = ActionContents.actionBContent;
        actionB = new ComposableLambda(-330282939, lambdaB, false);
        ActionContents lambdaC = ActionContents.actionCContent;
        actionC = new ComposableLambda(-1286493836, lambdaC, false);
        ActionContents lambdaD = ActionContents.actionDContent;
        actionD = new ComposableLambda(-1588364063, lambdaD, false);
        ActionContents lambdaE = ActionContents.actionEContent;
        actionE = new ComposableLambda(-1430686851, lambdaE, false);
        ActionContents lambdaF = ActionContents.actionFContent;
        actionF = new ComposableLambda(1089277042, lambdaF, false);
        ActionContents lambdaG = ActionContents.actionGContent;
        actionG = new ComposableLambda(1443003738, lambdaG, false);
        ActionContents lambdaH = ActionContents.actionHContent;
        actionH = new ComposableLambda(-1857843408, lambdaH, false);
        ActionContents lambdaI = ActionContents.actionIContent;
        actionI = new ComposableLambda(1909985203, lambdaI, false);
        ActionContents lambdaJ = ActionContents.actionJContent;
        actionJ = new ComposableLambda(649628193, lambdaJ, false);
        ActionContents lambdaK = ActionContents.actionKContent;
        actionK = new ComposableLambda(-1580249627, lambdaK, false);
    }
}
