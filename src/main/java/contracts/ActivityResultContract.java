/*
 * Base for contracts that turn an input into a launch Intent, and a result code plus Intent back
 * into an output. getSynchronousResult can supply an answer without launching; the default gives
 * none by returning null.
 */
package contracts;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public abstract class ActivityResultContract {

    public static final class SynchronousResult {

        private final Object value;

        public SynchronousResult(Object obj) {
            value = obj;
        }

        public final Object getValue() {
            return value;
        }
    }

    public SynchronousResult getSynchronousResult(Context context, Object input) {
        Intrinsics.checkNotNullParameter(context, "context");
        return null;
    }

    public abstract Intent createIntent(Context context, Object input);

    public abstract Object parseResult(int resultCode, Intent intent);
}
