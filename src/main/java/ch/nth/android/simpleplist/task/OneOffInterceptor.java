/*
 * Passes each config to handle() until it returns true once. After that, every later intercept()
 * call is ignored.
 */
package ch.nth.android.simpleplist.task;

public abstract class OneOffInterceptor<T> implements Interceptor<T> {
    private boolean mHandled = false;

    @Override
    public final void intercept(T config, boolean originFromWeb) {
        if (mHandled) {
            return;
        }

        mHandled = handle(config, originFromWeb);
    }

    public abstract boolean handle(T config, boolean originFromWeb);
}
