/*
 * Checks two activity-result contracts under Robolectric. PassThroughIntentContract returns the
 * caller's own Intent and wraps the result code and data unchanged. RequestMultiplePermissions
 * builds a request intent, answers synchronously only when every named permission is already
 * granted, and turns result extras into a map from name to grant.
 */
package contracts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContractsTest {

    private static final String CAMERA = "android.permission.CAMERA";
    private static final String MICROPHONE = "android.permission.RECORD_AUDIO";
    /**
     * Extra keys for the permission names and the matching int grant results.
     */
    private static final String NAMES = "androidx.activity.result.contract.extra.PERMISSIONS";
    private static final String RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";

    @Test
    public void passThroughHandsBackTheIntentAndResult() {
        PassThroughIntentContract contract = new PassThroughIntentContract();
        Intent intent = new Intent("com.obtaren.connect.PICK");
        // createIntent returns the very same Intent object, not a copy.
        assertSame(intent, contract.createIntent(RuntimeEnvironment.getApplication(), intent));

        ActivityResult ok = contract.parseResult(Activity.RESULT_OK, intent);
        assertEquals(Activity.RESULT_OK, ok.getResultCode());
        assertSame(intent, ok.getData());
        // A cancelled result with null data keeps the null.
        ActivityResult cancelled = contract.parseResult(Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, cancelled.getResultCode());
        assertNull(cancelled.getData());
    }

    @Test
    public void permissionsAnsweredSynchronouslyWhenAllAreGranted() {
        Application app = RuntimeEnvironment.getApplication();
        RequestMultiplePermissions contract = new RequestMultiplePermissions();
        // MICROPHONE appears twice, so the request array keeps both while the result map folds
        // them into one.
        String[] names = {MICROPHONE, CAMERA, MICROPHONE};
        Intent intent = contract.createIntent(app, names);
        assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", intent.getAction());
        assertArrayEquals(names, intent.getStringArrayExtra(NAMES));

        // An empty request is answered at once with an empty map.
        assertEquals(Map.of(), contract.getSynchronousResult(app, new String[0]).getValue());
        shadowOf(app).grantPermissions(MICROPHONE);
        // null means no synchronous answer while one permission is still ungranted.
        assertNull(contract.getSynchronousResult(app, names));
        shadowOf(app).grantPermissions(CAMERA);
        Map granted = (Map) contract.getSynchronousResult(app, names).getValue();
        // Keys come in first-request order, with the duplicate folded in.
        assertEquals(List.of(MICROPHONE, CAMERA), new ArrayList<>(granted.keySet()));
        assertEquals(Map.of(MICROPHONE, true, CAMERA, true), granted);
    }

    @Test
    public void permissionResultsPairNamesWithGrantsByPosition() {
        RequestMultiplePermissions contract = new RequestMultiplePermissions();
        // 0 is a grant and -1 a denial, paired with the names by index.
        Intent data = new Intent().putExtra(NAMES, new String[]{CAMERA, MICROPHONE}).putExtra(RESULTS, new int[]{0, -1});
        assertEquals(Map.of(CAMERA, true, MICROPHONE, false), contract.parseResult(Activity.RESULT_OK, data));

        // A cancelled result, no data, or a missing names or grants array each give an empty map
        // rather than an error.
        assertEquals(Map.of(), contract.parseResult(Activity.RESULT_CANCELED, data));
        assertEquals(Map.of(), contract.parseResult(Activity.RESULT_OK, null));
        assertEquals(Map.of(), contract.parseResult(Activity.RESULT_OK, new Intent().putExtra(NAMES, new String[]{CAMERA})));
        assertEquals(Map.of(), contract.parseResult(Activity.RESULT_OK, new Intent().putExtra(RESULTS, new int[]{0})));
    }
}
