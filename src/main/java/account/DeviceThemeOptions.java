/*
 * Builds once, when the class loads, a list of ResourceString wrappers for four theme string
 * resources in the order system, light, dark, AMOLED dark, and exposes PhoneLoginErrors.INSTANCE
 * as Companion.
 */
package account;

import com.obdavan.remote.controller.R;
import app.remote.ui.ResourceString;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class DeviceThemeOptions {
    public static final PhoneLoginErrors Companion = PhoneLoginErrors.INSTANCE;
    public static final ArrayList themeOptions;

    static {
        Iterable iterableX = (Iterable) kotlin.collections.CollectionsKt.listOf(new Integer[]{Integer.valueOf(R.string.theme_system), Integer.valueOf(R.string.theme_light), Integer.valueOf(R.string.theme_dark), Integer.valueOf(R.string.theme_amoled_dark)});
        // Presizes the list to the source's size, falling back to 10 only for iterables that are
        // not collections; here the source has 4 entries.
        ArrayList arrayList = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(iterableX, 10));
        Iterator it = iterableX.iterator();
        while (it.hasNext()) {
            arrayList.add(new ResourceString(((Number) it.next()).intValue()));
        }
        // Position in this list follows the order above, so index 0 is the system theme and index
        // 3 the AMOLED dark one.
        themeOptions = arrayList;
    }
}
