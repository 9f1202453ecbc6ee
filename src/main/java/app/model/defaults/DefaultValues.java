/*
 * Provides a single shared DefaultBase instance, INSTANCE, constructed with argument 2.
 */
package app.model.defaults;

import base.DefaultBase;

public final class DefaultValues extends DefaultBase {
    public static final DefaultValues INSTANCE = new DefaultValues(2);

    public DefaultValues(int i) {
        super(i);
    }
}
