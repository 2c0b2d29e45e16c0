/*
 * Searches shortcuts by the typed text and lists the matches; tapping a row opens MainActivity_
 * for that shortcut. A click clears the list, shows a progress dialog and starts SearchShortcuts
 * on a background thread. The result comes back through DoneFetchingCats on the UI thread, which
 * stores it in shortcutList, binds the list view and dismisses the progress dialog. CustomAdapter
 * reads shortcutList on every call, so replacing that field and notifying the animation wrapper
 * changes what the list shows.
 */
package com.welvotra.KeyboardShortcuts;

import KeyboardShortcuts.Shortcuts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.util.ArrayList;
import java.util.List;

@EActivity(R.layout.search)
public class SearchActivity extends ParentActivity {
    /**
     * Wrapped by animationAdapter, and the wrapper is what gets set on the list view.
     */
    private CustomAdapter adapter;
    private AnimationAdapter animationAdapter;
    String TAG = "KeyboardShortcuts.SearchActivity";
    /**
     * Static, so it is shared by every instance of this activity; Initialize sets it.
     */
    private static Shortcuts shortcuts;
    /**
     * Each screen has its own dialog. Progress reuses it rather than stacking a second one.
     */
    private ProgressDialog progress;
    /**
     * Backing data for CustomAdapter; null or empty means no rows. Each search replaces the list
     * rather than editing it.
     */
    private List<Shortcuts.Shortcut> shortcutList;
    @ViewById
    ListView lvLevels;
    @ViewById
    TextView categories;
    @ViewById
    Button btnSearch;
    @ViewById
    EditText txtFind;
    @ViewById
    LinearLayout searchAdLayout;

