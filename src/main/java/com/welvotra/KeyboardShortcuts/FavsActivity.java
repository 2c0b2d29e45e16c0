/*
 * Shows the user's favourite categories or favourite shortcuts in one list, switched by two action
 * bar tabs. Selecting a tab sets FavType and calls FetchFav, which loads the matching list on a
 * background thread and then calls DoneFetchingFavs on the UI thread. DoneFetchingFavs wraps a new
 * CustomAdapter in a scale-in animation adapter, attaches it to lvLevels and closes the progress
 * dialog opened by Initialize. Rows are drawn by CustomAdapter from appList or shortcutList; each
 * row's star toggles the favourite flag through Apps or Shortcuts, and its body opens a detail
 * screen. FavType, type and both lists are activity fields shared by the fetch, the adapter and
 * the click handlers.
 */
package com.welvotra.KeyboardShortcuts;

import KeyboardShortcuts.Apps;
import KeyboardShortcuts.Shortcuts;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.google.analytics.tracking.android.EasyTracker;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.res.StringRes;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.ScaleInAnimationAdapter;

import java.util.ArrayList;
import java.util.List;

@EActivity(R.layout.cats)
public class FavsActivity extends ParentActivity implements ActionBar.TabListener {
    String TAG = "KeyboardShortcuts.FavsActivity";
    @StringRes
    String AdSlotCats;
    /**
     * Starts as the favourite kind passed in the launching intent, then is overwritten by
     * onTabSelected; FetchFav, DoneFetchingFavs and the row click handlers all read it to choose
     * between categories and shortcuts.
     */
    @Extra
    Shortcuts.FavType FavType;
    @ViewById
    ListView lvLevels;
    @ViewById
    EditText txtFind;
    @ViewById
    LinearLayout linearCats;
    @ViewById
    LinearLayout catAdLayout;
    @ViewById
    LinearLayout rankLayout;


    /**
     * Static, so the Apps and Shortcuts objects fetched in Initialize are shared by all instances
     * of this activity; FetchFav reads through them and the star handler writes through their
     * SetFav.
     */
    private static Apps apps;
    private static Shortcuts shortcuts;
    /**
     * The adapter currently on lvLevels; the star handler calls notifyDataSetChanged on it, and
     * rows only exist once DoneFetchingFavs has set it.
     */
    private AnimationAdapter animationAdapter;
    /**
     * customAdapter backs the categories view (list type 0) and adapter the shortcuts view (list
     * type 1); DoneFetchingFavs replaces the matching one on every fetch.
     */
    private CustomAdapter customAdapter;
    private CustomAdapter adapter;
    /**
     * Results of the most recent fetch; only the list matching FavType is refreshed, and the other
     * keeps its earlier contents.
     */
    private List<Shortcuts.Shortcut> shortcutList;
    private List<Apps.App> appList;

    /**
     * Starts the analytics session and Google Analytics activity tracking; exceptions are logged
     * rather than rethrown.
     */
    @Override
    protected void onStart() {
        try {
            super.onStart();
            analytics.StartSession();
            EasyTracker.getInstance(this).activityStart(this);
        } catch (Exception e) {
            analytics.LogError(TAG, e.toString(), e);
        }
    }

    /**
     * Ends both tracking sessions started in onStart.
     */
    @Override
    protected void onStop() {
        try {
            super.onStop();
            analytics.EndSession();
            EasyTracker.getInstance(this).activityStop(this);
        } catch (Exception e) {
            analytics.LogError(TAG, e.toString(), e);
        }
    }

