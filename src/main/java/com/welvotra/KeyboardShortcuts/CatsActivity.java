/*
 * Shows a searchable list of shortcut categories with a knowledge-rank header, and opens either a
 * category's levels or its info screen when a row is tapped. Initialize shows a progress dialog,
 * builds the adapters and starts FetchCats on a background thread. FetchCats hands off to
 * DoneFetchingCats on the UI thread, which attaches the list, dismisses the dialog and draws the
 * rank. Typing in the search box re-queries through the adapter's Filter, which replaces appList.
 * The favorite star and the first opening of a category both raise the user's rank through
 * UserStats and redraw the header.
 */
package com.welvotra.KeyboardShortcuts;

import KeyboardShortcuts.Apps;
import KeyboardShortcuts.LevelStats;
import KeyboardShortcuts.UserStats;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.ScaleInAnimationAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.List;

@EActivity(R.layout.cats)
public class CatsActivity extends ParentActivity {
    private static String TAG="KeyboardShortcuts.CatsActivity";
    /**
     * Static, so it outlives a single activity instance; onStop dismisses and nulls it so the next
     * Progress call builds a dialog tied to the current activity.
     */
    private static ProgressDialog progress;
    private static Apps apps;
    private static UserStats userStats;
    private static LevelStats levelStats;
    /**
     * Filled from the launching Intent's extras. When true, rows hide the favorite star and open
     * LevelsActivity_ instead of CatsInfoActivity_.
     */
    @Extra
    boolean Quiz=false;
    @ViewById
    ListView lvLevels;
    /**
     * Written by FetchCats on a background thread and later replaced by the filter's results. It
     * can be null when a query throws, which getCount treats as an empty list.
     */
    private List<Apps.App> appList;
    private CustomAdapter adapter;
    private AnimationAdapter animationAdapter;
     @ViewById
     EditText txtFind;
     @ViewById
    LinearLayout catAdLayout;
     @ViewById
    TextView txtRank;
    @ViewById
    TextView txtPoints;
    @ViewById
    ProgressBar progressBar;
    @ViewById
     LinearLayout rankLayout;
     /**
      * Derived state set only by SetProgress from the combined user and level scores.
      */
     private int points,totalPoints,rank;

    @Override
    protected void onStart() {
        try {
            super.onStart();
            // Paired with activityStop in onStop so analytics sees matching start and stop events
            // for this screen.
            EasyTracker.getInstance(this).activityStart(this);
        }catch(Exception ex){
            analytics.LogError(TAG,ex.toString(),ex);
        }
    }


    @Override
    protected void onStop() {
        try {
            super.onStop();
            EasyTracker.getInstance(this).activityStop(this);
            // Dismissing here keeps the dialog from outliving the activity window when the user
            // leaves mid-load.
            if(progress!=null) {
                progress.dismiss();
                progress=null;
            }
        }catch(Exception ex){
            analytics.LogError(TAG,ex.toString(),ex);
        }
    }

    @AfterViews
    void Initialize(){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getActionBar().hide();
            }

            // The dialog is requested before FetchCats starts, so DoneFetchingCats has something
            // to dismiss when loading ends.
            Progress();

            // These stores are obtained with the application context and kept in static fields
            // that the adapter, the filter and SetProgress read.
            apps = Apps.getAppsInstance(getApplicationContext());
            userStats = UserStats.getUserStatsInstance(getApplicationContext());
            levelStats = LevelStats.getLevelStatsInstance(getApplicationContext());
            adapter = new CustomAdapter();
            // The list is given this wrapper, not CustomAdapter directly, so rows scale in as they
            // appear; notifyDataSetChanged on the inner adapter still reaches the list through it.
            animationAdapter = new ScaleInAnimationAdapter(adapter);
            // Returns at once; the query runs off the UI thread.
            FetchCats();

