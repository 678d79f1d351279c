/*
 * Shows a list of log entries whose source is picked by a loader index kept in the fragment's
 * arguments bundle, and lets the user switch feeds, refresh, open entries and follow users. That
 * arguments bundle is the shared state: click handlers, the global-feed spinner, the context menu
 * and pull-to-refresh each build or flag a Bundle, and loadFeeds merges it into the arguments and
 * creates or restarts the FeedLoader whose id is that index. onLoadFinished checks that the result
 * still matches the current index, fills the adapter, updates the empty view, feed label and
 * refresh indicator, and copies the loader's arguments back. For the user feed, a UserInfoGetter
 * fills a header and FollowUserManager toggles the follow state. API requests tagged with
 * VIEW_STACK_FEED are cancelled in onPause.
 */
package com.solnobex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.solnobex.Configuration;
import com.solnobex.R;
import com.solnobex.activity.ControllerArguments;
import com.solnobex.activity.FragmentController;
import com.solnobex.entity.UserInfo;
import com.solnobex.services.FeedLoader;
import com.solnobex.services.UserInfoGetter;
import com.solnobex.view.AsyncImageView;
import com.solnobex.view.FeedAdapter;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.cybemex.common.activity.UtilsDialogController;
import com.cybemex.common.sync.APIRequestManager;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.ViewHelper;
import com.welrinia.gpslog.entity.LogEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the loader callback for lists of LogEntry, the follow listener given to
 * FollowUserManager, and the user-info listener given to UserInfoGetter.
 */
