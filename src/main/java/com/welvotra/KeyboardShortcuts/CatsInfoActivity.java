/*
 * Shows every shortcut for one application, passed in as the Name and AppId extras, in a
 * searchable list with favourite toggles, category headers, banner ads, sharing and a footer of
 * leaderboard, Facebook and back buttons. Initialize shows a progress dialog and starts FetchCats
 * on a background thread. DoneFetchingCats then binds the list on the UI thread and starts
 * FetchSlideCats, whose result DoneFetchingSlideCats puts into a side drawer for jumping to a
 * category. SetProgress turns the user's stored points into a rank and a progress bar, and runs on
 * resume and again when a favourite is added. Typing in the search box replaces shortcutList
 * through the adapter's filter, and the drawer and context menu both index into that list.
 */
package com.welvotra.KeyboardShortcuts;

import KeyboardShortcuts.Categories;
import KeyboardShortcuts.LevelStats;
import KeyboardShortcuts.Shortcuts;
import KeyboardShortcuts.UserStats;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.games.Games;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.res.StringRes;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.ScaleInAnimationAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.List;

import nextpage.core.Utility;

@EActivity(R.layout.cats_info)
public class CatsInfoActivity extends ParentGameActivity
{

    /**
     * The static fields are shared by every instance of this activity, and Initialize overwrites
     * them each time one is created. The four data objects are singletons fetched through their
     * getXInstance factories.
     */
    private static Shortcuts shortcuts;
    private static UserStats userStats;
    private static LevelStats levelStats;
    private static Categories categories;
    /**
     * Built in Initialize with this activity, and used only for the two share actions in the
     * context menu.
     */
    private Utility utilityActivity;
    /**
     * Shared by Progress and DismissProgress, and set to null once the list is bound so the next
     * Progress call builds a dialog for the current activity.
     */
    private static ProgressDialog progress;
    private static Animation animZoom;
    private static ViewGroup footer;
    private static ActionBarDrawerToggle mDrawerToggle;

    /**
     * Log tag passed with every error to analytics.LogError.
     */
    private static String TAG = "KeyboardShortcuts.CatsInfoActivity";
    /**
     * Label passed as the first argument to both share helpers.
     */
    private static String APP = "KeyboardShortcuts";
    private CustomAdapter adapter;
    private SlideAdapter slideAdapter;
    /**
     * Position of the long-pressed row, set in onCreateContextMenu.
     */
    private int selectedId;
    @Extra
    String Name;
    @Extra
    int AppId;
    /**
     * Text and use of the long-pressed shortcut, held between onCreateContextMenu and
     * onContextItemSelected.
     */
    private String shortcut, shortcutInfo;
    @StringRes
    String LeaderBoardId;
    /**
     * Drawer categories built from the unfiltered shortcut list, and left as they are while
     * searching.
     */
    private List<Categories.Category> categoryList;
    /**
     * Rows currently shown; replaced by each search result, and null if a fetch or search fails.
     */
    private List<Shortcuts.Shortcut> shortcutList;
    private AnimationAdapter animationAdapter;
    /**
     * Computed by SetProgress; the footer's Facebook share sends rank and totalPoints, while
     * points is only the remainder inside the current rank.
     */
    private int rank , points , totalPoints;
    /**
     * Drawer width in pixels, set to 60% of the screen width in Initialize.
     */
    private int width;
    @ViewById
    TextView txtRank , txtPoints;
    @ViewById
    LinearLayout catInfoAdLayout;

    @ViewById
    EditText txtSearch;
    @ViewById
    ImageView btnToggle;

    @ViewById
    ListView lvInfo;

    @ViewById
    ListView list_sliderMenu;

    @ViewById
    DrawerLayout drawer_layout;

    @ViewById
    ImageView btnFbCats;

    @ViewById
    TextView lblTitle;

    @ViewById
    LinearLayout rankLayout;
    @ViewById
    ProgressBar progressBar;

