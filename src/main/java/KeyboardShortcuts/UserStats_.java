/*
 * Subclass used for the singleton bean. getInstance_ builds a single instance from the application
 * context and caches it. That context is not an Activity, so init_ and afterSetContentView_ do
 * nothing for this instance.
 */
package KeyboardShortcuts;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class UserStats_
    extends UserStats
{

    private Context context_;

    private UserStats_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public void rebind(Context context) {
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
    }

    /**
     * Casts without checking, so this throws ClassCastException whenever context_ is not an
     * Activity.
     */
    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        
    }

    private static UserStats_ instance_;

    public static UserStats_ getInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new UserStats_(context.getApplicationContext());
        }
        return instance_;
    }

}