public class FeedListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<List<LogEntry>>,
      FollowUserManager.OnFollowingListener, UserInfoGetter.OnUserInfoRetrieveListener
{
   /**
    * The controller is kept by the base class and used for every navigateTo call below.
    */
   public FeedListFragment(FragmentController c)
   {
      super(c);
   }

   private FeedAdapter mAdapter;
   /**
    * Stack tag whose pending API requests are cancelled in onPause.
    */
   public static final String VIEW_STACK_FEED = "view_stack_feed";
   /**
    * Container for the need-login, empty-cohort and empty-you groups that updateEmptyView switches
    * between.
    */
   private View mEmptyView;

   private SegmentedRadioGroup mFeedControl;

   /**
    * Last global variant chosen (fresh, popular or awesome), so that the global segment button and
    * the empty view's view-global button reload that variant; set in setGlobalFeedSelection and
    * starts at popular.
    */
   private int mCurrentGlobalFeed = FeedLoader.LOADER_GLOBAL_POPULAR;

   private Configuration mConf;

   private FollowUserManager mFollowUserManager;
   private Spinner mGlobalFeedSpinner;

   private UserInfoGetter mUserInfoGetter;

   private UtilsDialogController mUtilsDialogController;

   /**
    * One listener is shared by the empty-view buttons, the segment buttons and the follow button,
    * and it dispatches on the view id.
    */
   private View.OnClickListener mClickListener = new View.OnClickListener()
   {
      @Override
      public void onClick(View v)
      {
         if (v.getId() == R.id.btn_login)
         {
            getFragmentController().navigateTo(
                  "tag_login", null, true);
         }
         else if(v.getId() == R.id.btn_global_feed ||
                 v.getId() == R.id.btn_viewGlobal ||
                 v.getId()==R.id.btn_cohort_feed ||
                 v.getId()==R.id.btn_you_feed)
         {
            // Only the loader index goes into this new Bundle; loadFeeds merges it with putAll, so
            // keys already in the arguments, such as a username or refresh flag, remain.
            Bundle args = new Bundle();
            if(v.getId() == R.id.btn_global_feed || v.getId() == R.id.btn_viewGlobal)
            {
               ControllerArguments.setLoaderIndex(args, mCurrentGlobalFeed);
            }
            else if(v.getId()==R.id.btn_cohort_feed)
            {
               ControllerArguments.setLoaderIndex(args, FeedLoader.LOADER_COHORT);
            }
            else if(v.getId()==R.id.btn_you_feed)
            {
               ControllerArguments.setLoaderIndex(args, FeedLoader.LOADER_YOU);
            }
            loadFeeds(args);
         }
         else if(v.getId()==R.id.btn_follow)
         {
            // This listener is only attached to the follow button in onUserInfoRetrieve, so the
            // getter exists here, but its user is still checked for null.
            UserInfo user = mUserInfoGetter.getUserInfo();
            if(user != null)
            {
               mFollowUserManager.toggleFollowState(user);
            }
         }
         else if(v.getId()==R.id.btn_newSpike)
         {
            Bundle args = new Bundle();
            // The new-spike screen gets the log entry URI and an insert action.
            args.putString("argument_uri", mConf.getLogEntryUri().toString());
            args.putString("argument_action", Intent.ACTION_INSERT);

            getFragmentController().navigateTo(
                  "tag_spike",
                  args,
                  true,
                  FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
         }

         // Runs after every branch, so onPrepareOptionsMenu re-checks the segment button against
         // the loader index now in the arguments.
         getActivity().supportInvalidateOptionsMenu();
      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      mConf = Configuration.getInstance();
      // The dialog controller is built first because FollowUserManager takes it as an argument.
      mUtilsDialogController = new UtilsDialogController(mDialogManager);
      mFollowUserManager = new FollowUserManager(mDialogManager, mUtilsDialogController, this);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
      // Without this, onCreateOptionsMenu would not run and the feed segment control would not
      // appear.
      setHasOptionsMenu(true);

      mAdapter = new FeedAdapter(getActivity());

      getListView().setAdapter(mAdapter);
      // Rows get a context menu through onCreateContextMenu, and its choices are handled in
      // onContextItemSelected.
      getListView().setOnCreateContextMenuListener(this);
      getListView().setDividerHeight(0);

      mEmptyView = findViewById(R.id.group_emptyFeed);

      mEmptyView.findViewById(R.id.btn_login).setOnClickListener(mClickListener);
      mEmptyView.findViewById(R.id.btn_viewGlobal).setOnClickListener(mClickListener);
      mEmptyView.findViewById(R.id.btn_newSpike).setOnClickListener(mClickListener);
      // The spinner is looked up and wired here because setFeedLabel uses mGlobalFeedSpinner once
      // data arrives.
      addItemsToGlobalFeedSpinner();

      // The user header is shown only for the user feed. An earlier getter is cancelled before a
      // new one is started for the username in the arguments.
      if(ControllerArguments.getLoaderIndex(getArguments())==FeedLoader.LOADER_USER)
      {
         findViewById(R.id.group_user_info).setVisibility(View.VISIBLE);

         if(mUserInfoGetter!=null)
         {
            mUserInfoGetter.cancel();
         }

         mUserInfoGetter = new UserInfoGetter(getFragmentController(), this, ControllerArguments.getUsername(getArguments()));
         mUserInfoGetter.updateUserInfo();
      }
      else
      {
         findViewById(R.id.group_user_info).setVisibility(View.GONE);
      }

      // Restores the arguments from a live loader, unless the reset flag says to keep the
      // arguments as passed, before loadFeeds reads them.
      loadArgumentsFromLoader();

      loadFeeds(getArguments());
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // Drops pending feed API requests when the fragment leaves the foreground.
      APIRequestManager.cancelByStackTag(VIEW_STACK_FEED);
   }

   /**
    * The empty view shows only when the adapter has no entries. A logged-out state wins and shows
    * the need-login message; otherwise the cohort or you feed shows its own group; any other index
    * (global, user or near) hides the empty view even when the list is empty.
    */
   private void updateEmptyView()
   {
      mEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);

      if (mAdapter.isEmpty())
      {
         if (mConf.loginType == com.welrinia.gpslog.common.Configuration.LoginType.Off)
         {
            mEmptyView.findViewById(R.id.group_need_login).setVisibility(View.VISIBLE);
            mEmptyView.findViewById(R.id.group_empty_feed_cohort).setVisibility(View.GONE);
            mEmptyView.findViewById(R.id.group_empty_feed_you).setVisibility(View.GONE);
            ViewHelper.setViewText(R.id.text_needLogin, mEmptyView, R.string.msg_needLogin_feed);
         }
         else if (ControllerArguments.getLoaderIndex(getArguments()) == FeedLoader.LOADER_COHORT)
         {
            mEmptyView.findViewById(R.id.group_need_login).setVisibility(View.GONE);
            mEmptyView.findViewById(R.id.group_empty_feed_cohort).setVisibility(View.VISIBLE);
            mEmptyView.findViewById(R.id.group_empty_feed_you).setVisibility(View.GONE);
         }
         else if (ControllerArguments.getLoaderIndex(getArguments()) == FeedLoader.LOADER_YOU)
         {
            mEmptyView.findViewById(R.id.group_need_login).setVisibility(View.GONE);
            mEmptyView.findViewById(R.id.group_empty_feed_cohort).setVisibility(View.GONE);
            mEmptyView.findViewById(R.id.group_empty_feed_you).setVisibility(View.VISIBLE);
         }
         else
         {
            mEmptyView.setVisibility(View.GONE);
         }
      }
   }


   @Override
   public void resetUserInfoViews()
   {
      // Puts the header back to placeholders and hides the follow button until a user is retrieved
      // again.
      ViewHelper.setImageSource(R.id.img_avatar, getView(), R.drawable.no_avatar);
      ViewHelper.setViewText(R.id.text_username, getView(), "");
      ViewHelper.setViewText(R.id.text_spike_count, getView(), "");
      ViewHelper.setViewText(R.id.text_rtw, getView(), "");
      findViewById(R.id.btn_follow).setVisibility(View.GONE);
   }

   @Override
   public void onUserInfoRetrieve(UserInfo user)
   {
      AsyncImageView avatar = (AsyncImageView) findViewById(R.id.img_avatar);
      // The avatar cache key uses the username from the arguments, not the one in the returned
      // user.
      avatar.setImage("avatar_"+ControllerArguments.getUsername(getArguments()), user.getAvatarCacheFile(), user.getAvatarUrl());

      ViewHelper.setViewText(R.id.text_username, getView(), user.username);
      ViewHelper.setViewText(R.id.text_spike_count, getView(), getString(R.string.label_spikeCount, user.spikeCount));
      // rtw is multiplied by 1000 before formatting, so rtw 2.5 passes 2500.0 to formatGeosteps.
      ViewHelper.setViewText(R.id.text_rtw, getView(), Utils.formatGeosteps(user.rtw*1000d)+" geosteps\u2122");
      // A user who is already followed gets the unfollow label, otherwise the follow label.
      ViewHelper.setViewText(R.id.btn_follow, getView(), user.following?R.string.label_unfollow:R.string.label_follow);
      findViewById(R.id.btn_follow).setVisibility(View.VISIBLE);
      findViewById(R.id.btn_follow).setOnClickListener(mClickListener);
   }


   /**
    * Maps a global loader index to the spinner position: fresh 0, popular 1, awesome 2, matching
    * the order of the items added in addItemsToGlobalFeedSpinner. A change of selection fires the
    * spinner's onItemSelected listener, which calls loadFeeds for that variant.
    */
   private void setGlobalFeedSelection(int index){
      switch(index){
         case FeedLoader.LOADER_GLOBAL_FRESH:
            mGlobalFeedSpinner.setSelection(0);
            break;
         case FeedLoader.LOADER_GLOBAL_POPULAR:
            mGlobalFeedSpinner.setSelection(1);
            break;
         case FeedLoader.LOADER_GLOBAL_AWESOME:
            mGlobalFeedSpinner.setSelection(2);
            break;
      }
      mCurrentGlobalFeed = index;
   }

   private void setFeedLabel()
   {
      // Global feeds show the label together with the synced spinner, cohort and you show only the
      // label, and user and near hide both.
      switch (ControllerArguments.getLoaderIndex(getArguments()))
      {
         case FeedLoader.LOADER_GLOBAL_FRESH:
         case FeedLoader.LOADER_GLOBAL_POPULAR:
         case FeedLoader.LOADER_GLOBAL_AWESOME:
            findViewById(R.id.text_feed_scope).setVisibility(View.VISIBLE);
            ViewHelper.setViewText(R.id.text_feed_scope, getView(), R.string.label_globalSpikes);
            //show a spinner
            mGlobalFeedSpinner.setVisibility(View.VISIBLE);
            setGlobalFeedSelection(ControllerArguments.getLoaderIndex(getArguments()));

            break;
         case FeedLoader.LOADER_COHORT:
            findViewById(R.id.text_feed_scope).setVisibility(View.VISIBLE);
            ViewHelper.setViewText(R.id.text_feed_scope, getView(), R.string.label_yourCohort);
            mGlobalFeedSpinner.setVisibility(View.GONE);
            break;
         case FeedLoader.LOADER_YOU:
            findViewById(R.id.text_feed_scope).setVisibility(View.VISIBLE);
            ViewHelper.setViewText(R.id.text_feed_scope, getView(), R.string.label_yourSpikes);
            mGlobalFeedSpinner.setVisibility(View.GONE);
            break;

         case FeedLoader.LOADER_USER:
         case FeedLoader.LOADER_NEAR:
            findViewById(R.id.text_feed_scope).setVisibility(View.GONE);
            mGlobalFeedSpinner.setVisibility(View.GONE);
            break;

      }
   }



/**
 * The order of the three strings fixes the positions that the listener switch and
 * setGlobalFeedSelection rely on.
 */
public void addItemsToGlobalFeedSpinner() {
    mGlobalFeedSpinner = (Spinner) findViewById(R.id.global_feed_spinner);
    List<String> list = new ArrayList<String>();
    list.add("Fresh");
    list.add("Popular");
    list.add("Awesome");

    // Creating adapter for spinner
    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, list);
    // Drop down layout style - list view with radio button
    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    // attaching data adapter to spinner
    mGlobalFeedSpinner.setAdapter(dataAdapter);

    mGlobalFeedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int pos, long id) {
            // On selecting a spinner item
            String item = (String) parent.getItemAtPosition(pos);

            System.out.printf("\nselected %s\n", item);

            //based on the item, update view
                Bundle args = new Bundle();
            // Position 0, 1 or 2 becomes the fresh, popular or awesome loader index; the Bundle
            // carries only that index into loadFeeds.
            switch(pos){
                case 0:
                    ControllerArguments.setLoaderIndex(args, FeedLoader.LOADER_GLOBAL_FRESH);
                    break;
                case 1:
                    ControllerArguments.setLoaderIndex(args, FeedLoader.LOADER_GLOBAL_POPULAR);
                    break;
                case 2:
                    ControllerArguments.setLoaderIndex(args, FeedLoader.LOADER_GLOBAL_AWESOME);
                    break;
                default: break;
            }
            loadFeeds(args);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    });

}


   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
   {
      // The segmented group is inflated into the action view of an always-shown item, so its
      // buttons use the same click listener as the rest of the fragment.
      MenuItem item = menu.add(Menu.NONE, R.id.segment_feeds, Menu.NONE, null);

      View feedControls = getActivity().getLayoutInflater().inflate(R.layout.segement, null);

      mFeedControl = (SegmentedRadioGroup)feedControls.findViewById(R.id.radio_feed);
      mFeedControl.findViewById(R.id.btn_global_feed).setOnClickListener(mClickListener);
      mFeedControl.findViewById(R.id.btn_cohort_feed).setOnClickListener(mClickListener);
      mFeedControl.findViewById(R.id.btn_you_feed).setOnClickListener(mClickListener);

      item.setActionView(feedControls);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

      menu.add(Menu.NONE, R.id.menu_feedView_list, Menu.NONE, R.string.label_feedView_list).setIcon(R.drawable.ic_menu_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
      menu.add(Menu.NONE, R.id.menu_feedView_map, Menu.NONE, R.string.label_feedView_map).setIcon(R.drawable.ic_menu_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
   }

   @Override
   public void onPrepareOptionsMenu(Menu menu)
   {
      // The segment control is hidden for the user and near feeds. Otherwise the button that
      // matches the index is checked, and all three global variants check the global button.
      mFeedControl.setVisibility((ControllerArguments.getLoaderIndex(getArguments()) == FeedLoader.LOADER_USER || ControllerArguments.getLoaderIndex(getArguments()) == FeedLoader.LOADER_NEAR)?View.GONE:View.VISIBLE);

      switch (ControllerArguments.getLoaderIndex(getArguments()))
      {
         case FeedLoader.LOADER_GLOBAL_FRESH:
            mFeedControl.check(R.id.btn_global_feed);
            break;
         case FeedLoader.LOADER_GLOBAL_POPULAR:
            mFeedControl.check(R.id.btn_global_feed);
            break;
         case FeedLoader.LOADER_GLOBAL_AWESOME:
            mFeedControl.check(R.id.btn_global_feed);
            break;
         case FeedLoader.LOADER_COHORT:
            mFeedControl.check(R.id.btn_cohort_feed);
            break;

         case FeedLoader.LOADER_YOU:
            mFeedControl.check(R.id.btn_you_feed);
            break;
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // The list item does nothing and the map item opens the map only when entries are loaded;
      // both still return true as handled.
      if (item.getItemId() == R.id.menu_feedView_list)
      {

      }
      else if (item.getItemId() == R.id.menu_feedView_map)
      {
         //send the user to the map fragment
         if(!mAdapter.isEmpty()){

         // The map gets this fragment's own arguments, so it sees the same loader index and
         // filters.
         getFragmentController().navigateTo(
                     "tag_map", getArguments(), false);

         }
      }
      else if(item.getItemId()==R.id.menu_feedView_gallery)
      {

      }
      else
      {
         return super.onOptionsItemSelected(item);
      }

      return true;
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
      AdapterView.AdapterContextMenuInfo info;
      // If menuInfo is not adapter info, the error is logged and no items are added.
      try {
         info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      } catch (ClassCastException e) {
         Log.e("bad menuInfo", e);
         return;
      }

      // The user-feed title includes the username read from the long-pressed row's text view.
      menu.add(Menu.NONE, R.id.logEntryListMenuItem_userFeed, Menu.NONE, getString(R.string.label_userFeed, ViewHelper.getViewText(R.id.text_username, info.targetView)));
      menu.add(Menu.NONE, R.id.logEntryListMenuItem_viewSpike, Menu.NONE, getString(R.string.label_viewSpike));
   }


   /**
    * A set reset flag is consumed once and the arguments are kept as given. Otherwise the
    * arguments are replaced with the live loader's arguments for the current index, or, when there
    * is no loader, cleared down to just that index. For example, opening a user feed with reset
    * set keeps its username; the later call from onLoadFinished adopts the loader's arguments.
    */
   private void loadArgumentsFromLoader()
   {
      if (ControllerArguments.getReset(getArguments()))
      {
         ControllerArguments.setReset(getArguments(), false);
      }
      else
      {
         int loaderIndex = ControllerArguments.getLoaderIndex(getArguments());
         Loader<List<LogEntry>> loader = getLoaderManager().getLoader(loaderIndex);
         if (loader == null)
         {
            // reset the args if needed
            getArguments().clear();
            ControllerArguments.setLoaderIndex(getArguments(), loaderIndex);
         }
         else
         {
            FeedLoader feedLoader = (FeedLoader)loader;
            getArguments().clear();
            getArguments().putAll(feedLoader.getArguments());
         }
      }
   }

   public void loadFeeds(Bundle args)
   {
      // The identity check skips putAll when the caller passes the arguments bundle itself, as the
      // refresh methods do.
      if (getArguments() != args)
      {
         getArguments().putAll(args);
      }

      int loaderIndex = ControllerArguments.getLoaderIndex(getArguments());

      Loader<List<LogEntry>> loader = getLoaderManager().getLoader(loaderIndex);
      if (loader == null)
      {
         // A first load for this index hides the list until onLoadFinished shows it again;
         // onCreateLoader then builds a FeedLoader with the index as its id.
         setListShown(false);
         getLoaderManager().initLoader(loaderIndex, args, this);
      }
      else
      {
         // When the user feed is refreshed, the list is hidden only if no getter exists or the
         // header shows a different user (or none yet); refreshing the same user keeps the current
         // rows visible.
         if (ControllerArguments.getLoaderIndex(args) == FeedLoader.LOADER_USER &&
               ControllerArguments.getRefresh(args))
         {
            String showingUsername = null;
            if(mUserInfoGetter!=null)
            {
               UserInfo user = mUserInfoGetter.getUserInfo();
               if(user!=null)
               {
                  showingUsername = user.username;
               }
            }

            if(mUserInfoGetter==null || !ControllerArguments.getUsername(args).equals(showingUsername))
            {
               setListShown(false);
            }
         }
         // An existing loader is given the new args and restarted rather than recreated. The
         // args go in first: initLoader hands the held feed to onLoadFinished at once, which
         // copies the loader's arguments back into the fragment.
         FeedLoader feedLoader = (FeedLoader)loader;
         feedLoader.setArguments(args);
         loader = getLoaderManager().initLoader(loaderIndex, args, this);
         feedLoader.startLoading();
      }
   }

   /**
    * The loader id is the feed's loader index, so each feed type has its own loader in the
    * manager.
    */
   @Override
   public Loader<List<LogEntry>> onCreateLoader(int id, Bundle args)
   {
      return new FeedLoader(getActivity(), id, args);
   }

   @Override
   public void onLoadFinished(Loader<List<LogEntry>> loader, List<LogEntry> logEntries)
   {
      // Results are used only when the loader is the current feed's, the fragment is attached, a
      // user feed has a username, and a near feed has a latitude other than -1. For example, a
      // near feed whose latitude is still -1 drops the result and the list stays hidden.
      if (loader.getId() == ControllerArguments.getLoaderIndex(getArguments()) &&
            !isDetached() &&
            !(ControllerArguments.getLoaderIndex(getArguments()) == FeedLoader.LOADER_USER && Utils.isEmptyString(ControllerArguments.getUsername(getArguments()))) &&
            !(ControllerArguments.getLoaderIndex(getArguments()) == FeedLoader.LOADER_NEAR && (Double.compare(ControllerArguments.getLatitude(getArguments()), -1)==0)) )
      {
         // update the list
         mAdapter.setData(logEntries);

         updateEmptyView();

         // The list should now be shown.
         if (isResumed())
         {
            setListShown(true);
         }
         else
         {
            setListShownNoAnimation(true);
         }

         setFeedLabel();

         FeedLoader feedLoader = (FeedLoader)loader;
         // Copies the loader's arguments back into the fragment, unless a reset flag is pending.
         loadArgumentsFromLoader();

         // The refresh indicator stays on while the loader's arguments still carry a refresh or
         // load-more flag.
         if (ControllerArguments.getRefresh(feedLoader.getArguments()) || ControllerArguments.getLoadMore(feedLoader.getArguments()))
         {
            setRefreshing();
         }
         else
         {
            refreshComplete();
         }

         // A non-empty error message from the loader is shown as an alert after the list is
         // updated.
         String error = feedLoader.getErrorMsgAndClear();
         if (!Utils.isEmptyString(error))
         {
            mUtilsDialogController.showAlertDialog(error);
         }
      }
   }

   @Override
   public void onLoaderReset(Loader<List<LogEntry>> listLoader)
   {
      // When the loader is reset, the adapter is given null data.
      mAdapter.setData(null);
   }

   @Override
   public boolean onContextItemSelected(android.view.MenuItem item)
   {
      AdapterView.AdapterContextMenuInfo info;
      try {
         info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      } catch (ClassCastException e) {
         Log.e("bad menuInfo", e);
         return false;
      }

      if(item.getItemId() == R.id.logEntryListMenuItem_userFeed)
      {
         Bundle args = new Bundle();
         ControllerArguments.setLoaderIndex(args, FeedLoader.LOADER_USER);
         // The username comes from the row's text view. Refresh and reset are both set, so the new
         // feed keeps these arguments in loadArgumentsFromLoader instead of taking a loader's.
         ControllerArguments.setUsername(args, ViewHelper.getViewText(R.id.text_username, info.targetView));
         ControllerArguments.setRefresh(args, true);
         ControllerArguments.setReset(args, true);
         getFragmentController().navigateTo(
               "tag_feed", args, true);

         return true;
      }
      else if(item.getItemId() == R.id.logEntryListMenuItem_viewSpike)
      {
         Bundle args = new Bundle();
         // The -1 shifts the list position to the adapter index, so row position 1 opens item 0.
         args.putSerializable("argument_entity", mAdapter.getItem(info.position-1));
         args.putString("argument_action", Intent.ACTION_VIEW);

         getFragmentController().navigateTo(
               "tag_spike",
               args,
               true);

         return true;
      }

      return super.onContextItemSelected(item);
   }

   @Override
   public void onListItemClick(ListView l, View v, int position, long id)
   {
      Bundle args = new Bundle();
      // Same -1 shift as in the context menu: the position is one ahead of the adapter index.
      args.putSerializable("argument_entity", mAdapter.getItem(position-1));
      args.putString("argument_action", Intent.ACTION_VIEW);

      getFragmentController().navigateTo(
            "tag_spike",
            args,
            true);
   }

   @Override
   public void onRefreshFromTop()
   {
      // Sets the refresh flag on the arguments themselves and passes that same bundle, so
      // loadFeeds skips the merge.
      ControllerArguments.setRefresh(getArguments(), true);
      loadFeeds(getArguments());
   }

   @Override
   public void onRefreshFromBottom()
   {
      // Sets the load-more flag; onLoadFinished keeps the indicator on while the loader still
      // carries this flag.
      ControllerArguments.setLoadMore(getArguments(), true);
      loadFeeds(getArguments());
   }

   @Override
   public void onRefreshFromTopComplete()
   {
      //stub
   }

   @Override
   public void onRefreshFromBottomComplete()
   {
      //stub
   }

   @Override
   public void onFollowed()
   {
      // Once following succeeds, the button offers to unfollow.
      ViewHelper.setViewText(R.id.btn_follow, getView(), R.string.label_unfollow);
   }

   @Override
   public void onUnFollowed()
   {
      // Once unfollowing succeeds, the button offers to follow again.
      ViewHelper.setViewText(R.id.btn_follow, getView(), R.string.label_follow);
   }
}
