/*
 * Contract for asking for several permissions at once, with a String array in and a map from
 * permission name to granted flag out. Before any launch, getSynchronousResult checks each
 * permission; only when all are already granted does it answer at once, otherwise the request
 * Intent built by the Companion carries the names. parseResult pairs the returned names with their
 * grant results.
 */
package contracts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class RequestMultiplePermissions extends ActivityResultContract {

    public static final class Companion {

		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		private Companion() {
		}

		public final Intent createPermissionIntent(String[] input) {
			Intrinsics.checkNotNullParameter(input, "input");
			// The permission names travel under the PERMISSIONS extra, the same key parseResult
			// reads back.
			return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
					.putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
		}
	}

	public static final Companion Companion = new Companion(null);

    @Override
    public SynchronousResult getSynchronousResult(Context context, Object input) {
        return checkPermissionsSynchronously(context, (String[]) input);
    }

    @Override
    public Intent createIntent(Context context, Object input) {
        return createPermissionIntent(context, (String[]) input);
    }

    public Intent createPermissionIntent(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return Companion.createPermissionIntent(input);
    }

    public SynchronousResult checkPermissionsSynchronously(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        if (input.length == 0) {
            // An empty request is answered at once with an empty map, without checking or
            // launching anything.
            return new SynchronousResult(MapsKt.emptyMap());
        }
        for (String check : input) {
            // A single missing permission returns null, so the full request is launched.
            if (ContextCompat.checkSelfPermission(context, check) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        }
        // Capacity is at least 16 even for one permission; insertion order follows the input
        // array.
        LinkedHashMap linkedHashMap = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16));
        for (String str : input) {
            Pair pair = TuplesKt.to(str, Boolean.TRUE);
            // Every value is true, since the loop above already returned for any denied
            // permission; a name repeated in the input keeps one entry.
            linkedHashMap.put(pair.getFirst(), pair.getSecond());
        }
        return new SynchronousResult(linkedHashMap);
    }

    @Override
    public Map parseResult(int resultCode, Intent intent) {
        // A cancelled request yields an empty map, as does a result missing either array.
        if (resultCode != Activity.RESULT_OK) {
            return MapsKt.emptyMap();
        }
        if (intent == null) {
            return MapsKt.emptyMap();
        }
        String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (intArrayExtra == null || stringArrayExtra == null) {
            return MapsKt.emptyMap();
        }
        ArrayList arrayList = new ArrayList(intArrayExtra.length);
        for (int result : intArrayExtra) {
            // Each grant code becomes true only when it equals PERMISSION_GRANTED.
            arrayList.add(Boolean.valueOf(result == PackageManager.PERMISSION_GRANTED));
        }
        // zip stops at the shorter list, so 3 names with 2 results give 2 entries; with a
        // duplicate name the later pair wins in toMap.
        return MapsKt.toMap(CollectionsKt.zip(ArraysKt.toList(stringArrayExtra), arrayList));
    }
}