    @Override
    protected void onStart() {
        try {
            super.onStart();

            EasyTracker.getInstance(this).activityStart(this);
        } catch (Exception ex) {
        analytics.LogError(TAG, ex.toString(), ex);
    }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();

            EasyTracker.getInstance(this).activityStop(this);
        } catch (Exception ex) {
        analytics.LogError(TAG, ex.toString(), ex);
    }
    }

    @AfterViews
    void Initialize() {
        try {
            categories.setText("Search");
            shortcuts = Shortcuts.getShortcutsInstance(getApplicationContext());

            // Built here but attached to lvLevels only once a search returns rows.
            adapter = new CustomAdapter();
            animationAdapter = new SwingBottomInAnimationAdapter(adapter);

            advertisement.LoadBannerAd(this, searchAdLayout, Constants.AdSlotSearchTop);
        } catch (Exception ex) {
        analytics.LogError(TAG, ex.toString(), ex);
    }
    }

    @UiThread
    void Progress() {
        try {
            if (progress == null) {
                progress = new ProgressDialog(this);
            }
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
        } catch (Exception ex) {
        analytics.LogError(TAG, ex.toString(), ex);
    }
    }

    /**
     * Does nothing when no dialog exists or it is already hidden.
     */
    void DismissProgress() {
        try {
            if (progress != null && progress.isShowing()) {

                progress.dismiss();
            }
        } catch (Exception ex) {
        analytics.LogError(TAG, ex.toString(), ex);
    }
    }

    @Click(R.id.btnSearch)
    public void btnSearch_Clicked() {
        try {
            // Empty text (length 0) shows a toast and starts no search.
            if (txtFind.getText().equals("") || txtFind.getText().length() <= 0) {
                utility.ShowToast("Enter a valid Search");
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard so it does not cover the results.
                imm.hideSoftInputFromWindow(txtFind.getWindowToken(), 0);
                // A fresh empty list means the adapter reports no rows until the search's result
                // replaces it on the UI thread; the list is told of each change.
                shortcutList = new ArrayList<Shortcuts.Shortcut>();
                animationAdapter.notifyDataSetChanged();
                Progress();
                String search = txtFind.getText().toString();
                // Returns at once; the results arrive later in DoneFetchingCats.
                SearchShortcuts(search);
            }
        } catch (Exception ex) {
        analytics.LogError(TAG, ex.toString(), ex);
    }
    }

    /**
     * This runs off the UI thread. The result goes back through DoneFetchingCats, which sets the
     * field on the UI thread.
     */
    @Background
    void SearchShortcuts(String Search) {
        try {
            // If the lookup throws, the error is logged and DoneFetchingCats is not called, so the
            // progress dialog stays until the user cancels it, which closes the screen.
            DoneFetchingCats(shortcuts.SearchShortcuts(Search));
        } catch (Exception ex) {
        analytics.LogError(TAG, ex.toString(), ex);
    }
    }

    @UiThread
    void DoneFetchingCats(List<Shortcuts.Shortcut> result) {
        try {
            shortcutList = result;
            if (shortcutList != null && shortcutList.size() > 0) {
                // setAbsListView gives the wrapper the list it animates, and the wrapper then
                // becomes that list's adapter.
                animationAdapter.setAbsListView(lvLevels);
                lvLevels.setAdapter(animationAdapter);
            } else if (shortcutList == null || shortcutList.size() <= 0) {
                animationAdapter.notifyDataSetChanged();
                utility.ShowToast("No data found");
            }
            DismissProgress();
        } catch (Exception ex) {
        analytics.LogError(TAG, ex.toString(), ex);
    }
    }

    /**
     * Row views are looked up once per inflated row and kept in the row's tag, so recycled rows
     * skip findViewById.
     */
    private class ViewHolder {
        TextView name;
        TextView cat;
        TextView itemCount;
        ImageView imgFav;
        LinearLayout linearLayout;
        LinearLayout linearData;
    }

    public class CustomAdapter extends BaseAdapter {
        /**
         * Holds the row bound last; getView reassigns it on each call.
         */
        ViewHolder holder;

        @Override
        public int getCount() {
            return shortcutList != null ? shortcutList.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            // Called only for indexes below getCount, so shortcutList is non-null here.
            return shortcutList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the shortcut's ShortcutId.
            return shortcutList.get(i).ShortcutId;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            try {
                if (view == null) {
                    holder = new ViewHolder();
                    view = LayoutInflater.from(SearchActivity.this).inflate(R.layout.fav_row, null);
                    holder.name = (TextView) view.findViewById(R.id.txtFavTitle);
                    holder.itemCount = (TextView) view.findViewById(R.id.txtFavScore);
                    holder.imgFav = (ImageView) view.findViewById(R.id.btnFavStar);
                    holder.cat = (TextView) view.findViewById(R.id.txtCat);
                    holder.cat.setVisibility(View.GONE);
                    holder.linearLayout = (LinearLayout) view.findViewById(R.id.linearAdv);
                    holder.linearData = (LinearLayout) view.findViewById(R.id.linearData);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                final Shortcuts.Shortcut shortcut = shortcutList.get(i);
                holder.imgFav.setVisibility(View.GONE);
                holder.cat.setVisibility(View.GONE);
                holder.name.setText(shortcut.Name);
                holder.itemCount.setText(shortcut.Shortcut);
                holder.linearLayout.setVisibility(View.VISIBLE);

                // every 14th row carries a banner ad
                if (i % 14 == 0 && i != 0) {
                    holder.linearLayout.setVisibility(View.VISIBLE);
                    advertisement.LoadBannerAd(SearchActivity.this, holder.linearLayout, Constants.AdSlotSearchList);
                } else {
                    holder.linearLayout.setVisibility(View.GONE);
                }
                // A new listener is set on each bind and captures this position's shortcut, so a
                // recycled row opens the item it now shows.
                holder.linearData.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Opens MainActivity_ with the shortcut's name and id as extras.
                            Intent i = new Intent(SearchActivity.this, MainActivity_.class);
                            Bundle b = new Bundle();
                            b.putString("shortcutName", shortcut.Name);
                            b.putInt("shortcutId", shortcut.ShortcutId);
                            i.putExtras(b);
                            startActivity(i);
                            overridePendingTransition(R.anim.right_in, R.anim.left_out);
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
    }


    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } catch (Exception ex) {
            analytics.LogErrorToConsole(TAG, ex.toString(), ex);
        }
    }
}