    /**
     * Read by CustomAdapter for every count, item, id and row; only the CustomAdapter constructor
     * writes it.
     */
    private int type;

    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {
            analytics.LogError(TAG, e.toString(), e);
        }
    }

    /**
     * One dialog reused across fetches: Progress creates it on first use, and DismissProgress or a
     * user cancel closes it.
     */
    private ProgressDialog progress;

    /**
     * Runs after the views are bound. The dialog is shown first so it covers the first fetch, and
     * the category, ranking and search controls of the shared layout are hidden because this
     * screen only lists favourites.
     */
    @AfterViews
    void Initialize() {


        try {
            Progress();
            linearCats.setVisibility(View.GONE);
            rankLayout.setVisibility(View.GONE);
            txtFind.setVisibility(View.GONE);
            // The data objects and empty lists are set before the tabs are added, because adding a
            // selected tab runs onTabSelected, which fetches and renders through them.
            apps = Apps.getAppsInstance(getApplicationContext());
            shortcuts = Shortcuts.getShortcutsInstance(getApplicationContext());
            appList = new ArrayList<Apps.App>();
            shortcutList = new ArrayList<Shortcuts.Shortcut>();

            final ActionBar actionBar = getSupportActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#129373")));
            // Both tabs are added with setSelected true, so Favorite Shortcuts, the second, ends
            // up selected. The tab text doubles as its identity: onTabSelected compares against
            // these exact strings.
            for (int i = 1; i <= 2; i++) {
                ActionBar.Tab tab = getSupportActionBar().newTab();
                if (i == 1) {
                    tab.setText("Favorite Categories");
                    tab.setTabListener(this);
                    getSupportActionBar().addTab(tab, true);
                } else if (i == 2) {
                    tab.setText("Favorite Shortcuts");
                    tab.setTabListener(this);
                    getSupportActionBar().addTab(tab, true);
                }
            }

            // Fetches for whatever FavType holds at this point, which the tab selections above may
            // already have changed from the intent extra.
            FetchFav();
            advertisement.LoadBannerAd(this, catAdLayout, Constants.AdSlotTop);

        } catch (Exception e) {
            analytics.LogError(TAG, e.toString(), e);
        }

    }

    /**
     * Posted to the UI thread. Shows the dialog only when it is not already showing, so fetches
     * triggered by tab switches do not stack dialogs. Cancelling it dismisses it and finishes the
     * activity.
     */
    @UiThread
    void Progress() {
        try {
            if (progress == null)
                progress = new ProgressDialog(this);
            if (!progress.isShowing()) {
                progress.setMessage("Please wait while fetching information..");
                progress.setCancelable(true);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        progress.dismiss();
                        finish();
                    }
                });
                progress.show();
            }
        } catch (Exception e) {
            analytics.LogError(TAG, e.toString(), e);
        }
    }

    /**
     * Does nothing when the dialog was never created or is already closed.
     */
    void DismissProgress() {
        try {
            if (progress != null && progress.isShowing())
                progress.dismiss();
        } catch (Exception e) {
            analytics.LogError(TAG, e.toString(), e);
        }
    }

    /**
     * Runs on a background thread. Cats loads favourite categories into appList; every other
     * FavType value loads favourite shortcuts into shortcutList. If a load throws, the error is
     * only logged and DoneFetchingFavs is not reached, so the progress dialog stays open.
     */
    @Background
    void FetchFav() {
        try {
            switch (FavType) {
                case Cats:
                    appList = apps.GetShortcuts("", true);
                    break;
                default:
                    shortcutList = shortcuts.GetShortcutsInfo(0, "", true);
                    break;
            }
            DoneFetchingFavs();

        } catch (Exception e) {
            analytics.LogError(TAG, e.toString(), e);
        }
    }

    /**
     * Builds a new adapter for the current FavType on every call and swaps it into lvLevels, then
     * closes the progress dialog.
     */
    @UiThread
    void DoneFetchingFavs() {
        try {
            switch (FavType) {
                case Cats:
                    customAdapter = new CustomAdapter(0);
                    animationAdapter = new ScaleInAnimationAdapter(customAdapter);
                    // A null or empty result shows a toast. A null list is replaced with an empty
                    // one so that the adapter's indexing methods find a list.
                    if (appList == null || appList.size() <= 0) {
                        if (appList == null) appList = new ArrayList<Apps.App>();
                        utility.ShowToast("No favorites in database");

                    }
                    animationAdapter.setAbsListView(lvLevels);
                    lvLevels.setAdapter(animationAdapter);
                    break;
                default:
                    adapter = new CustomAdapter(1);
                    animationAdapter = new ScaleInAnimationAdapter(adapter);
                    if (shortcutList == null || shortcutList.size() <= 0) {
                        if (shortcutList == null)
                            shortcutList = new ArrayList<Shortcuts.Shortcut>();
                        utility.ShowToast("No favorites in database");
                    }
                    animationAdapter.setAbsListView(lvLevels);
                    lvLevels.setAdapter(animationAdapter);
                    break;
            }
            DismissProgress();
        } catch (Exception e) {
            analytics.LogError(TAG, e.toString(), e);
        }
    }

    /**
     * Identifies the tab by its label and refetches the matching favourites; any other label is
     * ignored. Each switch starts a new background fetch and builds a new adapter.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

        try {
            if (tab.getText().toString().equals("Favorite Shortcuts")) {
                FavType = Shortcuts.FavType.Shortcuts;
                FetchFav();
            } else if (tab.getText().equals("Favorite Categories")) {
                FavType = Shortcuts.FavType.Cats;
                FetchFav();
            }
        } catch (Exception e) {
            analytics.LogError(TAG, e.toString(), e);
        }


    }

    /**
     * No work when a tab loses selection or is selected again; the current list stays as it is.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById; on this
     * screen the cat label and the linearAdv block are always hidden.
     */
    private class ViewHolder {
        TextView name;
        TextView use;
        ImageView star;
        TextView cat;
        LinearLayout linearLayout;
        LinearLayout linearData;
    }

    /**
     * listType 0 binds appList, any other value binds shortcutList. Which one is read comes from the
     * shared type field.
     */
    public class CustomAdapter extends BaseAdapter {
        public CustomAdapter(int listType) {
            // Writes the activity-level field, not a per-adapter one. Building the shortcuts
            // adapter therefore also switches an existing categories adapter to shortcutList.
            type = listType;
        }

        /**
         * Returns 0 when the selected list is null, so an adapter shown before a fetch finishes
         * has no rows.
         */
        @Override
        public int getCount() {
            if (type == 0) {
                if (appList != null) return appList.size();
            } else {
                if (shortcutList != null) return shortcutList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int i) {
            return type == 0 ? appList.get(i) : shortcutList.get(i);
        }

        /**
         * The row id is the item's AppId or ShortcutId, not its position.
         */
        @Override
        public long getItemId(int i) {
            return type == 0 ? appList.get(i).AppId : shortcutList.get(i).ShortcutId;
        }

        /**
         * Kept on the adapter and overwritten on each getView call, so it refers only to the row
         * currently being bound.
         */
        ViewHolder holder;

        /**
         * Inflates fav_row only when no recycled view is passed; otherwise it reuses the holder
         * stored in the view's tag. Text, star and both listeners are set again on every call, so
         * a recycled row never keeps the previous item's state.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            try {
                if (view == null) {
                    holder = new ViewHolder();
                    view = LayoutInflater.from(FavsActivity.this).inflate(R.layout.fav_row, null);
                    holder.name = (TextView) view.findViewById(R.id.txtFavTitle);
                    holder.use = (TextView) view.findViewById(R.id.txtFavScore);
                    holder.star = (ImageView) view.findViewById(R.id.btnFavStar);
                    holder.cat = (TextView) view.findViewById(R.id.txtCat);
                    holder.cat.setVisibility(View.GONE);
                    holder.linearLayout = (LinearLayout) view.findViewById(R.id.linearAdv);
                    holder.linearData = (LinearLayout) view.findViewById(R.id.linearData);
                    view.setTag(holder);

                } else {
                    holder = (ViewHolder) view.getTag();
                }
                holder.linearLayout.setVisibility(View.GONE);
                if (type == 0) {
                    holder.name.setText(appList.get(i).Name);
                    holder.use.setText(String.valueOf(appList.get(i).ItemCount) + " Commands");
                    // The star's tag records favourite state for the click handler: "-" means
                    // favourite and "" means not. It is reset to off first so a recycled row bound
                    // to a non-favourite shows the empty star.
                    holder.star.setTag("");
                    holder.star.setImageResource(R.drawable.fav_off);
                    if (appList.get(i).IsFav == 1) {
                        holder.star.setTag("-");
                        appList.get(i).IsFav = 1;
                        holder.star.setImageResource(R.drawable.fav_on);
                    }
                } else {

                    holder.name.setText(shortcutList.get(i).Shortcut);
                    holder.use.setText(shortcutList.get(i).Use);
                    holder.star.setTag("");
                    holder.star.setImageResource(R.drawable.fav_off);
                    if (shortcutList.get(i).IsFav == 1) {
                        holder.star.setTag("-");
                        shortcutList.get(i).IsFav = 1;
                        holder.star.setImageResource(R.drawable.fav_on);
                    }
                }

                // Registered again on every bind so the handler captures this row's position i. It
                // reads the state from the star's tag, writes the opposite value (0 or 1) through
                // SetFav, mirrors it into the in-memory item and the star image, then refreshes
                // the list. The branch follows FavType, while the row contents follow type.
                holder.star.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ImageView iv = (ImageView) view;
                        // A reference comparison, which matches here because the tag was set from
                        // the same "-" string literal.
                        boolean isFav = iv.getTag() == "-";

                        switch (FavType) {
                            case Cats:
                                if (isFav) {
                                    apps.SetFav(appList.get(i).AppId, 0);
                                    iv.setTag("");
                                    appList.get(i).IsFav = 0;
                                    iv.setImageResource(R.drawable.fav_off);
                                    utility.ShowToast("removed from favorites ");
                                } else {
                                    apps.SetFav(appList.get(i).AppId, 1);
                                    iv.setTag("-");
                                    appList.get(i).IsFav = 1;
                                    iv.setImageResource(R.drawable.fav_on);
                                    utility.ShowToast("added to favorites");
                                }
                                animationAdapter.notifyDataSetChanged();
                                break;
                            default:
                                if (isFav) {
                                    shortcuts.SetFav(shortcutList.get(i).ShortcutId, 0);
                                    iv.setTag("");
                                    shortcutList.get(i).IsFav = 0;
                                    iv.setImageResource(R.drawable.fav_off);
                                    utility.ShowToast("removed from favorites ");
                                } else {
                                    shortcuts.SetFav(shortcutList.get(i).ShortcutId, 1);
                                    iv.setTag("-");
                                    shortcutList.get(i).IsFav = 1;
                                    iv.setImageResource(R.drawable.fav_on);
                                    utility.ShowToast("added to favorites");
                                }
                                animationAdapter.notifyDataSetChanged();
                                break;
                        }

                    }
                });
                // Tapping the row body opens a detail screen. For categories it opens
                // CatsInfoActivity_ with AppId and Name extras; for shortcuts it opens
                // MainActivity_ with shortcutName and shortcutId. The slide transition runs after
                // the branch.
                holder.linearData.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (FavType == Shortcuts.FavType.Cats) {
                            Intent i1 = new Intent(FavsActivity.this, CatsInfoActivity_.class);
                            Bundle b = new Bundle();
                            b.putInt("AppId", appList.get(i).AppId);
                            b.putString("Name", appList.get(i).Name);
                            i1.putExtras(b);
                            startActivity(i1);
                        } else if (FavType == Shortcuts.FavType.Shortcuts) {
                            Intent i1 = new Intent(FavsActivity.this, MainActivity_.class);
                            Bundle b = new Bundle();
                            b.putString("shortcutName", shortcutList.get(i).Name);
                            b.putInt("shortcutId", shortcutList.get(i).ShortcutId);
                            i1.putExtras(b);
                            startActivity(i1);
                        }
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                });
            } catch (Exception e) {
                // On a binding error the exception is logged and the view is still returned,
                // possibly only partly bound.
                analytics.LogError(TAG, e.toString(), e);
            }
            return view;
        }


    }

    /**
     * Plays the reverse of the slide used when a detail screen opens; errors go only to the
     * console log.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } catch (Exception e) {
            analytics.LogErrorToConsole(TAG, e.toString(), e);
        }
    }

}
