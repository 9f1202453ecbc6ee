/*
 * Wraps a ComposableLambda so it can be called as a two-argument function taking a Composer and an
 * int of changed bits. Both mode branches run identical code, so mode does not change behavior.
 */
package app.remote.ui;

import app.core.functions.Function2;
import app.core.types.Unit;
import app.runtime.Composer;
import app.runtime.composable.ComposableLambda;

public final class ComposableWrapperLambda implements Function2 {

    public final int mode;
    public final ComposableLambda content;

    public ComposableWrapperLambda(ComposableLambda content, int mode) {
        this.mode = mode;
		this.content = content;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int n = ((Number) obj2).intValue();
        Object rememberedValue;
        Composer composer;
        switch (this.mode) {
            case 0:
                composer = (Composer) obj;
                // The group is skipped only when the low two bits equal 2 and the composer reports
                // skipping. For example, n = 6 gives 6 & 3 = 2, so it skips, while n = 7 gives 3
                // and the content runs. The content always receives 0 as its own flags.
                if ((n & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    rememberedValue = Integer.valueOf((int)0);
                    content.invoke(composer, rememberedValue);
                }
                return Unit.INSTANCE;
            default:
                composer = (Composer) obj;
                if ((n & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    rememberedValue = Integer.valueOf((int)0);
                    content.invoke(composer, rememberedValue);
                }
                return Unit.INSTANCE;
        }
    }
}
