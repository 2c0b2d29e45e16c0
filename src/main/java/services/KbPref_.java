/*
 * Reads and writes the two integer preferences declared in KbPref, stored in a private
 * SharedPreferences file named KbPref. Read accessors supply the same defaults, 0 and 5. edit()
 * returns an editor whose field accessors return the editor type, so calls can be chained.
 */
package services;

import android.content.Context;
import android.content.SharedPreferences;

import com.googlecode.androidannotations.api.sharedpreferences.EditorHelper;
import com.googlecode.androidannotations.api.sharedpreferences.IntPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.IntPrefField;
import com.googlecode.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class KbPref_
    extends SharedPreferencesHelper
{

    public KbPref_(Context context) {
        super(context.getSharedPreferences("KbPref", Context.MODE_PRIVATE));
    }

    public KbPrefEditor_ edit() {
        return new KbPrefEditor_(getSharedPreferences());
    }

    public IntPrefField FbAlertLaunchCount() {
        // The default here must match KbPref's @DefaultInt(0), so an unset count reads as 0.
        return intField("FbAlertLaunchCount", 0);
    }

    public IntPrefField FbAlertLaunchTarget() {
        // An unset target reads as 5, matching @DefaultInt(5) in KbPref.
        return intField("FbAlertLaunchTarget", 5);
    }

    public static final class KbPrefEditor_
        extends EditorHelper<KbPrefEditor_>
    {

        KbPrefEditor_(SharedPreferences sharedPreferences_) {
            super(sharedPreferences_);
        }

        public IntPrefEditorField<KbPrefEditor_> FbAlertLaunchCount() {
            // These key strings must equal the ones used by the read accessors above, or writes
            // and reads would hit different entries.
            return intField("FbAlertLaunchCount");
        }

        public IntPrefEditorField<KbPrefEditor_> FbAlertLaunchTarget() {
            return intField("FbAlertLaunchTarget");
        }

    }

}