            txtFind.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    try {
                        // Each keystroke starts a filter pass; Filter runs performFiltering on a
                        // worker thread and publishResults back on the UI thread.
                        adapter.getFilter().filter(charSequence);
                    }catch(Exception ex){
                        analytics.LogError(TAG,ex.toString(),ex);
                    }
                }
                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            // The page-level banner goes into catAdLayout, apart from the in-list ads that getView
            // places every tenth row.
            advertisement.LoadBannerAd(this,catAdLayout,Constants.AdSlotCats);
        }catch (Exception ex){
            analytics.LogError(TAG,ex.toString(),ex);
        }
    }

    @UiThread
    void Progress(){
        try {
            if(progress==null){
                progress=new ProgressDialog(this);
            }
            // A dialog that is already showing is left as is, so repeated calls don't stack
            // listeners or re-show it.
            if (!progress.isShowing()) {
                progress.setMessage("Please wait while fetching information..");
                progress.setCancelable(true);
                progress.setIndeterminate(true);
                // Cancelling the wait closes the whole screen rather than leaving the user on an
                // empty list.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        progress.dismiss();
                        finish();
                    }
                });
                progress.show();
            }
        }catch (Exception ex){
            analytics.LogError(TAG,ex.toString(),ex);
        }
    }

    /**
     * No UiThread annotation; its only caller here, DoneFetchingCats, already runs on the UI
     * thread.
     */
    void DismissProgress(){
        try {
            if (progress != null) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
        }catch (Exception ex){
            analytics.LogError(TAG,ex.toString(),ex);
        }
    }

    @Background
    void FetchCats(){
        try {
            // This is the same query the filter runs, here with an empty search text to load the
            // unfiltered list.
            appList = apps.GetShortcuts("",false);
            // Hops back to the UI thread. If GetShortcuts throws, this call is skipped and the
            // dialog stays until the user cancels it.
            DoneFetchingCats();
        }catch (Exception ex){
            analytics.LogError(TAG,ex.toString(),ex);
        }
    }

    @UiThread
    void DoneFetchingCats(){
        try {
            if (appList != null && appList.size() > 0) {
                // The animation wrapper must be told its list view before it is set as the list's
                // adapter. The adapter is attached only when there is at least one category.
                animationAdapter.setAbsListView(lvLevels);
                lvLevels.setAdapter(animationAdapter);
            }else if (appList == null || appList.size() <= 0) {
                utility.ShowToast("No categories found");
            }
            // Both branches end by dismissing the dialog and drawing the rank header.
            DismissProgress();
            SetProgress();
        }catch(Exception ex){
            analytics.LogError(TAG,ex.toString(),ex);
        }
    }

    @Click(R.id.rankLayout)
    public void rankLayoutClick(){
        try {
            // Tapping the rank header opens the profile screen with a right-to-left slide.
            Intent act = new Intent(this, ProfileActivity_.class);
            startActivity(act);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }catch(Exception ex){
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @UiThread
    public void SetProgress(){
        try {
            // Worked example: a total 250 above Constants.Rank1Points gives points 250, so rank
            // becomes 1 + 1 + 250/100 = 4, and points becomes 250 % 100 = 50. Every further 100
            // points adds a rank.
            totalPoints = (int) (userStats.TotalPoints()+ levelStats.GetTotalScore());
            rank=1;
            if(totalPoints > Constants.Rank1Points) {
                points = totalPoints - Constants.Rank1Points;
                rank++;
                rank+=points/100;
                points=points%100;

                // The bar shows progress toward the next rank; points is already below 100 here,
                // so the modulo changes nothing.
                progressBar.setProgress(points%100);
            }else{
                rank=1;
                points=totalPoints;
                // Below the first threshold, the bar shows twice the raw points, so 30 points
                // fills it to 60.
                progressBar.setProgress(points*2);
            }

            // Rank is at least 1 at this point, so the flip animation runs whenever points is
            // exactly 0, for example right on a rank boundary.
            if(rank>0 && points==0){
                ObjectAnimator.ofFloat(progressBar, "rotationY", 0f, 90f,0f).setDuration(1500).start();
            }
            txtPoints.setVisibility(View.VISIBLE);
            // Zero-pads ranks 1 to 9 to two digits, such as "07", while 10 and above print as they
            // are.
            if(rank<10){
                txtRank.setText("Knowledge Rank: 0"+String.valueOf(rank));
            }else{txtRank.setText("Knowledge Rank: "+String.valueOf(rank));}
            txtPoints.setText("Points: "+String.valueOf(points));
        }catch(Exception ex){
            analytics.LogError(TAG,ex.toString(),ex);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }catch (Exception ex){
            // Failures here go to the console logger rather than LogError.
            analytics.LogErrorToConsole(TAG,ex.toString(),ex);
        }
    }


    /**
     * Reads the outer appList directly, so replacing that field (as publishResults does) changes
     * what every method here returns.
     */
    public class CustomAdapter extends BaseAdapter implements Filterable {

        @Override
        public int getCount() {
            return appList != null ? appList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return appList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return appList.get(position).AppId;
        }

        /**
         * One holder field is shared across getView calls; each call assigns it before use, either
         * fresh or from the recycled view's tag.
         */
        ViewHolder holder;

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            try {
                if (view == null) {
                    holder = new ViewHolder();
                    view = LayoutInflater.from(CatsActivity.this).inflate(R.layout.fav_row, null);
                    holder.name = (TextView) view.findViewById(R.id.txtFavTitle);
                    holder.itemCount = (TextView) view.findViewById(R.id.txtFavScore);
                    holder.imgFav = (ImageView) view.findViewById(R.id.btnFavStar);
                    holder.cat=(TextView)view.findViewById(R.id.txtCat);
                    holder.cat.setVisibility(View.GONE);
                    holder.linearLayout = (LinearLayout) view.findViewById(R.id.linearAdv);
                    holder.linearData = (LinearLayout) view.findViewById(R.id.linearData);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                // Quiz is fixed for the activity's life, so no branch is needed to show the star
                // again on recycled rows.
                if(Quiz){
                    holder.imgFav.setVisibility(View.GONE);
                }
                final Apps.App app = appList.get(position);
                // The star's tag records the favorite state ("-" means on) for the click handler.
                // It is reset first because a recycled view may carry another app's state.
                holder.imgFav.setTag("");
                holder.imgFav.setImageResource(R.drawable.fav_off);

                if (app.IsFav > 0) {
                    holder.imgFav.setTag("-");
                    holder.imgFav.setImageResource(R.drawable.fav_on);
                }
                holder.name.setText(app.Name);
                holder.itemCount.setText(String.valueOf(app.ItemCount)+" shortcuts");

                holder.linearLayout.setVisibility(View.VISIBLE);
                // In-list banner ads appear on positions 10, 20, 30 and so on; position 0 is
                // excluded.
                if (position % 10 == 0 && position != 0) {
                    holder.linearLayout.setVisibility(View.VISIBLE);
                    advertisement.LoadBannerAd(CatsActivity.this, holder.linearLayout, Constants.AdSlotCats);
                } else {
                    holder.linearLayout.setVisibility(View.GONE);
                }

                // A new listener is set on each bind, so a recycled star acts on the app now at
                // this row rather than the one it showed before.
                holder.imgFav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            final ImageView iv = (ImageView) view;
                            // The current state is read from the view's tag, which this handler
                            // keeps in step with app.IsFav.
                            final boolean isFav = iv.getTag().equals("-");

                            if (isFav) {
                                apps.SetFav(app.AppId, 0);
                                iv.setTag("");
                                app.IsFav = 0;
                                iv.setImageResource(R.drawable.fav_off);
                                utility.ShowToast("removed from favorites ");
                            } else {
                                apps.SetFav(app.AppId, 1);
                                iv.setTag("-");
                                app.IsFav = 1;
                                iv.setImageResource(R.drawable.fav_on);
                                utility.ShowToast("added to favorites");
                                // Only adding a favorite raises the rank; removing one calls
                                // SetFav but leaves the rank as it was.
                                userStats.IncreaseKnowledgeRank(false,true,false,false,false);
                                SetProgress();
                            }
                            // Rebinds the visible rows so every view of this app picks up the new
                            // state.
                            adapter.notifyDataSetChanged();
                        } catch (Exception ex) {
                            analytics.LogError(TAG, ex.toString(), ex);
                        }
                    }
                });


                holder.linearData.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Looks the app up by position in whatever appList holds at click
                            // time, not in the list captured when the row was bound.
                            final Apps.App app = appList.get(position);
                            Integer itemCount = app.ItemCount;
                            // A category with zero or fewer items shows a dialog whose OK button
                            // only closes it, and nothing is opened.
                            if (itemCount <= 0) {
                                AlertDialog alertDialog = new AlertDialog.Builder(CatsActivity.this).create();
                                alertDialog.setTitle("No items found!");
                                alertDialog.setMessage("No items found in collection.");
                                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                alertDialog.show();
                            } else {
                                if(Quiz) {
                                    // The quiz path passes the category id and item count to the
                                    // levels screen.
                                    Intent act = new Intent(CatsActivity.this, LevelsActivity_.class);
                                    Bundle b = new Bundle();
                                    b.putInt("AppId", app.AppId);
                                    b.putInt("Count", app.ItemCount);
                                    act.putExtras(b);
                                    startActivity(act);
                                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                                    analytics.LogEvent(Constants.EventCats.LOADING_LEVELS, Constants.EventActions.LOADING_LEVELS_FOR_QUIZ, String.valueOf(app.Name),null);
                                }else{
                                    // Only the first opening marks the category read, saves it and
                                    // raises the rank; later openings skip straight to the info
                                    // screen.
                                    if(app.IsRead==0){
                                        app.IsRead=1;
                                        apps.SaveApp(app);
                                        userStats.IncreaseKnowledgeRank(true,false,false,false,false);
                                        SetProgress();
                                    }
                                    Intent act = new Intent(CatsActivity.this, CatsInfoActivity_.class);
                                    Bundle b = new Bundle();
                                    b.putInt("AppId", app.AppId);
                                    b.putString("Name",app.Name);
                                    act.putExtras(b);
                                    startActivity(act);
                                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                                    analytics.LogEvent(Constants.EventCats.LOADING_CAT_INFO, Constants.EventActions.LOADING_INFO_FOR_CAT, String.valueOf(app.Name),null);
                                }
                            }
                        } catch (Exception ex) {
                            analytics.LogError(TAG, ex.toString(), ex);
                        }
                    }
                });

               } catch (Exception ex) {
                analytics.LogError(TAG, ex.toString(), ex);
            }
            return view;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Stays null when the query throws. publishResults then sets appList to null,
                    // and the list shows as empty.
                    List<Apps.App> filteredResults = null;
                    try {
                        filteredResults = apps.GetShortcuts(constraint.toString(),false);
                    } catch (Exception e) {
                        analytics.LogError(TAG, e.toString(), e);
                    }
                    FilterResults results = new FilterResults();
                    results.values = filteredResults;
                    return results;
                }
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // The unchecked cast matches what performFiltering stores. The assignment
                    // swaps the list that all adapter methods read.
                    appList = (List<Apps.App>) filterResults.values;
                    adapter.notifyDataSetChanged();
                }
            };
        }
    }


    /**
     * Caches a row's child views in the view's tag, so recycled rows skip the findViewById
     * lookups.
     */
    private class ViewHolder {
        TextView name, itemCount,cat;
        ImageView imgFav;
        LinearLayout linearLayout, linearData;
    }
}
