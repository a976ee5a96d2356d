package compat;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

/**
 * Base class of the app's activities.
 */
public class CompatActivity extends ComponentActivity {

    /**
     * Registers an activity result contract; call it before the activity starts.
     */
    public final <I, O> ActivityResultLauncher<I> registerForResult(ActivityResultContract<I, O> contract,
                                                                    ActivityResultCallback<O> callback) {
        return registerForActivityResult(contract, callback);
    }
}