    /**
     * Starts the Google Analytics activity session; onStop ends it.
     */
    @Override
    protected void onStart(){
        try{
            super.onStart();
            EasyTracker.getInstance(this).activityStart(this);
        }
        catch(Exception ex){
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Override
    protected void onStop(){
        try{
            super.onStop();
            EasyTracker.getInstance(this).activityStop(this);
        }
        catch(Exception ex){
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }


    /**
     * Recomputes the rank header, so points earned while another screen was in front show when the
     * user returns.
     */
    @Override
    protected void onResume(){
        try{
            super.onResume();
            SetProgress();
        }
        catch(Exception ex){
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    /**
     * Runs once the injected views are bound. The adapters must exist before FetchCats, because
     * DoneFetchingCats reads animationAdapter when the background fetch returns. The width step
     * multiplies before dividing, so a 1080 pixel screen gives 6480 / 10 = 648 pixels for the
     * drawer.
     */
    @AfterViews
    void Initialize()
    {
        try
        {
            gameHelper.setMaxAutoSignInAttempts(0);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                // The action bar exists only from Honeycomb on, so it is hidden only there.
                getActionBar().hide();
            }
            Progress();
            lvInfo.setSelected(false);
            lblTitle.setText(Name.toString());
            animZoom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in_out_);
            width =  getResources().getDisplayMetrics().widthPixels;
            width = (6 * width)/10;
            categories = Categories.getCategoriesInstance(getApplicationContext());
            shortcuts = Shortcuts.getShortcutsInstance(getApplicationContext());
            userStats = UserStats.getUserStatsInstance(getApplicationContext());
            levelStats = LevelStats.getLevelStatsInstance(getApplicationContext());
            utilityActivity = new Utility(this);
            adapter = new CustomAdapter();
            slideAdapter = new SlideAdapter();
            // Wraps the list adapter so rows scale in as they appear. The filter and
            // notifyDataSetChanged calls still go to the inner adapter.
            animationAdapter = new ScaleInAnimationAdapter(adapter);
            // Long-pressing a row opens the share menu built in onCreateContextMenu.
            registerForContextMenu(lvInfo);
            FetchCats();
            txtSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    try{
                        // Each keystroke starts a new filter pass with the whole current text,
                        // which queries the shortcuts again.
                        adapter.getFilter().filter(charSequence);
                    }
                    catch(Exception ex){
                        analytics.LogError(TAG, ex.toString(), ex);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            advertisement.LoadBannerAd(this, catInfoAdLayout, Constants.AdSlotTop);
            btnFbCats.startAnimation(animZoom);
        }
        catch(Exception ex){
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    /**
     * Opens the Facebook screen with a prefilled status naming this application and PostScores set
     * to false, so it posts no score.
     */
    @Click(R.id.btnFbCats)
    void btnFbCats_Click(){
        try{
            Intent intent = new Intent(this, FacebookActivity_.class);
            Bundle bundle = new Bundle();
            bundle.putString("StatusText", "Checkout " + Name.toString() + " Keyboard Shortcuts in Keyboard Shortcuts Pro!");
            bundle.putBoolean("PostScores", false);
            intent.putExtras(bundle);
            startActivity(intent);
            EasyTracker.getInstance(this).set("&ea", "Facebook share Clicked.");
        }
        catch(Exception ex){
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    /**
     * Opens the category drawer from the left edge, or closes it if it is already open.
     */
    @Click(R.id.btnToggle)
    void btnToggle_Click()
    {
        try
        {
            if(drawer_layout.isDrawerOpen(Gravity.LEFT)){
                drawer_layout.closeDrawer(Gravity.LEFT);
            }
            else{
                drawer_layout.openDrawer(Gravity.LEFT);
            }
        }
        catch(Exception ex){
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    /**
     * Runs on the UI thread because FetchCats and the dialog are started from Initialize. If the
     * dialog is already showing, nothing changes. Cancelling it with back or an outside tap also
     * finishes the activity, so the user leaves instead of seeing an empty list.
     */
    @UiThread
    void Progress() {
        try
        {
            if (progress == null) {
                progress = new ProgressDialog(this);
            }
            if (!progress.isShowing()) {
                progress.setMessage("Please wait while fetching information..");
                progress.setCancelable(true);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        progress.dismiss();
                        finish();
                    }
                });
                progress.show();
            }
        }
        catch(Exception ex){
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    /**
     * Safe to call when no dialog exists or it is already hidden; both checks guard the dismiss
     * call.
     */
    void DismissProgress()
    {
        try
        {
            if (progress != null && progress.isShowing())
            {
                progress.dismiss();
            }
        }
        catch(Exception ex){
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    /**
     * Runs off the UI thread. An empty query string fetches all shortcuts for AppId, and the false
     * argument matches the one the search filter passes. The result is handed to DoneFetchingCats,
     * which runs on the UI thread.
     */
    @Background
    void FetchCats()
    {
        try {
            shortcutList = shortcuts.GetShortcutsInfo(AppId, "", false);
            DoneFetchingCats();
        }
        catch(Exception ex){
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }


    /**
     * Builds the list footer and binds the list only after the background fetch. An empty but
     * non-null list still gets the footer and goes on to the category fetch. Only a null result
     * shows the toast, and then the drawer is never filled.
     */
    @UiThread
    void DoneFetchingCats()
    {
        try
        {
            if (shortcutList != null)
            {
                LayoutInflater inflater = getLayoutInflater();
                footer = (ViewGroup) inflater.inflate(R.layout.footer, lvInfo, false);
                final Button leader_board = (Button) footer.findViewById(R.id.btnLeaderBoard);
                final Button fb_post = (Button) footer.findViewById(R.id.btnFacebookPost);
                final Button cats = (Button) footer.findViewById(R.id.btnBackToCategories);

                leader_board.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The leaderboard needs a connected games client, so otherwise the user is
                        // asked to sign in. Request code 1 is passed, but this activity reads no
                        // result.
                        if(!gameHelper.getApiClient().isConnected()){
                            utility.ShowAlert("Oops!", "Please Sign In to check LeaderBoard.");
                        }
                        else{
                            startActivityForResult(Games.Leaderboards.getLeaderboardIntent(gameHelper.getApiClient(), LeaderBoardId), 1);
                        }
                        EasyTracker.getInstance(CatsInfoActivity.this).set("&ea", "LeaderBoard Clicked.");
                    }
                });

                fb_post.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(CatsInfoActivity.this, FacebookActivity_.class);
                        Bundle bundle = new Bundle();
                        // ShareRank asks the Facebook screen to post the rank. It sends
                        // totalPoints, the full score, not the remainder shown in the header.
                        bundle.putBoolean("ShareRank", true);
                        bundle.putInt("Rank", rank);
                        bundle.putInt("Points", totalPoints);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        EasyTracker.getInstance(CatsInfoActivity.this).set("&ea", " Post Facebook Clicked.");
                    }
                });

                cats.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                // Passes each footer button with its pressed and normal drawable resources.
                shortcuts.ChangeState(fb_post, R.drawable.fb_buton_pressed, R.drawable.fb_buton);
                shortcuts.ChangeState(cats, R.drawable.back_pressed, R.drawable.back);
                shortcuts.ChangeState(leader_board, R.drawable.leaderboard_pressed, R.drawable.leaderboard);

                // The footer is added with null data and set not selectable, so it counts as no
                // item and is not clickable as a row. It is added before setAdapter, which older
                // ListView versions require.
                lvInfo.addFooterView(footer, null, false);
                // Gives the animation adapter the list it animates, before that list gets the
                // adapter.
                animationAdapter.setAbsListView(lvInfo);
                lvInfo.setAdapter(animationAdapter);
                DismissProgress();
                progress = null;
                FetchSlideCats();
            }
            else if (shortcutList == null || shortcutList.size() <= 0)
            {
                utility.ShowToast("No categories found");
                DismissProgress();
            }
        }
        catch(Exception ex){
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    /**
     * Builds the drawer categories from the full shortcut list off the UI thread, then binds them
     * in DoneFetchingSlideCats.
     */
    @Background
    void FetchSlideCats()
    {
        try {
            categoryList = categories.GetSlideCats(shortcutList);
            DoneFetchingSlideCats();
        }
        catch(Exception ex){
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    /**
     * With categories, the drawer is sized to the precomputed width and filled. Without any, it is
     * locked closed and its toggle button hidden. Either way the rank header is refreshed at the
     * end.
     */
    @UiThread
    void DoneFetchingSlideCats()
    {
        try
        {
            if(categoryList != null && categoryList.size() > 0)
            {
                DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) list_sliderMenu.getLayoutParams();
                params.width = width;
                list_sliderMenu.setLayoutParams(params);
                list_sliderMenu.setAdapter(slideAdapter);
                list_sliderMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // categoryList was built from the unfiltered shortcut list, so after a search
                        // the category's catIndex is taken from the list shown now.
                        List<Categories.Category> shown = categories.GetSlideCats(shortcutList);
                        // If the chosen category has no rows in the current search result, nothing
                        // matches and the list does not scroll, but the drawer still closes.
                        for (int c = 0; shown != null && c < shown.size(); c++) {
                            if (shown.get(c).CatId == categoryList.get(i).CatId) {
                                lvInfo.setSelection(shown.get(c).catIndex);
                                break;
                            }
                        }
                        drawer_layout.closeDrawer(Gravity.LEFT);
                    }
                });
                // The overrides only call the superclass. The toggle is registered as the drawer
                // listener.
                mDrawerToggle = new ActionBarDrawerToggle(this, drawer_layout, R.drawable.ic_launcher, R.string.app_name, R.string.app_name) {
                    @Override
                    public void onDrawerClosed(View view) {
                        super.onDrawerClosed(view);
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                    }
                };
                drawer_layout.setDrawerListener(mDrawerToggle);

            }
            else{
                drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                btnToggle.setVisibility(View.GONE);
            }
            SetProgress();
        }
        catch(Exception ex){
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    /**
     * Tapping the rank header opens the profile screen with a slide-left transition.
     */
    @Click(R.id.rankLayout)
    public void rankLayoutClick(){
        try{
            Intent intent = new Intent(this, ProfileActivity_.class);
            startActivity(intent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
        catch(Exception ex){
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    /**
     * Combines user points and level score into a rank. Rank 1 covers totalPoints up to
     * Constants.Rank1Points, and the progress bar shows points times two. Above that, each further
     * 100 points adds a rank and the remainder fills the bar: with totalPoints = Rank1Points +
     * 250, rank becomes 1 + 1 + 2 = 4 and points becomes 50. A total exactly equal to Rank1Points
     * stays at rank 1.
     */
    @UiThread
    public void SetProgress() {
        try {
            totalPoints = (int) (userStats.TotalPoints() + levelStats.GetTotalScore());
            rank = 1;
            // First rank takes 50 points, every further rank takes 100
            if (totalPoints > Constants.Rank1Points) {
                points = totalPoints - Constants.Rank1Points;
                rank++;
                rank += points / 100;
                points = points % 100;
                progressBar.setProgress(points % 100);
            }
            else{
                rank = 1;
                points = totalPoints;
                progressBar.setProgress(points * 2);
            }

            // A zero remainder means the user has just reached a new rank, such as Rank1Points +
            // 100, so the bar flips on its vertical axis over 1.5 seconds.
            if(rank > 0 && points == 0){
                ObjectAnimator.ofFloat(progressBar, "rotationY", new float[]{ 0, 90, 0}).setDuration(1500).start();
            }
            txtPoints.setVisibility(View.VISIBLE);
            // Ranks below 10 are zero-padded, so rank 4 shows as "04".
            if(rank < 10){
                txtRank.setText("Knowledge Rank: 0" + String.valueOf(rank));
            }
            else{
                txtRank.setText("Knowledge Rank: " + String.valueOf(rank));
            }
            txtPoints.setText("Points: " + String.valueOf(points));
        }
        catch(Exception ex){
            analytics.LogError(TAG, ex.toString() , ex);
        }
    }


    /**
     * The shortcut text and use are copied into fields here, because onContextItemSelected
     * receives only the chosen menu item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // info.position is the long-pressed row's index into shortcutList (info.id is the
            // row's AppId, which CustomAdapter.getItemId returns).
            selectedId = info.position;
            Shortcuts.Shortcut selectedShortcut = shortcutList.get(selectedId);
            shortcut = selectedShortcut.Shortcut;
            shortcutInfo = selectedShortcut.Use;
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.main, menu);
            super.onCreateContextMenu(menu, v, menuInfo);
        }
        catch(Exception ex){
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    /**
     * Both actions share the same two lines, the shortcut and its use, and differ only in which
     * Utility share helper they call. Other items fall through to the superclass, whose result is
     * returned for every item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try
        {
            switch (item.getItemId()) {
                case R.id.shareText:
                    String contentHtml = shortcut + "\n" + shortcutInfo;
                    utilityActivity.ShareViaText(APP, contentHtml);
                    EasyTracker.getInstance(this).set("&ea", "Share via Text Clicked.");
                    break;

                case R.id.shareApp:
                    String content = shortcut + "\n" + shortcutInfo;
                    utilityActivity.ShareVia(APP, content);
                    EasyTracker.getInstance(this).set("&ea", "Share via App Clicked.");
                    break;
            }
        }
        catch(Exception ex){
            analytics.LogError(TAG, ex.toString(), ex);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Plays the reverse of the slide transition used when opening screens from here.
     */
    @Override
    public void onBackPressed(){
        try{
            super.onBackPressed();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
        catch(Exception ex){
            analytics.LogErrorToConsole(TAG, ex.toString(), ex);
        }
    }
    /**
     * Binds shortcutList to fav_row views, and its filter swaps shortcutList for search results.
     * getCount returns zero when the list is null, so a failed search shows an empty list instead
     * of failing.
     */
    public class CustomAdapter extends BaseAdapter implements Filterable
    {
        /**
         * Holder of the row last bound, reassigned on every getView call.
         */
        ViewHolder holder;

        @Override
        public int getCount() {
            return shortcutList != null ? shortcutList.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return shortcutList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the shortcut's AppId, not its position.
            return shortcutList.get(i).AppId;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            try
            {
                // Rows are recycled, so views are looked up once, kept in a ViewHolder tag, and
                // every state-dependent field below is reset on each bind.
                if (view == null) {
                    holder = new ViewHolder();
                    view = LayoutInflater.from(CatsInfoActivity.this).inflate(R.layout.fav_row, null);
                    holder.name = (TextView) view.findViewById(R.id.txtFavTitle);
                    holder.info = (TextView) view.findViewById(R.id.txtFavScore);
                    holder.imgFav = (ImageView) view.findViewById(R.id.btnFavStar);
                    holder.cat = (TextView) view.findViewById(R.id.txtCat);
                    holder.linearLayout = (LinearLayout)view.findViewById(R.id.linearAdv);
                    holder.linearData = (LinearLayout)view.findViewById(R.id.linearData);
                    view.setTag(holder);
                }
                else {
                    holder = (ViewHolder) view.getTag();
                }
                final Shortcuts.Shortcut shortcut = shortcutList.get(i);
                holder.linearLayout.setVisibility(View.VISIBLE);
                // Banner ad on every tenth row
                if(i % 10 == 0 &&  i != 0){
                    holder.linearLayout.setVisibility(View.VISIBLE);
                    advertisement.LoadBannerAd(CatsInfoActivity.this, holder.linearLayout, Constants.AdSlotCats);
                }
                else{
                    holder.linearLayout.setVisibility(View.GONE);
                }
                holder.name.setText(shortcut.Shortcut);
                holder.info.setText(shortcut.Use);
                holder.cat.setVisibility(View.VISIBLE);
                // A category label shows only on the first row of each run of equal category
                // names. If rows 0 to 2 share a name, only row 0 shows it. Rows with CatId 0 or
                // below never show a label.
                if(shortcut.CatId > 0)
                {
                    holder.cat.setText(shortcut.Name);
                    if(i !=  0 &&  TextUtils.equals(shortcutList.get(i).Name, shortcutList.get(i - 1).Name))
                    {
                        holder.cat.setVisibility(View.GONE);
                    }
                }
                else
                {
                    holder.cat.setVisibility(View.GONE);
                }
                // The tag "-" marks a favourite and an empty tag a non-favourite. The click
                // handler reads it back, so it is reset here for recycled views. Any positive
                // IsFav is stored as 1.
                holder.imgFav.setTag("");
                holder.imgFav.setImageResource(R.drawable.fav_off);
                if(shortcut.IsFav > 0)
                {
                    holder.imgFav.setTag("-");
                    shortcut.IsFav = 1;
                    holder.imgFav.setImageResource(R.drawable.fav_on);
                }
                holder.imgFav.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try {
                            ImageView iv = (ImageView) view;
                            // The tag, not the shortcut object, decides the direction. The
                            // shortcut's IsFav is updated too, so rebinding after
                            // notifyDataSetChanged shows the new state. Only adding a favourite
                            // raises the knowledge rank and refreshes the header, while removing
                            // one takes nothing away.
                            boolean isFav = iv.getTag().equals("-");
                            if (isFav) {
                                shortcuts.SetFav(shortcut.ShortcutId, 0);
                                iv.setTag("");
                                shortcut.IsFav = 0;
                                iv.setImageResource(R.drawable.fav_off);
                                utility.ShowToast("removed from favorites ");
                            } else {
                                shortcuts.SetFav(shortcut.ShortcutId, 1);
                                iv.setTag("-");
                                shortcut.IsFav = 1;
                                iv.setImageResource(R.drawable.fav_on);
                                utility.ShowToast("added to favorites");
                                userStats.IncreaseKnowledgeRank(false, true, false, false, false);
                                SetProgress();
                            }
                            adapter.notifyDataSetChanged();
                        }
                        catch (Exception ex)
                        {
                            analytics.LogError(TAG, ex.toString(), ex);
                        }
                    }
                });
                // Tapping the row's text opens the detail screen for this shortcut with a forward
                // slide transition.
                holder.linearData.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(CatsInfoActivity.this, MainActivity_.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("shortcutName", Name);
                        bundle.putInt("shortcutId", shortcut.ShortcutId);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                });
            }
            catch(Exception ex){
                analytics.LogError(TAG, ex.toString(), ex);
            }
            return view;
        }

        /**
         * A new Filter is returned on each call. By the Filter contract, performFiltering runs on
         * a worker thread and queries the shortcuts store with the typed text, while
         * publishResults runs on the UI thread and replaces shortcutList. If the query throws, the
         * values are null and the list shows no rows.
         */
        @Override
        public Filter getFilter()
        {
            return new Filter()
            {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence)
                {
                    List<Shortcuts.Shortcut> filteredResults = null;
                    try{
                        filteredResults = shortcuts.GetShortcutsInfo(AppId, charSequence.toString(), false);
                    }
                    catch(Exception ex){
                        analytics.LogError(TAG, ex.toString(), ex);
                    }
                    FilterResults results = new FilterResults();
                    results.values = filteredResults;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults)
                {
                    shortcutList = (List<Shortcuts.Shortcut>) filterResults.values;
                    adapter.notifyDataSetChanged();
                }
            };
        }
    }

    /**
     * Binds the drawer categories to slide_row views, using each category's CatId as its row id.
     * Only the name is shown.
     */
    public class SlideAdapter extends BaseAdapter
    {
        ViewHolder holder;

        @Override
        public int getCount() {
            return categoryList != null ? categoryList.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return categoryList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return categoryList.get(i).CatId;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            try
            {
                if (view == null)
                {
                    holder = new ViewHolder();
                    view = LayoutInflater.from(CatsInfoActivity.this).inflate(R.layout.slide_row, null);
                    holder.catName = (TextView) view.findViewById(R.id.txtCatName);
                    view.setTag(holder);
                }
                else {
                    holder = (ViewHolder) view.getTag();
                }
                holder.catName.setText(categoryList.get(i).Name);
            }
            catch(Exception ex){
                analytics.LogError(TAG, ex.toString(), ex);
            }
            return view;
        }
    }
    /**
     * One holder type serves both adapters; list rows fill the first six fields and drawer rows
     * only catName.
     */
    private class ViewHolder{
        TextView cat;
        TextView name;
        TextView info;
        ImageView imgFav;
        LinearLayout linearLayout;
        LinearLayout linearData;
        TextView catName;
    }
}
