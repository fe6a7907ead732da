/*
 * Shows another user's profile: a header with avatar, counts, follow, chat and block controls,
 * profile details, a photo gallery strip and a stories strip, above a paged list of that user's
 * posts with optional native ads and a banner. The intent supplies a basic profile, and every
 * resume asks the data manager for the extended one. Replies come back as EventBus events whose
 * handlers fill mProfile, mFeed and mStories and refresh the adapters. updateUI repaints the
 * header from mProfile and runs again after each profile, block or unblock change. Scroll
 * listeners request further post and story pages, sharing one isLoadingMore flag that the result
 * handlers clear.
 */
package com.fentenex.moovz.moovz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import air.com.interactech.moovz.R;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.Album;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.Feed;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.core.model.Picture;
import com.fentenex.moovz.model.ProfileExtended;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Stories;
import com.fentenex.moovz.model.Story;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.model.TagRemove;
import com.fentenex.moovz.model.Translation;
import com.fentenex.moovz.utility.ILinkifyHashListener;
import com.fentenex.moovz.utility.ItemDecorationDivider;
import com.fentenex.moovz.utility.LinkifyHash;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.RequestParameters;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import im.ene.toro.PlayerSelector;
import im.ene.toro.widget.Container;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileActivity extends MoovzBaseActivity
{
	private ActionBar mActionBar;

	private ImageView mProfileImage;
	private ImageView mFlag;
	private RecyclerView mImageRecycler;
	private RecyclerView mStoriesRecycler;
	private TextView mAbout;

	private AutofitTextView mName;
	private AutofitTextView mLocation;
	private TextView mLastSeen;
	private TextView mDistance;

	private TextView mPostsNum;
	private TextView mFollowingNum;
	private TextView mFollowersNum;

	private TextView mPhotosProfile;
	private TextView mPhotosFeed;
	private TextView mStoriesTitle;
	private TextView mStoriesPlayAll;
	private TextView mTrackProfile;
	private TextView mVerified;

	private TextView mPostsText;
	private TextView mFollowingText;
	private TextView mFollowersText;
	private TextView mPostsTitle;
	private TextView mAboutTitle;
	private TextView mOrientationTitle;
	private TextView mOrientation;
	private TextView mStatusTitle;
	private TextView mStatus;
	private TextView mGenderTitle;
	private TextView mGender;
	private TextView mBodyTitle;
	private TextView mBody;
	private TextView mHeightTitle;
	private TextView mHeight;
	private TextView mLanguagesTitle;
	private TextView mLanguages;
	private TextView mEducationTitle;
	private TextView mEducation;

	private TextView mJoinedTitle;
	private TextView mJoined;
	private TextView mImageGalleryEmpty;

	private Button mBlocked;
	private Button mChat;
	private Button mFollow;

	private CircularProgressBar mProgressBar;
	private MoPubRecyclerAdapter mMoPubAdapter;

	private MoPubView mProfileAdView;

	private PostsGeneralAdapter mPostAdapter;
	private StoriesAdapter mStoriesAdapter;
	/**
	 * Which album the gallery strip shows: 1 for the profile album, 0 for the feed album. The tab
	 * click handlers set it, it is passed to each gallery adapter to build image URLs, and item
	 * clicks read it to pick the album to open.
	 */
	private int mImageGalleryRel = 1;
	private ProfileImageGalleryAdapter mProfileImageAdapter;
	/**
	 * The posts list, a Toro Container so PlayerSelector.DEFAULT can pick video players while
	 * scrolling; the inflated header view is the first row of its posts adapter.
	 */
	private Container mPostsRecycler;
	private LinearLayoutManager mLinearLayoutManager;
	private LinearLayoutManager mStoriesLayoutManager;
	private LinearLayoutManager mImageLayoutManager;

	private Menu mMenu;

	/**
	 * Posts of this user gathered so far. initUI creates it empty, and Feed events append to or
	 * refill it; its page number is the base for the next page request.
	 */
	private Feed mFeed;
	/**
	 * Null until the first Stories event, which replaces it; later paged events append to it, and
	 * its last date is the cursor sent for the next stories page.
	 */
	private Stories mStories;
	/**
	 * Starts as the profile built from the intent extra and is replaced by each ProfileExtended
	 * event; follow and block events edit it in place.
	 */
	private ProfileExtended mProfile;
	/**
	 * Local state of the track toggle. It starts true for each new activity, is flipped on each
	 * tap and is sent to the server, but is never read back from the profile.
	 */
	boolean isTracking = true;

	private View mHeader;
	private View mAboutTextDiv;
	private View mOrientationDiv;
	private View mStatusDiv;
	private View mGenderDiv;
	private View mBodyDiv;
	private View mHeightDiv;
	private View mLanguageDiv;
	private View mEducationsDiv;
	private FrameLayout mBadgeLO;
	private ImageView mBadge1;
	private ImageView mBadge2;
	private ImageView mBadge3;
	private ImageView mBadge4;
	private static final String TAG = ProfileActivity.class.getSimpleName();
	/**
	 * Read once in onCreate; when true the posts adapter is wrapped in a MoPub adapter, which
	 * onDestroy then destroys.
	 */
	private boolean mMopubEnabled;
	/**
	 * Guards both the posts and the stories scroll listeners, so while either page request is
	 * pending neither asks for more. onResume clears it, and so do replies that bring new items.
	 */
	private boolean isLoadingMore;
	/**
	 * Scroll position of the posts list stored in onPause: the first visible adapter position and
	 * that row's top offset measured from the list's top padding.
	 */
	private int mLastListIndex = 0;
	private int mLastListTop = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The window feature must be requested before super.onCreate and setContentView add
		// content, because Android rejects requestFeature after that.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);

		// handleIntent has already called finish when it returns false, so no layout, preference
		// reads or listeners are set up for a missing profile.
		if (!handleIntent()) return;

		setContentView(R.layout.activity_profile);
		mMopubEnabled = mPreferenceManager.getBoolean("posts_mopub_enabled", true);
		// initUI must run first, since initButtons attaches listeners to the views that initUI
		// looks up.
		initUI();
		initButtons();

		// The guide dialog appears only while this preference is true; showTrackDialog sets it to
		// false, so it is shown on the first profile opened.
		if (mPreferenceManager.getBoolean("first_time_profile_track_dialog", true))
		{
			showTrackDialog();
		}
	}

	/**
	 * Builds mProfile from the "Profile" extra, falling back to the "FeedItem" extra; "Profile"
	 * wins when both exist. With neither extra it finishes the activity and returns false.
	 */
	private boolean handleIntent()
	{
		Intent i = getIntent();
		if (i.hasExtra("Profile"))
		{
			ProfileItem pi = (ProfileItem) i.getSerializableExtra("Profile");
			mProfile = new ProfileExtended(pi);

		}
		else if (i.hasExtra("FeedItem"))
		{
			FeedItem fi = (FeedItem) i.getSerializableExtra("FeedItem");
			mProfile = new ProfileExtended(fi);
		}
		else
		{
			finish();
			return false;
		}

		if (mProfile == null)
		{
			finish();
			return false;
		}
		return true;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		googleAnalyticsSendScreen("/m/Profile/View");
		// The extended profile is fetched again on every resume, so returning from chat, pictures
		// or stories refreshes counts and albums; the reply arrives in
		// onMessageEvent(ProfileExtended).
		mDataManager.requestProfileExtended(mProfile.getUserId());
		// Clears the shared page guard so scrolling can ask for pages again once the activity is
		// back in front.
		isLoadingMore = false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Example: if the first visible row is adapter position 5 and it starts 40 px above the
		// list's top padding, mLastListIndex becomes 5 and mLastListTop becomes -40; an empty list
		// gives an offset of 0.
		mLastListIndex = mLinearLayoutManager.findFirstVisibleItemPosition();
		View startView = mPostsRecycler.getChildAt(0);
		mLastListTop = (startView == null) ? 0 : (startView.getTop() - mPostsRecycler.getPaddingTop());
	}

	@Override
	public void onDestroy()
	{
		// The ad adapter exists only when MoPub posts were enabled at creation; it and the banner
		// are destroyed before super.onDestroy.
		if (mMopubEnabled)
		{
			if (mMoPubAdapter != null)
			{
				mMoPubAdapter.destroy();
			}
		}
		if (mProfileAdView != null)
		{
			mProfileAdView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results under request code 9306 carry a FeedItem plus a "Deleted" flag; deletion removes
		// the post and anything else is an edited or new post.
		if (requestCode == 9306 && resultCode == Activity.RESULT_OK)
		{
			FeedItem item = (FeedItem) data.getSerializableExtra("FeedItem");

			if (data.getBooleanExtra("Deleted", false))
			{
				String postId = item.getId();
				if (postId != null)
				{
					// Matching is by post id. The loop breaks right after removing, since
					// continuing a for-each over a list that was just changed would throw
					// ConcurrentModificationException.
					for (FeedItem fi : mFeed.getFeedItems())
					{
						if (postId.equals(fi.getId()))
						{
							mFeed.getFeedItems().remove(fi);
							mPostAdapter.removeItem(fi);
							break;
						}
					}
				}

			}
			else
			{
				// contains and indexOf depend on FeedItem equality. The returned copy takes the
				// related data and tagged profiles from the stored item before replacing it, so
				// those fields survive; an item not found is treated as new and placed at the top.
				if (mFeed.getFeedItems().contains(item))
				{
					int index = mFeed.getFeedItems().indexOf(item);
					item.setRelatedData(mFeed.getFeedItems().get(index).getRelatedData());
					item.setTaggedProfiles(mFeed.getFeedItems().get(index).getTaggedProfiles());
					mFeed.getFeedItems().set(index, item);
				}
				else
				{
					mFeed.getFeedItems().add(0, item);
				}
				mPostAdapter.updatePosts(mFeed.getFeedItems());
			}
		}
		else if (requestCode == 9303 && resultCode == Activity.RESULT_OK)
		{
			// 9303 is the request code both story launchers in this class use; the viewer's
			// stories are merged into mStories and the strip is redrawn. Nothing happens before
			// the first Stories event has set mStories.
			Stories stories = (Stories) data.getSerializableExtra("Stories");
			if (stories != null && mStories != null)
			{
				mStories.updateStories(stories.getStories(), null);
				mStoriesAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is kept so updateUI and the block and unblock event branches can retitle the
		// block item later; those event branches use mMenu without a null check.
		mMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_profile, mMenu);
		mMenu.findItem(R.id.menu_block_user).setTitle(getString(mProfile.isBlocked() ? R.string.unblock : R.string.block_user));
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs again after each invalidateOptionsMenu, such as when a new extended profile
		// arrives, so the block item title keeps following mProfile.isBlocked().
		mMenu.findItem(R.id.menu_block_user).setTitle(getString(mProfile.isBlocked() ? R.string.unblock : R.string.block_user));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id)
		{
			case android.R.id.home:
				supportFinishAfterTransition();
				onBackPressed();
				this.finish();
				return true;
			case R.id.menu_block_user:

				// Only the request is sent here; the blocked flag, menu title and header change
				// when the matching SystemEvent comes back.
				if (mProfile.isBlocked())
				{
					mDataManager.requestProfileUnBlock(mProfile.getUserId());
				}
				else
				{
					mDataManager.requestProfileBlock(mProfile.getUserId());
				}

				return true;
			case R.id.menu_report_user:
				// The second argument is passed unchanged to showReportUserDialog along with the
				// user id.
				showReportUserDialog(mProfile.getUserId(), 6);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(ProfileExtended pe)
	{
		// Installs a fresh extended profile: it sets up the banner, replaces mProfile, repaints
		// the header with stats and avatar, then requests the user's stories and, when the profile
		// reports posts, the first page of the feed.
		if (pe != null)
		{
			if (mImageLayoutManager != null)
			{
				// updateUI below gives the gallery strip a new adapter, which resets its scroll.
				// The first visible position and its left offset are captured now and reapplied
				// 300 ms later; for example position 3 with its left edge 20 px before the padding
				// is restored as scrollToPositionWithOffset(3, -20).
				final int currentListLocation = mImageLayoutManager.findFirstVisibleItemPosition();
				final View startView = mImageRecycler.getChildAt(0);
				final int lastListLeft = (startView == null) ? 0 : (startView.getLeft() - mImageRecycler.getPaddingLeft());
				mImageRecycler.postDelayed(new Runnable()
				{
					public void run()
					{
						mImageLayoutManager.scrollToPositionWithOffset(currentListLocation, lastListLeft);
					}
				}, 300);
			}
			// While the banner preference is on, the banner is shown and loaded on every profile
			// event, with keywords from the request parameters built for the "Profile" screen and
			// this user; the listener only logs.
			if (mPreferenceManager.getBoolean("banner_enabled", true))
			{
				mProfileAdView.setVisibility(View.VISIBLE);
				mProfileAdView.setAdUnitId("YOUR_MOPUB_BANNER_AD_UNIT_ID");
				RequestParameters rp = mGeneralManager.getRequestParameters("Profile", mProfile.getUserId(), null);
				mProfileAdView.setKeywords(rp.getKeywords());
				mProfileAdView.setUserDataKeywords(rp.getUserDataKeywords());
				mProfileAdView.setBannerAdListener(new MoPubView.BannerAdListener()
				{
					@Override
					public void onBannerLoaded(MoPubView moPubView)
					{
						Log.e(TAG, "onBannerLoaded");
					}

					@Override
					public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode)
					{
						Log.e(TAG, "onBannerFailed " + moPubErrorCode);
					}

					@Override
					public void onBannerClicked(MoPubView moPubView)
					{
						Log.e(TAG, "onBannerClicked");
					}

					@Override
					public void onBannerExpanded(MoPubView moPubView)
					{
						Log.e(TAG, "onBannerExpanded");
					}

					@Override
					public void onBannerCollapsed(MoPubView moPubView)
					{
						Log.e(TAG, "onBannerCollapsed");
					}
				});

				mProfileAdView.loadAd();
			}
			else
			{
				mProfileAdView.setVisibility(View.GONE);
			}
			// mProfile must be replaced before updateUI, which reads only the field and not pe.
			mProfile = pe;
			updateUI(true, true);

			mDataManager.requestUserStories(mProfile.getUserId(), null, null, false, false, false);

			// With no posts no feed request is made, so no Feed event will hide the spinner; it is
			// hidden here instead.
			if (pe.getPostCount() > 0)
			{
				mDataManager.requestUserFeed(mProfile.getUserId(), 0, false);
			}
			else
			{
				mProgressBar.setVisibility(View.GONE);
			}
			// Triggers onPrepareOptionsMenu so the block item title matches the new profile's
			// blocked flag.
			invalidateOptionsMenu();
		}

	}

	@Override
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onMessageEvent(SystemEvent systemEvent)
	{
		// Runs on the thread that posts the event rather than being moved to the main thread.
		// Follow and block codes update mProfile and the header directly, failure codes show an
		// error dialog, and every code reaches the base handler exactly once.
		switch (systemEvent.getEvent())
		{

			// Example: with 41 followers the count becomes 42 and the button reads following; code
			// 32 undoes this, turning 42 back into 41.
			case 30:
				mFollow.setText(getString(R.string.following_lowercase));
				mProfile.setFavorite(true);
				mProfile.setFollowersCount(mProfile.getFollowersCount() + 1);
				mFollowersNum.setText(String.valueOf(mProfile.getFollowersCount()));
				break;
			case 31:
				showGeneralErrorDialog(getString(R.string.follow_user_failed), null, 0);
				break;
			case 32:
				mFollow.setText(getString(R.string.follow));
				mProfile.setFavorite(false);
				mProfile.setFollowersCount(mProfile.getFollowersCount() - 1);
				mFollowersNum.setText(String.valueOf(mProfile.getFollowersCount()));
				break;
			case 33:
				showGeneralErrorDialog(getString(R.string.unfollow_user_failed), null, 0);
				break;
			// The repaint skips stats and avatar; with the flag set updateUI hides chat and follow
			// and shows the blocked button.
			case 34:
				mProfile.setBlocked(true);
				mMenu.findItem(R.id.menu_block_user).setTitle(getString(R.string.unblock));
				updateUI(false, false);
				break;
			case 35:
				showGeneralErrorDialog(getString(R.string.block_user_failed), null, 0);
				break;
			case 36:
				// Unblocking also clears the favourite flag, so after the repaint the follow
				// button reads follow.
				mProfile.setBlocked(false);
				mProfile.setFavorite(false);
				mMenu.findItem(R.id.menu_block_user).setTitle(getString(R.string.block_user));
				updateUI(false, false);
				break;
			case 37:
				showGeneralErrorDialog(getString(R.string.unblock_user_failed), null, 0);
				break;
			// Unhandled codes go straight to the base handler; the return prevents a second base
			// call below.
			default:
				super.onMessageEvent(systemEvent);
				return;
		}
		super.onMessageEvent(systemEvent);

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(Feed feed)
	{
		// Only feeds of type 5 are handled; any other feed posted on the bus is ignored and stays
		// sticky.
		if (feed != null && feed.getFeedType() == 5)
		{
			Log.i(TAG, "received Event Feed");

			mProgressBar.setVisibility(View.GONE);

			if (feed != null && feed.getFeedItems() != null)
			{
				// A paged reply is appended. The loading guard clears only if the append grew the
				// list, so a page that adds nothing new leaves isLoadingMore set and stops further
				// paging. Example: 20 posts plus a page that brings 10 new ones gives 30, a
				// difference of 10, so the guard clears.
				if (feed.isPaged())
				{
					if (feed.getFeedItems() != null && feed.getFeedItems().size() > 0)
					{
						int size = mFeed.getFeedItems().size();
						mFeed.addFeedItems(feed.getFeedItems(), false, mProfile.getUserId());
						if (mFeed.getFeedItems().size() - size > 0)
						{
							mFeed.setPageNum(feed.getPageNum());
							isLoadingMore = false;
						}
					}
				}
				else
				{
					// A non-paged reply goes through addFeedItems with its flag true, where paged
					// appends pass false.
					mFeed.addFeedItems(feed.getFeedItems(), true, mProfile.getUserId());
				}

				// The total page count is taken only from replies not marked new, while the page
				// number is taken from every reply.
				if (!feed.isNew())
				{
					mFeed.setPages(feed.getPages());
				}
				mFeed.setPageNum(feed.getPageNum());

				mPostAdapter.updatePosts(mFeed.getFeedItems());
			}
			// Removing the feed from EventBus's sticky cache stops it from being delivered again
			// when a subscriber registers later.
			EventBus.getDefault().removeStickyEvent(feed);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(Stories stories)
	{
		Log.i(TAG, "received Story Events");
		mProgressBar.setVisibility(View.GONE);

		// An empty reply gets an empty list so the code below can work with it; a non-empty reply
		// clears the loading guard and shows the play all button.
		if (stories == null || stories.getStories() == null || stories.getStories().size() == 0)
		{
			stories.setStories(new ArrayList<Story>());
		}
		else
		{
			isLoadingMore = false;
			mStoriesPlayAll.setVisibility(View.VISIBLE);
		}

		// Paged replies are appended to mStories; any other reply replaces it outright, which is
		// how mStories is first set.
		if (stories.isPaged())
		{
			mStories.addStories(stories.getStories(), false);
		}
		else
		{
			mStories = stories;
		}

		// With no stories and no paging cursor the whole stories section, title and play all
		// button included, is hidden.
		if (TextUtils.isEmpty(mStories.getLastDate()) && mStories.getStories().size() == 0)
		{
			googleAnalyticsSendEvent("StoryConsole", "Empty List", null);
			mStoriesRecycler.setVisibility(View.GONE);
			mStoriesTitle.setVisibility(View.GONE);
			mStoriesPlayAll.setVisibility(View.GONE);
		}

		// The time of the last story becomes the cursor the stories scroll listener sends for the
		// next page.
		if (mStories.getStories().size() > 0)
		{
			Story s = mStories.getStories().get(mStories.getStories().size() - 1);
			mStories.setLastDate(s.getTime());
		}

		mStoriesAdapter.notifyDataSetChanged();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(Translation translation)
	{
		// Finds the post whose own id, or whose shared post's id, matches the translation, stores
		// the translated text on that post and repaints the list; only the first match is changed.
		for (int i = 0; i < mFeed.getFeedItems().size(); i++)
		{
			FeedItem fi = mFeed.getFeedItems().get(i);
			if (fi.getId().equals(translation.getId()))
			{
				fi.setTranslatedDescription(translation.getText());
				fi.setTranslated(true);
				mPostAdapter.updatePosts(mFeed.getFeedItems());
				break;
			}
			else if (fi.getSharedFeedItem() != null && fi.getSharedFeedItem().getId() != null && fi.getSharedFeedItem().getId().equals(
				translation.getId()))
			{
				fi.getSharedFeedItem().setTranslatedDescription(translation.getText());
				fi.getSharedFeedItem().setTranslated(true);
				mPostAdapter.updatePosts(mFeed.getFeedItems());
				break;
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(TagRemove tagRemove)
	{
		if (tagRemove != null)
		{
			// Only type 1 is handled. Its position indexes mFeed's list directly, so it has to be
			// a post index, not an adapter position that counts the header row.
			switch (tagRemove.getType())
			{
				case 1:
					mFeed.getFeedItems().get(tagRemove.getPosition()).setDescription(tagRemove.getText());
					mDataManager.convertToReadable(mFeed.getFeedItems().get(tagRemove.getPosition()));
					mPostAdapter.notifyDataSetChanged();
					break;
			}
		}
	}

	private void initUI()
	{
		mActionBar = getSupportActionBar();
		// The title falls back to "Profile" when the nickname is empty.
		mActionBar.setTitle(TextUtils.isEmpty(mProfile.getNickname()) ? "Profile" : mProfile.getNickname());

		mPostsRecycler = findViewById(R.id.profile_listview);
		mProgressBar = findViewById(R.id.profile_progressbar);

		mProfileAdView = findViewById(R.id.profile_adview);

		// The header is inflated without a parent and later given to the posts adapter as its
		// header, so every header view is looked up on mHeader rather than on the activity.
		mHeader = getLayoutInflater().inflate(R.layout.header_profile, null);
		mImageRecycler = mHeader.findViewById(R.id.profile_photos_gallery);
		mStoriesRecycler = mHeader.findViewById(R.id.profile_stories_recycler);
		mProfileImage = mHeader.findViewById(R.id.profile_top_image);
		mFlag = mHeader.findViewById(R.id.profile_top_image_flag);
		mTrackProfile = mHeader.findViewById(R.id.profile_tracks);
		mName = mHeader.findViewById(R.id.profile_name);
		mLocation = mHeader.findViewById(R.id.profile_location);
		mLastSeen = mHeader.findViewById(R.id.profile_last_seen);
		mDistance = mHeader.findViewById(R.id.profile_distance);
		mVerified = mHeader.findViewById(R.id.profile_verified);
		mFollowersNum = mHeader.findViewById(R.id.profile_followers_num);
		mFollowersText = mHeader.findViewById(R.id.profile_followers_text);
		mFollowingNum = mHeader.findViewById(R.id.profile_following_num);
		mFollowingText = mHeader.findViewById(R.id.profile_following_text);
		mPostsNum = mHeader.findViewById(R.id.profile_posts_num);
		mPostsText = mHeader.findViewById(R.id.profile_posts_text);
		mBlocked = mHeader.findViewById(R.id.profile_top_blocked);
		mAboutTitle = mHeader.findViewById(R.id.profile_about_title);
		mAbout = mHeader.findViewById(R.id.profile_about);
		mPhotosProfile = mHeader.findViewById(R.id.profile_photos_profile);
		mPhotosFeed = mHeader.findViewById(R.id.profile_photos_post);
		mStoriesTitle = mHeader.findViewById(R.id.profile_stories_title);
		mStoriesPlayAll = mHeader.findViewById(R.id.profile_stories_playall);
		mChat = mHeader.findViewById(R.id.profile_top_chat);
		mFollow = mHeader.findViewById(R.id.profile_top_follow);
		mOrientationTitle = mHeader.findViewById(R.id.profile_orientation_title);
		mOrientation = mHeader.findViewById(R.id.profile_orientation_text);
		mStatusTitle = mHeader.findViewById(R.id.profile_status_title);
		mStatus = mHeader.findViewById(R.id.profile_status_text);
		mGenderTitle = mHeader.findViewById(R.id.profile_gender_title);
		mGender = mHeader.findViewById(R.id.profile_gender_text);
		mBodyTitle = mHeader.findViewById(R.id.profile_body_title);
		mBody = mHeader.findViewById(R.id.profile_body_text);
		mHeightTitle = mHeader.findViewById(R.id.profile_height_title);
		mHeight = mHeader.findViewById(R.id.profile_height_text);
		mLanguagesTitle = mHeader.findViewById(R.id.profile_language_title);
		mLanguages = mHeader.findViewById(R.id.profile_language_text);
		mEducationTitle = mHeader.findViewById(R.id.profile_education_title);
		mEducation = mHeader.findViewById(R.id.profile_education_text);
		mJoinedTitle = mHeader.findViewById(R.id.profile_joined_title);
		mJoined = mHeader.findViewById(R.id.profile_joined_text);
		mPostsTitle = mHeader.findViewById(R.id.profile_posts_title);
		mImageGalleryEmpty = mHeader.findViewById(R.id.profile_photos_gallery_empty);
		mAboutTextDiv = mHeader.findViewById(R.id.profile_about_text_divider);
		mOrientationDiv = mHeader.findViewById(R.id.profile_orientation_text_divider);
		mStatusDiv = mHeader.findViewById(R.id.profile_status_text_divider);
		mGenderDiv = mHeader.findViewById(R.id.profile_gender_text_divider);
		mBodyDiv = mHeader.findViewById(R.id.profile_body_text_divider);
		mHeightDiv = mHeader.findViewById(R.id.profile_height_text_divider);
		mLanguageDiv = mHeader.findViewById(R.id.profile_language_text_divider);
		mEducationsDiv = mHeader.findViewById(R.id.profile_education_text_divider);

		mBadgeLO = mHeader.findViewById(R.id.profile_badges_lo);
		mBadge1 = mHeader.findViewById(R.id.profile_badge1);
		mBadge2 = mHeader.findViewById(R.id.profile_badge2);
		mBadge3 = mHeader.findViewById(R.id.profile_badge3);
		mBadge4 = mHeader.findViewById(R.id.profile_badge4);

		mTrackProfile.setTypeface(regular);
		mName.setTypeface(regular);
		mLocation.setTypeface(regular);
		mLastSeen.setTypeface(regular);
		mDistance.setTypeface(regular);
		mVerified.setTypeface(regular);
		mFollowersNum.setTypeface(bold);
		mFollowersText.setTypeface(bold);
		mFollowingNum.setTypeface(bold);
		mFollowingText.setTypeface(bold);
		mPostsNum.setTypeface(bold);
		mPostsText.setTypeface(bold);
		mChat.setTypeface(regular);
		mFollow.setTypeface(regular);
		mAboutTitle.setTypeface(regular);
		mAbout.setTypeface(bold);
		mOrientationTitle.setTypeface(bold);
		mOrientation.setTypeface(regular);
		mStatusTitle.setTypeface(bold);
		mStatus.setTypeface(regular);
		mGenderTitle.setTypeface(bold);
		mGender.setTypeface(regular);
		mBodyTitle.setTypeface(bold);
		mBody.setTypeface(regular);
		mHeightTitle.setTypeface(bold);
		mHeight.setTypeface(regular);
		mLanguagesTitle.setTypeface(bold);
		mLanguages.setTypeface(regular);
		mEducationTitle.setTypeface(bold);
		mEducation.setTypeface(regular);
		mJoinedTitle.setTypeface(bold);
		mJoined.setTypeface(regular);
		mPostsTitle.setTypeface(bold);
		mPhotosProfile.setTypeface(regular);
		mPhotosFeed.setTypeface(regular);
		mImageGalleryEmpty.setTypeface(bold);
		mStoriesTitle.setTypeface(regular_robo);
		mStoriesPlayAll.setTypeface(regular);

		// The profile gallery tab starts selected, matching the initial mImageGalleryRel of 1.
		mPhotosProfile.setSelected(true);

		// mFeed is created empty before the posts adapter so the adapter can be built on its list,
		// which Feed events later fill.
		if (mFeed == null)
		{
			List<FeedItem> feedItems = new ArrayList<>();
			mFeed = new Feed(feedItems, false, 0, 0, 7, false, false, 5, null, null);
		}

		// Setup Stories
		RequestBuilder<Drawable> storiesRequestBuilder = GlideApp.with(this).asDrawable().error(com.fentenex.core.R.color.grey5).placeholder(com.fentenex.core.R.color.grey1).diskCacheStrategy(
			DiskCacheStrategy.ALL).centerCrop().transition(DrawableTransitionOptions.withCrossFade());
		ViewPreloadSizeProvider<FeedItem> storiesPreloadSizeProvider = new ViewPreloadSizeProvider<>();
		mStoriesLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		mStoriesRecycler.setLayoutManager(mStoriesLayoutManager);

		ItemDecorationDivider storiesDivider = new ItemDecorationDivider(this, 0, 6);
		mStoriesRecycler.addItemDecoration(storiesDivider);
		mStoriesAdapter = new StoriesAdapter(storiesRequestBuilder, storiesPreloadSizeProvider);
		mStoriesRecycler.setAdapter(mStoriesAdapter);

		// Setup Images
		mImageLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		ItemDecorationDivider divider = new ItemDecorationDivider(this, 0, 6);
		mImageRecycler.addItemDecoration(divider);
		mImageRecycler.setLayoutManager(mImageLayoutManager);

		RequestBuilder<Drawable> requestBuilder = GlideApp.with(this)
			.asDrawable()
			.error(R.drawable.bg_placeholder_failed)
			.placeholder(com.fentenex.core.R.color.grey1)
			.diskCacheStrategy(DiskCacheStrategy.ALL)
			.centerCrop()
			.transition(DrawableTransitionOptions.withCrossFade());

		RequestBuilder<Drawable> requestBuilderAvatars = GlideApp.with(this)
			.asDrawable()
			.error(R.drawable.ic_profileimage_feed)
			.diskCacheStrategy(DiskCacheStrategy.ALL)
			.circleCrop();

		// Setup the RecyclerViewPreloader for Posts
		ViewPreloadSizeProvider<FeedItem> sizeProvider = new ViewPreloadSizeProvider<>();
		mLinearLayoutManager = new LinearLayoutManager(this);
		mPostsRecycler.setLayoutManager(mLinearLayoutManager);
		// Position 0 is the header row added to the posts adapter below, so no divider is drawn
		// under it.
		ItemDecorationDivider postsDivider = new ItemDecorationDivider(this, LinearLayoutManager.VERTICAL, 1).setSkipDividerPosition(0);
		mPostsRecycler.addItemDecoration(postsDivider);
		mPostAdapter = new PostsGeneralAdapter(this, mFeed.getFeedItems(), mFeed.getFeedType(), requestBuilder, requestBuilderAvatars, sizeProvider);
		mPostAdapter.addHeaderView(mHeader);

		// With ads enabled the list gets the MoPub wrapper, which places native ads among the
		// posts adapter's rows; the posts adapter itself still serves as the preloader's model
		// source.
		if (mMopubEnabled)
		{
			mMoPubAdapter = getMopubAdapter(mPostAdapter, "YOUR_MOPUB_NATIVE_AD_UNIT_ID", mGeneralManager.getRequestParameters(
				"Profile", mProfile.getUserId(), null));
			mPostsRecycler.setAdapter(mMoPubAdapter);
		}
		else
		{
			mPostsRecycler.setAdapter(mPostAdapter);
		}

		mPostsRecycler.setPlayerSelector(PlayerSelector.DEFAULT);
		// Glide preloads images for the next 4 items ahead of the scroll, using the view sizes the
		// posts adapter records in sizeProvider.
		RecyclerViewPreloader<FeedItem> preloader = new RecyclerViewPreloader<>(GlideApp.with(this), mPostAdapter, sizeProvider, 4);
		mPostsRecycler.addOnScrollListener(preloader);

		// Counts are left for the extended profile; the avatar is loaded now only when both user
		// id and picture id are known.
		updateUI(false, !TextUtils.isEmpty(mProfile.getUserId()) && !TextUtils.isEmpty(mProfile.getPictureId()));
	}

	/**
	 * Repaints the header from mProfile. aStats decides whether the three counts are rewritten and
	 * isAvatarUpdated whether the avatar is reloaded; everything else is redrawn on each call. A
	 * detail with no value is set GONE together with its title and divider.
	 */
	private void updateUI(boolean aStats, boolean isAvatarUpdated)
	{
		if (mProfile.isFavorite())
		{
			mFollow.setText(getString(R.string.following_lowercase));
		}
		else
		{
			mFollow.setText(getString(R.string.follow));
		}
		// A blocked profile swaps chat and follow for the blocked button; INVISIBLE keeps their
		// space in the layout so the header does not shift.
		if (mProfile.isBlocked())
		{
			mChat.setVisibility(View.INVISIBLE);
			mFollow.setVisibility(View.INVISIBLE);
			mBlocked.setVisibility(View.VISIBLE);
		}
		else
		{
			mChat.setVisibility(View.VISIBLE);
			mFollow.setVisibility(View.VISIBLE);
			mBlocked.setVisibility(View.GONE);
		}
		// Verified takes precedence over influencer; both show the same label on different
		// backgrounds, and badges are drawn only when neither applies.
		if (mProfile.isVerified())
		{
			mVerified.setVisibility(View.VISIBLE);
			mVerified.setBackgroundResource(R.drawable.bg_button_secondary_rounded_border);
			mVerified.setText(getString(R.string.verified_account));
		}
		else if (mProfile.isInfluencer())
		{
			mVerified.setVisibility(View.VISIBLE);
			mVerified.setBackgroundResource(R.drawable.bg_button_gold_rounded_border);
			mVerified.setText(getString(R.string.verified_account));
		}
		else
		{
			mVerified.setVisibility(View.GONE);
			// Up to four badges fill the four slots in order; entries past the fourth match no
			// case and are skipped.
			if (mProfile.getBadges() != null && mProfile.getBadges().length > 0)
			{
				for (int i = 0; i < mProfile.getBadges().length; i++)
				{
					switch (i)
					{
						case 0:
							mBadge1.setVisibility(View.VISIBLE);
							mBadge1.setImageResource(getProfileBadgeRes(mProfile.getBadges()[i]));
							break;
						case 1:
							mBadge2.setVisibility(View.VISIBLE);
							mBadge2.setImageResource(getProfileBadgeRes(mProfile.getBadges()[i]));
							break;
						case 2:
							mBadge3.setVisibility(View.VISIBLE);
							mBadge3.setImageResource(getProfileBadgeRes(mProfile.getBadges()[i]));
							break;
						case 3:
							mBadge4.setVisibility(View.VISIBLE);
							mBadge4.setImageResource(getProfileBadgeRes(mProfile.getBadges()[i]));
							break;
					}
				}
			}
		}

		int trackProfile = mPreferenceManager.getInt("profile_track_enabled", 1);
		// When the preference is 1 the toggle shows the current isTracking state; any other value
		// hides it.
		if (trackProfile == 1)
		{
			mTrackProfile.setBackgroundResource(isTracking ? R.drawable.bg_primary_leftrounded : R.drawable.bg_grey5_leftrounded);
			mTrackProfile.setText(getString(isTracking ? R.string.tap_to_hide_tracks : R.string.tap_to_show_tracks));
			mTrackProfile.setCompoundDrawablesWithIntrinsicBounds(0, isTracking ? R.drawable.ic_hide_traces : R.drawable.ic_show_traces, 0, 0);
		}
		else
		{
			mTrackProfile.setVisibility(View.GONE);
		}

		if (aStats)
		{
			mFollowersNum.setText(String.valueOf(mProfile.getFollowersCount()));
			mFollowingNum.setText(String.valueOf(mProfile.getFollowingCount()));
			mPostsNum.setText(String.valueOf(mProfile.getPostCount()));

			// A zero count makes its number unclickable, so the followers, following or posts
			// click only works when there is something to show.
			mFollowersNum.setClickable(mProfile.getFollowersCount() > 0);
			mFollowingNum.setClickable(mProfile.getFollowingCount() > 0);
			mPostsNum.setClickable(mProfile.getPostCount() > 0);

		}

		if (!TextUtils.isEmpty(mProfile.getAbout()))
		{
			mAbout.setVisibility(View.VISIBLE);
			mAboutTextDiv.setVisibility(View.VISIBLE);
			mAboutTitle.setVisibility(View.VISIBLE);
			mAbout.setText(TextUtils.isEmpty(mProfile.getAbout()) ? "" : mProfile.getAbout());
		}
		else
		{
			mAbout.setVisibility(View.GONE);
			mAboutTextDiv.setVisibility(View.GONE);
			mAboutTitle.setVisibility(View.GONE);
		}

		// Make about text clickable
		LinkifyHash.addLinks(mAbout, 1);
		// Hashtags and user tags in the about text become links. The listener is set on
		// LinkifyHash itself, and a tapped hashtag opens MomentActivity with that tag.
		LinkifyHash.addLinks(mAbout, DataManager.mTagMatcher, null);
		LinkifyHash.setListener(new ILinkifyHashListener()
		{
			@Override
			public void onHashClicked(String hashTag)
			{
				Intent i = new Intent(ProfileActivity.this, MomentActivity.class);
				i.putExtra("HashTag", hashTag);
				startActivity(i);
			}
		});

		// Any orientation of 0 or more shows the row; a negative value hides it.
		if (mProfile.getOrientation() >= 0)
		{
			mOrientationTitle.setVisibility(View.VISIBLE);
			mOrientation.setVisibility(View.VISIBLE);
			mOrientationDiv.setVisibility(View.VISIBLE);
			// Map the orientation value to its index in orientation_array
			int orientation = 4;
			// Example: value 5 maps to index 2 and 8 to index 5; a value with no case, such as 0,
			// 3, 4 or 7, keeps the default index 4.
			switch (mProfile.getOrientation())
			{
				case 1:
					orientation = 0;
					break;
				case 2:
					orientation = 1;
					break;
				case 5:
					orientation = 2;
					break;
				case 6:
					orientation = 3;
					break;
				case 8:
					orientation = 5;
					break;
				case 9:
					orientation = 6;
					break;
			}
			mOrientation.setText(getResources().getStringArray(R.array.orientation_array)[orientation]);
		}
		else
		{
			mOrientationTitle.setVisibility(View.GONE);
			mOrientation.setVisibility(View.GONE);
			mOrientationDiv.setVisibility(View.GONE);
		}

		// Relationship, body type and education use the stored value directly as the array index
		// and hide their row at 0, while gender below subtracts 1 from its value.
		if (mProfile.getRelationship() > 0)
		{
			mStatus.setVisibility(View.VISIBLE);
			mStatusTitle.setVisibility(View.VISIBLE);
			mStatusDiv.setVisibility(View.VISIBLE);
			mStatus.setText(getResources().getStringArray(R.array.relationshipStatus_array)[mProfile.getRelationship()]);
		}
		else
		{
			mStatus.setVisibility(View.GONE);
			mStatusTitle.setVisibility(View.GONE);
			mStatusDiv.setVisibility(View.GONE);
		}

		if (mProfile.getGender() > 0)
		{
			mGender.setVisibility(View.VISIBLE);
			mGenderTitle.setVisibility(View.VISIBLE);
			mGenderDiv.setVisibility(View.VISIBLE);
			// Example: gender 2 reads gender_array[1], followed by ", " and the transgender string
			// when isTrans is set.
			mGender.setText(getResources().getStringArray(R.array.gender_array)[mProfile.getGender() - 1] + (mProfile.isTrans() ? " , " + getString(R.string.transgender) : ""));
		}
		else
		{
			mGender.setVisibility(View.GONE);
			mGenderTitle.setVisibility(View.GONE);
			mGenderDiv.setVisibility(View.GONE);
		}

		if (mProfile.getBodyType() > 0)
		{
			mBody.setVisibility(View.VISIBLE);
			mBodyTitle.setVisibility(View.VISIBLE);
			mBodyDiv.setVisibility(View.VISIBLE);
			mBody.setText(getResources().getStringArray(R.array.bodyType_array)[mProfile.getBodyType()]);
		}
		else
		{
			mBody.setVisibility(View.GONE);
			mBodyTitle.setVisibility(View.GONE);
			mBodyDiv.setVisibility(View.GONE);
		}

		if (mProfile.getHeight() > 0)
		{
			mHeight.setVisibility(View.VISIBLE);
			mHeightTitle.setVisibility(View.VISIBLE);
			mHeightDiv.setVisibility(View.VISIBLE);

			// Height is stored in centimetres. Example for a US country code: 180 cm gives 70.866
			// inches, 70.866 / 12 gives 5 feet, and the whole 70 inches modulo 12 gives 10, shown
			// as 5'10''.
			if (mPreferenceManager.getString("country_code", "US").equalsIgnoreCase("US"))
			{
				float heightInInches = (float) (mProfile.getHeight() * 0.3937);
				int heightInFeet = (int) (heightInInches / 12);
				int remainInches = (int) heightInInches % 12;
				mHeight.setText(heightInFeet + "'" + remainInches + "''");
			}
			else
			{
				mHeight.setText(String.valueOf(mProfile.getHeight()) + " cm");
			}
		}
		else
		{
			mHeight.setVisibility(View.GONE);
			mHeightTitle.setVisibility(View.GONE);
			mHeightDiv.setVisibility(View.GONE);
		}

		if (mProfile.getEducation() > 0)
		{
			mEducation.setVisibility(View.VISIBLE);
			mEducationTitle.setVisibility(View.VISIBLE);
			mEducationsDiv.setVisibility(View.VISIBLE);
			mEducation.setText(getResources().getStringArray(R.array.education_array)[mProfile.getEducation()]);
		}
		else
		{
			mEducation.setVisibility(View.GONE);
			mEducationTitle.setVisibility(View.GONE);
			mEducationsDiv.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(mProfile.getLanguages()))
		{
			mLanguages.setVisibility(View.VISIBLE);
			mLanguagesTitle.setVisibility(View.VISIBLE);
			mLanguageDiv.setVisibility(View.VISIBLE);
			StringBuilder sb = new StringBuilder();
			// Languages is a comma-separated list of numeric codes, each turned into a name by
			// Language.getName. deleteCharAt(length - 2) removes the comma of the final ", "
			// separator, so "2,5" becomes both names separated by a comma.
			String[] langs = mProfile.getLanguages().split(",");
			for (String lang : langs)
			{
				sb.append(ProfileExtended.Language.getName(Integer.valueOf(lang)));
				sb.append(", ");
			}
			sb.deleteCharAt(sb.length() - 2);
			mLanguages.setText(sb.toString());

		}
		else
		{
			mLanguages.setVisibility(View.GONE);
			mLanguagesTitle.setVisibility(View.GONE);
			mLanguageDiv.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(mProfile.getJoinedDate()))
		{
			try
			{
				// The stored date is parsed with DataManager.FORMATTER and shown as day, month
				// name and year in the default locale. A parse failure only prints the stack
				// trace, leaving the joined views as they were.
				Date date = DataManager.FORMATTER.parse(mProfile.getJoinedDate());
				SimpleDateFormat sdf = new SimpleDateFormat("d , MMMM yyyy", Locale.getDefault());
				mJoined.setText(sdf.format(date));
				mJoined.setVisibility(View.VISIBLE);
				mJoinedTitle.setVisibility(View.VISIBLE);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			mJoined.setVisibility(View.GONE);
			mJoinedTitle.setVisibility(View.GONE);
		}

		mPostsTitle.setText(getString(R.string.posts_lower) + " (" + mProfile.getPostCount() + ")");
		mName.setText(mProfile.getNickname());

		// The age is included only from 17 upwards, and empty parts are dropped. Example: age 30,
		// city Lyon and a country name of France give "30, Lyon, France".
		String location = ((mProfile.getAge() >= 17 ? mProfile.getAge() + ", " : "") + (TextUtils.isEmpty(mProfile.getCityName()) ? "" : mProfile
			.getCityName() + ", ") + (TextUtils.isEmpty(mDataManager.getCountryName(mProfile.getCountryCode())) ? "" : mDataManager.getCountryName(
			mProfile.getCountryCode())));
		mLocation.setText(location);

		// An empty last-seen string counts as time 0; otherwise FORMATTERX parses it as a local
		// date-time.
		long milliseconds = (TextUtils.isEmpty(mProfile.getLastSeen()) ? 0 : DataManager.FORMATTERX.parseLocalDateTime(mProfile.getLastSeen())
			.toDate()
			.getTime());

		int icon = R.drawable.ic_online_web;

		if (mProfile.getOnlineStatus() == 1 || mProfile.getMobileStatus() == 1)
		{
			icon = R.drawable.ic_online_web;
		}
		else
		{
			icon = R.drawable.ic_last_seen;
		}

		if (mProfile.getOnlineStatus() == 1 || mProfile.getMobileStatus() == 1)
		{
			mLastSeen.setText(getString(R.string.online));
		}
		else
		{
			// The default zone's offset is added to the parsed time before it is subtracted from
			// now. Example: 5,400,000 ms (90 minutes) is not under 3,600,000 but is under
			// 86,400,000, so it shows as 1 hour via the h_ago string.
			long ts = System.currentTimeMillis() - (TimeZone.getDefault().getOffset(milliseconds) + milliseconds);
			String time;
			if (ts < 60000L)
			{
				time = getString(R.string.recently);
			}
			else if (ts < 60 * 60000L)
			{
				int min = (int) (ts / 60000);
				time = String.format(getString(R.string.m_ago), min);
			}
			else if (ts < 24 * 60 * 60000L)
			{
				int hr = (int) (ts / (60 * 60000));
				time = String.format(getString(R.string.h_ago), hr);
			}
			else if (ts < 7 * 24 * 60 * 60000L)
			{
				int d = (int) (ts / (24 * 60 * 60000));
				time = String.format(getString(R.string.d_ago), d);
			}
			else
			{
				// Gaps of seven days or more fall back to DateUtils' relative span for the
				// offset-adjusted time.
				time = DateUtils.getRelativeTimeSpanString(milliseconds + TimeZone.getDefault().getOffset(milliseconds)).toString();
			}

			mLastSeen.setText(time);
		}
		mLastSeen.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);

		// Each gallery tab shows its album's picture count, or (0) when the album is missing.
		mPhotosProfile.setText(getString(R.string.profile_gallery) + ((mProfile.getAlbums() != null && mProfile.getAlbums()
			.getProfileAlbum() != null) ? " (" + mProfile.getAlbums().getProfileAlbum().getCount() + ")" : " (0)"));
		mDistance.setVisibility(TextUtils.isEmpty(mProfile.getDistance()) ? View.GONE : View.VISIBLE);
		mDistance.setText(mProfile.getDistance());
		mPhotosFeed.setText(getString(R.string.feed_gallery) + ((mProfile.getAlbums() != null && mProfile.getAlbums()
			.getFeedAlbum() != null) ? " (" + mProfile.getAlbums().getFeedAlbum().getCount() + ")" : " (0)"));

		// The flag drawable is looked up by the lower-case country code as a resource name;
		// getIdentifier returns 0 when no such drawable exists, and the lgbt drawable is used
		// instead.
		int id = getResources().getIdentifier("drawable/" + mProfile.getCountryCodeLower(), null, getPackageName());
		mFlag.setImageResource(id > 0 ? id : R.drawable.lgbt);

		if (isAvatarUpdated)
		{
			if (mProfile != null && !TextUtils.isEmpty(mProfile.getUserId()) && !TextUtils.isEmpty(mProfile.getPictureId()))
			{
				// The avatar URL is the s3_user_url preference, the user id, "/profile/", the
				// picture id and ".jpg"; skipping Glide's memory cache makes each load bypass any
				// in-memory copy of that URL.
				GlideApp.with(this)
					.asDrawable()
					.error(R.drawable.ic_profileimage_feed)
					.placeholder(R.drawable.ic_profileimage_feed)
					.skipMemoryCache(true)
					.circleCrop()
					.transition(DrawableTransitionOptions.withCrossFade())
					.load(mPreferenceManager.getString("s3_user_url", "") + mProfile.getUserId() + "/profile/" + mProfile.getPictureId() + ".jpg")
					.into(mProfileImage);
			}
			else
			{
				mProfileImage.setImageResource(R.drawable.ic_profileimage_feed);
			}
		}
		// With a profile album the strip is rebuilt for the selected tab, except that a selected
		// feed tab with no feed album is clicked again so its handler shows the empty state.
		// Without a profile album but with a feed album, clicking the feed tab switches the strip
		// to feed photos.
		if (mProfile != null && mProfile.getAlbums() != null && mProfile.getAlbums().getProfileAlbum() != null)
		{
			if (mPhotosFeed.isSelected() && mProfile.getAlbums().getFeedAlbum() == null)
			{
				mPhotosFeed.performClick();
			}
			else
			{
				mProfileImageAdapter = new ProfileImageGalleryAdapter((mPhotosFeed.isSelected() ? mProfile.getAlbums()
					.getFeedAlbum() : mProfile.getAlbums().getProfileAlbum()).getPictures(), mImageGalleryRel);
				mImageRecycler.setAdapter(mProfileImageAdapter);
			}
		}
		else
		{
			if (mProfile != null && mProfile.getAlbums() != null && mProfile.getAlbums().getFeedAlbum() != null)
			{
				mPhotosFeed.performClick();
			}
		}

		// When no album exists at all, the empty label shows and the strip shrinks to 50 dp
		// converted to pixels; otherwise the strip gets the standard gallery height.
		if (mProfile != null && (mProfile.getAlbums() == null || (mProfile.getAlbums()
			.getFeedAlbum() == null && mProfile.getAlbums().getProfileAlbum() == null)))
		{
			mImageGalleryEmpty.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams lp = mImageRecycler.getLayoutParams();

			float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

			lp.height = (int) pixels;
			mImageRecycler.setLayoutParams(lp);
		}
		else
		{
			mImageGalleryEmpty.setVisibility(View.GONE);
			ViewGroup.LayoutParams lp = mImageRecycler.getLayoutParams();
			lp.height = getResources().getDimensionPixelSize(R.dimen.profile_gallery_image_height);
			mImageRecycler.setLayoutParams(lp);
		}

		if (mPostAdapter.getItemCount() == 0)
		{
			mProgressBar.setVisibility(View.GONE);
		}

		// mMenu is still null on the first call from initUI in onCreate, before
		// onCreateOptionsMenu has run.
		if (mMenu != null)
		{
			mMenu.findItem(R.id.menu_block_user).setTitle(getString(mProfile.isBlocked() ? R.string.unblock : R.string.block_user));
		}
	}

	private void initButtons()
	{
		mPostsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			private int visibleItemCount;
			private int totalItemCount;
			private int firstVisibleItemPosition;

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				visibleItemCount = mLinearLayoutManager.getChildCount();
				totalItemCount = mLinearLayoutManager.getItemCount();
				firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();

				// Example: with 12 posts, first visible position 8 and 4 rows on screen, 8 + 4
				// reaches the adapter count of 12 (counting the header and any ads), so page
				// number + 1 is requested as a paged load. Fewer than six posts never trigger
				// paging.
				if (mFeed != null && mFeed.getFeedItems() != null && mFeed.getFeedItems().size() > 0 && mFeed.getFeedItems()
					.size() > 5 && (firstVisibleItemPosition + visibleItemCount >= totalItemCount) && !isLoadingMore)
				{
					mDataManager.requestUserFeed(mProfile.getUserId(), mFeed.getPageNum() + 1, true);
					isLoadingMore = true;
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}

		});

		mProfileImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				googleAnalyticsSendEvent("Profile", "MainPicture", null);
				List<Picture> pictures = new ArrayList<>();
				// The avatar is wrapped in a one-picture album so the shared pictures viewer can
				// open it at position 0 with the profile-gallery rel and the isProfileImage flag.
				pictures.add(new Picture("0", mProfile.getPictureId(), mProfile.getUserId(), "", 1, 0, 0, true, mProfile.isFavorite(), mProfile
					.getLastUpdate(), null));

				Intent i = new Intent(ProfileActivity.this, PicturesDisplayActivity.class);
				i.putExtra("Album", new Album("Profile Image", mProfile.getLastUpdate(), 1, pictures));
				i.putExtra("Rel", "profile-gallery");
				i.putExtra("Position", 0);
				i.putExtra("UID", mProfile.getUserId());
				i.putExtra("isProfileImage", true);
				ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
				ActivityCompat.startActivity(ProfileActivity.this, i, options.toBundle());

			}
		});

		mTrackProfile.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The new state is sent as 1 or 0, and the visuals repeat exactly what updateUI
				// draws for that state, so both stay consistent.
				isTracking = !isTracking;
				mDataManager.requestToggleProfileTrace(mProfile.getUserId(), isTracking ? 1 : 0);
				mTrackProfile.setBackgroundResource(isTracking ? R.drawable.bg_primary_leftrounded : R.drawable.bg_grey5_leftrounded);
				mTrackProfile.setText(getString(isTracking ? R.string.tap_to_hide_tracks : R.string.tap_to_show_tracks));
				mTrackProfile.setCompoundDrawablesWithIntrinsicBounds(0, isTracking ? R.drawable.ic_hide_traces : R.drawable.ic_show_traces, 0, 0);
				googleAnalyticsSendEvent("SawMyProfile", "Show/Hide (Toggle)", (isTracking ? "On" : "Off"));
			}
		});

		mPhotosProfile.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				googleAnalyticsSendEvent("Profile", "ImageClicked", "ProfileGallery");
				mPhotosProfile.setSelected(true);
				mPhotosFeed.setSelected(false);
				// The profile tab sets rel 1. Without pictures the strip gets an empty adapter and
				// turns INVISIBLE at 50 dp, so the empty label shows in a short row.
				mImageGalleryRel = 1;

				if (mProfile != null && mProfile.getAlbums() != null && mProfile.getAlbums()
					.getProfileAlbum() != null && mProfile.getAlbums().getProfileAlbum().getPictures() != null)
				{
					mProfileImageAdapter = new ProfileImageGalleryAdapter(mProfile.getAlbums()
						.getProfileAlbum()
						.getPictures(), mImageGalleryRel);
					mImageGalleryEmpty.setVisibility(View.GONE);
					mImageRecycler.setVisibility(View.VISIBLE);

					ViewGroup.LayoutParams lp = mImageRecycler.getLayoutParams();

					lp.height = getResources().getDimensionPixelSize(R.dimen.profile_gallery_image_height);
					mImageRecycler.setLayoutParams(lp);
				}
				else
				{
					mProfileImageAdapter = new ProfileImageGalleryAdapter(new ArrayList<Picture>(), mImageGalleryRel);
					mImageGalleryEmpty.setVisibility(View.VISIBLE);
					mImageRecycler.setVisibility(View.INVISIBLE);

					ViewGroup.LayoutParams lp = mImageRecycler.getLayoutParams();

					float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

					lp.height = (int) pixels;

					mImageRecycler.setLayoutParams(lp);
				}

				mImageRecycler.setAdapter(mProfileImageAdapter);
			}
		});

		mPhotosFeed.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				googleAnalyticsSendEvent("Profile", "ImageClicked", "FeedGallery");
				mPhotosFeed.setSelected(true);
				mPhotosProfile.setSelected(false);
				// The feed tab mirrors the profile tab with rel 0 and the feed album.
				mImageGalleryRel = 0;

				if (mProfile != null && mProfile.getAlbums() != null && mProfile.getAlbums()
					.getFeedAlbum() != null && mProfile.getAlbums().getFeedAlbum().getPictures() != null)
				{
					mProfileImageAdapter = new ProfileImageGalleryAdapter(mProfile.getAlbums()
						.getFeedAlbum()
						.getPictures(), mImageGalleryRel);
					mImageGalleryEmpty.setVisibility(View.GONE);
					mImageRecycler.setVisibility(View.VISIBLE);

					ViewGroup.LayoutParams lp = mImageRecycler.getLayoutParams();

					lp.height = getResources().getDimensionPixelSize(R.dimen.profile_gallery_image_height);
					mImageRecycler.setLayoutParams(lp);
				}
				else
				{
					mProfileImageAdapter = new ProfileImageGalleryAdapter(new ArrayList<Picture>(), mImageGalleryRel);
					mImageGalleryEmpty.setVisibility(View.VISIBLE);
					mImageRecycler.setVisibility(View.INVISIBLE);

					ViewGroup.LayoutParams lp = mImageRecycler.getLayoutParams();

					float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

					lp.height = (int) pixels;

					mImageRecycler.setLayoutParams(lp);
				}

				mImageRecycler.setAdapter(mProfileImageAdapter);
			}
		});

		mStoriesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			private int visibleItemCount;
			private int totalItemCount;
			private int firstVisibleItemPosition;

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				visibleItemCount = mStoriesLayoutManager.getChildCount();
				totalItemCount = mStoriesLayoutManager.getItemCount();
				firstVisibleItemPosition = mStoriesLayoutManager.findFirstVisibleItemPosition();

				// Stories paging uses the same thresholds as posts but sends mStories' last date
				// as the cursor, and it shares the same isLoadingMore guard.
				if (mStories != null && mStories.getStories() != null && mStories.getStories().size() > 0 && mStories.getStories()
					.size() > 5 && (firstVisibleItemPosition + visibleItemCount >= totalItemCount) && !isLoadingMore)
				{
					mDataManager.requestUserStories(mProfile.getUserId(), mStories.getLastDate(), null, false, false, false);
					isLoadingMore = true;
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}

		});

		mStoriesPlayAll.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				googleAnalyticsSendEvent("StoryConsole", "Play All", null);

				try
				{
					Intent i = new Intent(ProfileActivity.this, StoryViewActivity.class);
					// The clone keeps the appended CREATE_STORY entry out of mStories and the
					// strip; the viewer is started with request code 9303, handled in
					// onActivityResult.
					Stories stories = (Stories) mStories.clone();
					stories.addStory(new Story("CREATE_STORY"), false, false);
					i.putExtra("Stories", stories);
					i.putExtra("Position", 0);
					i.putExtra("UserId", mProfile.getUserId());
					i.putExtra("isUserStories", true);
					ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
					ActivityCompat.startActivityForResult(ProfileActivity.this, i, 9303, options.toBundle());
				}
				catch (CloneNotSupportedException e)
				{
					e.printStackTrace();
				}
			}
		});

		mChat.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				googleAnalyticsSendEvent("Profile", "Chat", null);
				// The conversation item carries only this user's id, picture, nickname and country
				// code, with empty strings elsewhere, and the chat opens with the inbox filter.
				ConversationItem ci = new ConversationItem("", "", "", mProfile.getUserId(), mProfile.getPictureId(), mProfile.getNickname(), mProfile
					.getCountryCode(), 0, false, "", "");
				Intent i = new Intent(ProfileActivity.this, ChatActivity.class);
				i.putExtra("ConversationItem", ci);
				i.putExtra("FilterType", "inbox");
				ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
				ActivityCompat.startActivity(ProfileActivity.this, i, options.toBundle());
			}
		});

		mFollow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The choice follows the favourite flag; the button text and follower count change
				// only when the matching SystemEvent arrives.
				if (mProfile.isFavorite())
				{
					mDataManager.requestProfileUnFollow(mProfile.getUserId());
					googleAnalyticsSendEvent("Profile", "UnFollow", null);
				}
				else
				{
					mDataManager.playSound(5, 1);
					mDataManager.requestProfileFollow(mProfile.getUserId(), 0);
					googleAnalyticsSendEvent("Profile", "Follow", null);
					mDataManager.facebookAnalyticsSendEvent("invite");
				}
			}

		});

		mBlocked.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// This button is visible only for blocked profiles, and a tap only ever unblocks.
				if (mProfile.isBlocked())
				{
					mDataManager.requestProfileUnBlock(mProfile.getUserId());
					googleAnalyticsSendEvent("Profile", "UnBlock", null);
				}

			}

		});

		mFollowersNum.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				googleAnalyticsSendEvent("Profile", "FollowersPopup", null);
				showFollowersDialog(mProfile.getUserId(), mProfile.getFollowersCount());
			}
		});

		mFollowingNum.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				googleAnalyticsSendEvent("Profile", "FollowingsPopup", null);
				showFollowingDialog(mProfile.getUserId(), mProfile.getFollowingCount());
			}
		});

		mPostsNum.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				googleAnalyticsSendEvent("Profile", "Posts", null);
				// Position 1 is the first row after the header; the smooth scroll is followed 200
				// ms later by a direct scroll, which puts that row in view wherever the smooth
				// scroll stopped.
				mPostsRecycler.smoothScrollToPosition(1);
				mPostsRecycler.postDelayed(new Runnable()
				{
					public void run()
					{
						mPostsRecycler.scrollToPosition(1);
					}
				}, 200);
			}
		});

		mVerified.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				googleAnalyticsSendEvent("Profile", "verified", null);
				// Only verified and influencer profiles get a dialog, with the verified text
				// taking precedence; the same priority as the label in updateUI.
				if (mProfile.isVerified())
				{
					showGeneralDialog(getString(R.string.verified_account_for_well_known), getString(R.string.authentic_accounts), "OK", null, null, null, false);
				}
				else if (mProfile.isInfluencer())
				{
					showGeneralDialog(getString(R.string.verified_account_for_influencers), getString(R.string.authentic_accounts), "OK", null, null, null, false);
				}
			}
		});

		mBadgeLO.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				googleAnalyticsSendEvent("Profile", "Badges", null);
				Intent i = new Intent(ProfileActivity.this, BadgeActivity.class);
				ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
				ActivityCompat.startActivity(ProfileActivity.this, i, options.toBundle());

			}
		});
	}

	/**
	 * Shows a full-screen, top-aligned guide dialog without dimming behind it, clears the
	 * first-time preference as soon as it is shown, and scrolls the posts list back to the top
	 * 2000 ms later.
	 */
	private void showTrackDialog()
	{
		mDialog = new Dialog(this, R.style.Theme_Dialog);

		Window window = mDialog.getWindow();
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		WindowManager.LayoutParams wlp = window.getAttributes();

		wlp.gravity = Gravity.TOP;
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(wlp);
		View contentView = getLayoutInflater().inflate(R.layout.dialog_track, null);

		TextView text1 = contentView.findViewById(R.id.dialog_track_text1);
		TextView text2 = contentView.findViewById(R.id.dialog_track_text2);
		TextView text3 = contentView.findViewById(R.id.dialog_track_text3);
		Button gotit = contentView.findViewById(R.id.dialog_track_gotit);

		text1.setTypeface(bold);
		text2.setTypeface(regular);
		text3.setTypeface(regular);

		gotit.setTypeface(regular);
		gotit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mDialog.dismiss();
			}
		});
		mDialog.setContentView(contentView);
		mDialog.show();
		mPreferenceManager.setBoolean("first_time_profile_track_dialog", false);

		mPostsRecycler.postDelayed(new Runnable()
		{
			public void run()
			{
				mLinearLayoutManager.scrollToPositionWithOffset(0, 0);
			}
		}, 2000);

	}

	/**
	 * Holds the single image view of a gallery item.
	 */
	private static class ImageViewHolder extends RecyclerView.ViewHolder
	{
		ImageView image;

		public ImageViewHolder(View itemView)
		{
			super(itemView);
			image = itemView.findViewById(R.id.item_image);
		}
	}

	/**
	 * Gallery strip adapter over the picture list it is given. Its rel, fixed at construction,
	 * selects the URL path for each picture's image.
	 */
	private class ProfileImageGalleryAdapter extends RecyclerView.Adapter<ImageViewHolder>
	{
		List<Picture> pictures;
		int rel;

		public ProfileImageGalleryAdapter(List<Picture> pictures, int rel)
		{
			this.pictures = pictures;
			this.rel = rel;
		}

		@Override
		public int getItemCount()
		{
			return pictures.size();
		}

		@Override
		public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
			return new ImageViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ImageViewHolder holder, final int position)
		{
			Picture picture = pictures.get(position);
			// A picture without an image id, or a profile without a user id, hides its image view
			// instead of loading.
			if (!TextUtils.isEmpty(mProfile.getUserId()) && !TextUtils.isEmpty(picture.getImageId()))
			{
				holder.image.setVisibility(View.VISIBLE);
				GlideApp.with(ProfileActivity.this)
					.asDrawable()
					.error(R.drawable.bg_placeholder_failed)
					.placeholder(com.fentenex.core.R.color.grey3)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.centerCrop()
					.transition(DrawableTransitionOptions.withCrossFade())
					.load(mPreferenceManager.getString("s3_user_url", "") + mProfile.getUserId() + MoovzBaseActivity.getURLRelParam(
						rel) + picture.getImageId() + ".jpg")
					.into(holder.image);
			}
			else
			{
				holder.image.setVisibility(View.GONE);
			}
			holder.image.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent i = new Intent(ProfileActivity.this, PicturesDisplayActivity.class);
					// The album opened is chosen by the current mImageGalleryRel and the rel extra
					// by the selected tab, not by this adapter's own rel; the position passed is
					// the picture's index in the album.
					if (mImageGalleryRel == 1)
					{
						i.putExtra("Album", mProfile.getAlbums().getProfileAlbum());
					}
					else
					{
						i.putExtra("Album", mProfile.getAlbums().getFeedAlbum());
					}
					i.putExtra("Rel", (mPhotosProfile.isSelected() ? "profile-gallery" : "post"));
					i.putExtra("Position", position);
					i.putExtra("UID", mProfile.getUserId());
					ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
					startActivity(i, options.toBundle());

				}
			});
		}

		@Override
		public long getItemId(int position)
		{
			// Item ids simply equal adapter positions.
			return position;
		}
	}

	/**
	 * Holds a story tile's image, recency icon and counter; the counter gets its typeface once
	 * when the holder is created.
	 */
	private class StoryViewHolders extends RecyclerView.ViewHolder
	{
		public ImageView image;
		public ImageView icon;
		public TextView counter;

		public StoryViewHolders(View itemView)
		{
			super(itemView);
			image = itemView.findViewById(R.id.item_story_image);
			icon = itemView.findViewById(R.id.item_story_icon);
			counter = itemView.findViewById(R.id.item_story_counter);
			counter.setTypeface(bold_robo);
		}
	}

	/**
	 * Stories strip adapter that reads mStories directly rather than keeping its own list, so
	 * callers only need notifyDataSetChanged after changing mStories. It also supplies Glide
	 * preload requests for the same URLs it binds.
	 */
	public class StoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider<Story>
	{

		private static final int STORY = 0;
		private static final int SYSTEM_STORY = 1;
		private static final int CREATE_STORY = 2;
		private RequestBuilder<Drawable> requestBuilder;
		private ViewPreloadSizeProvider<FeedItem> preloadSizeProvider;

		public StoriesAdapter(RequestBuilder<Drawable> requestBuilder, ViewPreloadSizeProvider<FeedItem> preloadSizeProvider)
		{
			this.requestBuilder = requestBuilder;
			this.preloadSizeProvider = preloadSizeProvider;
		}

		@Override
		public int getItemCount()
		{
			// Zero until the first Stories event sets mStories.
			return mStories != null && mStories.getStories() != null ? mStories.getStories().size() : 0;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_story_profile, parent, false);
			return new StoryViewHolders(v);
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
		{
			final Story story = mStories.getStories().get(position);

			// A null entry leaves the recycled holder exactly as it was last bound.
			if (story == null) return;
			StoryViewHolders holders = (StoryViewHolders) holder;
			// Holders are recycled, so the image is reset to the primary colour first; a story
			// with no owner and no system flag keeps just that colour.
			holders.image.setImageResource(R.color.light_primary);
			// System stories load from the s3_asset_url stories path and get no icon, counter or
			// click action.
			if (story.isSystem())
			{
				requestBuilder.load(mPreferenceManager.getString("s3_asset_url", "") + "stories/" + story.getMediaId() + ".jpg").into(
					holders.image);
				holders.icon.setVisibility(View.GONE);
				holders.counter.setVisibility(View.GONE);
				holder.itemView.setOnClickListener(null);
			}
			else if (story.getOwner() != null)
			{
				requestBuilder.load(mPreferenceManager.getString("s3_user_url", "") + story.getOwner()
					.getUserId() + "/stories/" + story.getMediaId() + ".jpg").into(holders.image);
				// The icon is shown for stories less than a day old.
				holders.icon.setVisibility(System.currentTimeMillis() - DataManager.FORMATTERX.parseDateTime(story.getTime())
					.getMillis() < DateUtils.DAY_IN_MILLIS ? View.VISIBLE : View.GONE);

				// The counter shows only when it is above 0.
				holders.counter.setVisibility(story.getCounter() > 0 ? View.VISIBLE : View.GONE);
				holders.counter.setText(String.valueOf(story.getCounter()));
				holder.itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						googleAnalyticsSendEvent("StoryConsole", "Click a Story", String.valueOf(position));
						Intent i = new Intent(ProfileActivity.this, StoryViewActivity.class);

						try
						{
							Stories stories = (Stories) mStories.clone();
							stories.addStory(new Story("CREATE_STORY"), false, false);
							i.putExtra("Stories", stories);
							i.putExtra("Position", position);
							i.putExtra("UserId", mProfile.getUserId());
							i.putExtra("isUserStories", true);
							ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v
								.getHeight());
							ActivityCompat.startActivityForResult(ProfileActivity.this, i, 9303, options.toBundle());
						}
						catch (CloneNotSupportedException e)
						{
							e.printStackTrace();
						}

					}
				});
			}
			else
			{
				holders.icon.setVisibility(View.GONE);
				holders.counter.setVisibility(View.GONE);
				holder.itemView.setOnClickListener(null);
			}
			// Records the image view so the size provider knows the target size for preload
			// requests.
			preloadSizeProvider.setView(holders.image);
		}

		@Override
		public List<Story> getPreloadItems(int position)
		{
			// Returns the whole story list whatever the position.
			return mStories.getStories();
		}

		@Override
		public RequestBuilder<?> getPreloadRequestBuilder(Story item)
		{
			// Builds the same URLs as onBindViewHolder on a clone of the shared builder, so the
			// shared builder is not altered; it returns null for a null story or for a non-system
			// story without an owner.
			return item == null ? null : item.isSystem() ? requestBuilder.clone().load(mPreferenceManager.getString("s3_asset_url", "") + "stories/" + item.getMediaId() + ".jpg") : item.getOwner() == null ? null : requestBuilder.clone().load(mPreferenceManager.getString("s3_user_url", "") + item.getOwner().getUserId() + "/stories/" + item.getMediaId() + ".jpg");
		}
	}

}
