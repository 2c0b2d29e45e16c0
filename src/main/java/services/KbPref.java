/*
 * Declares two integer preferences: a launch count that starts at 0 and a launch target that
 * starts at 5.
 */
package services;

import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultInt;
import com.googlecode.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface KbPref
{
    @DefaultInt(0)
    int FbAlertLaunchCount();

    @DefaultInt(5)
    int FbAlertLaunchTarget();

}
