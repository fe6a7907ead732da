/*
 * Feeds a RecyclerView with feed posts by mapping each FeedItem's media type to one of many view
 * holder layouts and filling it through a set of build helpers. The posts list is filtered by
 * cleanPosts and may start with a synthetic header entry. addItem, removeItem, the follow handlers
 * and the post menu all change that list in place. onBindViewHolder runs the helpers per type:
 * most posts get buildTop, buildBottom and buildText, then a media helper, then buildHeaderFooter,
 * and shared posts also fill a nested block for the embedded item. Images load through Glide
 * builders supplied by the caller, which this class also serves as a preload model provider, while
 * video holders let a Toro container drive ExoPlayer playback.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.Album;
import com.fentenex.moovz.model.Comment;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.GroupSuggestions;
import com.fentenex.core.model.Picture;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Profiles;
import com.fentenex.moovz.model.RelatedData;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.FlipImageView;
import com.fentenex.moovz.utility.ILinkifyHashListener;
import com.fentenex.moovz.utility.ItemDecorationDivider;
import com.fentenex.moovz.utility.LinkifyHash;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import im.ene.toro.ToroPlayer;
import im.ene.toro.ToroUtil;
import im.ene.toro.exoplayer.ExoPlayerViewHelper;
import im.ene.toro.exoplayer.Playable;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.media.VolumeInfo;
import im.ene.toro.widget.Container;

import it.sephiroth.android.library.widget.HListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The holder type is the plain RecyclerView.ViewHolder, so every bind helper receives a cast
 * holder. Each cast relies on onCreateViewHolder having built the subclass that matches
 * getItemViewType for the same position. Implementing PreloadModelProvider lets a Glide
 * ListPreloader ask this adapter which FeedItems to fetch ahead and which request to use, through
 * getPreloadItems and getPreloadRequestBuilder.
 */
public class PostsGeneralAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider<FeedItem> {

    private static final String TAG = PostsGeneralAdapter.class.getSimpleName();

    /**
     * Character limit at or below which buildText and buildSharedText draw a description at 30sp
     * instead of 17sp, unless the item is a URL post. A 40-character description gets 30sp and a
     * 41-character one gets 17sp.
     */
    public static final int TEXT_SIZE_THRESHOLD = 40;
    /**
     * Largest media type cleanPosts keeps; any item above it is dropped before it can reach the
     * view-type switches. It equals 24, the highest case handled in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int TYPE_MAX_COUNT = 24;
    /**
     * Whether other users' posts show a follow button. The constructor derives it from its type
     * argument and setShowFollow can change it later. It is also passed to the like dialog and
     * picks the analytics label in the group join handlers.
     */
    private boolean showFollow;
    /**
     * Whether the author's distance is shown on posts by other users. Only constructor types 1 and
     * 4 turn it on, and nothing else changes it afterwards.
     */
    private boolean showDistance;
    /**
     * Live list backing the adapter. cleanPosts filters the list it is given in place and returns
     * that same object, so the caller's list and this field are one list. Header insertion,
     * removals and favourite flags made here show up in the caller's list too. It may be null, and
     * then getItemCount reports zero.
     */
    private List<FeedItem> posts;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Data for the suggested-groups row (view type 23); it starts as an empty GroupSuggestions and
     * is replaced by setGroupSuggestions.
     */
    private GroupSuggestions groupSuggestions;
    /**
     * Data for the suggested-profiles row (view type 24). It stays null until
     * setProfileSuggestions is called, and buildSuggestedProfiles hides the list while it is null
     * or empty.
     */
    private Profiles profileSuggestions;
    /**
     * Single adapter slot shared by both suggestion rows. It holds either a
     * GroupSuggestionHorizontalAdapter or a ProfileSuggestionHorizontalAdapter, and each
     * suggestion bind replaces it with a new adapter of its own kind when the slot holds the other
     * kind.
     */
    private BaseAdapter mSuggestionsAdapter;
    /**
     * Caller-supplied header view, set only by addHeaderView when it also inserts the placeholder
     * item and cleared by removeHeaderView. onCreateViewHolder wraps it for view type -1, and
     * updatePosts reinserts the placeholder only while this is non-null.
     */
    private View headerView;
    /**
     * Read once in the constructor from the posts_editable preference, default true, so a later
     * change to that preference is not seen by this adapter. It gates the edit entry in the menu
     * of the user's own posts.
     */
    private boolean editPostEnabled;
    /**
     * Scratch value rather than per-row state: each top, welcome or birthday bind overwrites it
     * with the edited or created timestamp of the item being bound and then reads it straight
     * away.
     */
    private String time;
    /**
     * Glide builder for post media. It loads feed images, video stills, link previews, quiz, group
     * and banner images, and it is cloned for preload requests.
     */
    private RequestBuilder<Drawable> requestImageBuilder;
    /**
     * Glide builder for avatars; only addProfileImage uses it.
     */
    private RequestBuilder<Drawable> requestProfileBuilder;
    /**
     * Receives the image views this adapter fills, so a ListPreloader using it can size preload
     * requests like the images shown on screen.
     */
    private ViewPreloadSizeProvider<FeedItem> preloadSizeProvider;
    /**
     * Read once from the data manager in the constructor. When true, video rows show a PlayerView
     * and register their URI for playback; otherwise they show a still image with an overlay.
     */
    private boolean canPlayVideo;

    /**
     * The type argument sets only showFollow and showDistance. The list passed in is filtered in
     * place and kept rather than copied. MoovzBaseActivity's static preference manager and data
     * manager must already exist, because both are read here.
     */
    public PostsGeneralAdapter(Context context, List<FeedItem> posts, int type,
                               RequestBuilder<Drawable> requestImageBuilder,
                               RequestBuilder<Drawable> requestProfileBuilder,
                               ViewPreloadSizeProvider<FeedItem> preloadSizeProvider) {
        mContext = context;
        // Types 1 to 4 show follow buttons, and types 1 and 4 also show distances. For example
        // type 4 sets both flags, type 2 sets only showFollow, and type 0 or 5 sets neither.
        showFollow = type == 1 || type == 2 || type == 3 || type == 4;
        showDistance = type == 4 || type == 1;
        // The initial pass keeps type -2 items, which become the item_feed_initial row.
        // updatePosts uses the stricter update pass, which drops them.
        this.posts = cleanPosts(posts, false);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Missing preference means posts stay editable.
        editPostEnabled = MoovzBaseActivity.mPreferenceManager.getBoolean("posts_editable", true);
        groupSuggestions = new GroupSuggestions();
        canPlayVideo = MoovzBaseActivity.mDataManager.canPlayVideo();
        this.requestImageBuilder = requestImageBuilder;
        this.requestProfileBuilder = requestProfileBuilder;
        this.preloadSizeProvider = preloadSizeProvider;
    }

    /**
     * Replaces the backing list after filtering it in update mode, which drops every item whose
     * media type is zero or below. That also removes any header placeholder (type -1), so the
     * placeholder has to be reinserted here while a header view is registered.
     */
    public void updatePosts(List<FeedItem> posts) {
        Log.d(TAG, "Called updatePosts");
        this.posts = cleanPosts(posts, true);
        //If there is a header add it to the begin of the list
        if (headerView != null && posts != null && ((posts.size() > 0 && !this.posts.get(0).getId().equals("POST_HEADER")) || posts.size() == 0)) {
            this.posts.add(0, new FeedItem("POST_HEADER", (short) -1));
        }
        // Whole-list refresh, because every position can shift when the list is swapped and a
        // header is put back.
        notifyDataSetChanged();
    }

    /**
     * The position counts any header placeholder, so position 0 goes ahead of the header and 1
     * goes right after it. A position outside 0..size throws IndexOutOfBoundsException from
     * List.add. A null post or a null list is ignored. The item is not passed through cleanPosts.
     */
    public void addItem(FeedItem post, int position) {
        if (post != null && posts != null) {
            posts.add(position, post);
            notifyItemInserted(position);
        }
    }

    /**
     * Looks up the index before removing so notifyItemRemoved gets the position the row had.
     * indexOf relies on FeedItem.equals, and an item that is not found gives -1 and is ignored.
     * The delete menu entry calls this right after sending its server request.
     */
    public void removeItem(FeedItem post) {
        int index = posts.indexOf(post);
        if (index >= 0) {
            posts.remove(post);
            notifyItemRemoved(index);
        }
    }

    /**
     * Whole-list refresh, since follow buttons on every visible row depend on this flag.
     */
    public void setShowFollow(boolean showFollow) {
        this.showFollow = showFollow;
        notifyDataSetChanged();
    }

    /**
     * Does not notify. buildSuggestedGroups keeps and only refreshes a
     * GroupSuggestionHorizontalAdapter that is already in the shared slot, so this object is shown
     * once that method next builds a new group adapter.
     */
    public void setGroupSuggestions(GroupSuggestions groupSuggestions) {
        this.groupSuggestions = groupSuggestions;
    }

    /**
     * Does not notify. buildSuggestedProfiles keeps an existing ProfileSuggestionHorizontalAdapter
     * in the slot, and notifySuggestedChanged refreshes only that adapter.
     */
    public void setProfileSuggestions(Profiles profileSuggestions) {
        this.profileSuggestions = profileSuggestions;
    }

    /**
     * Refreshes the shared suggestions adapter only while it holds profile suggestions. A group
     * adapter in the slot is left alone, and nothing happens before the first suggestion row has
     * been bound.
     */
    public void notifySuggestedChanged() {
        if (mSuggestionsAdapter != null) {
            if (mSuggestionsAdapter instanceof ProfileSuggestionHorizontalAdapter) {
                mSuggestionsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Indexes the backing list directly, so positions include the header placeholder when there is
     * one; an out-of-range position throws.
     */
    public FeedItem getItem(int position) {
        return posts.get(position);
    }

    /**
     * Walks from the end so a removal does not shift the indices still to be visited. Update mode
     * drops every type at or below zero or above 24; the initial mode spares -2. For types [1, -2,
     * 0, 25, -1] the initial pass keeps [1, -2] and the update pass keeps [1]. A null or empty
     * list is returned untouched.
     */
    private List<FeedItem> cleanPosts(List<FeedItem> posts, boolean isUpdate) {
        if (posts != null && posts.size() > 0) {
            for (int i = posts.size() - 1; i >= 0; i--) {
                short type = posts.get(i).getMediaType();
                if (isUpdate) {
                    if (type <= 0 || type > TYPE_MAX_COUNT) { //Post not known or empty client post
                        posts.remove(i);
                    }
                } else {
                    // && binds tighter than ||, so this reads as (type at or below zero and not
                    // -2) or type above 24.
                    if (type <= 0 && type != -2 || type > TYPE_MAX_COUNT) { //Post not known or empty client post
                        posts.remove(i);
                    }
                }
            }
        }
        // Returns the same list object it was given, now filtered.
        return posts;
    }

    /**
     * Adds the placeholder (id POST_HEADER, media type -1) at index 0 only when it is not already
     * there, and stores the view only in that case. A second call while a header exists is
     * therefore ignored, view included. Nothing is notified, so the header row appears with the
     * next change notification. With a null list nothing is stored.
     */
    public void addHeaderView(View headerView) {
        if (posts != null && ((posts.size() > 0 && !posts.get(0).getId().equals("POST_HEADER")) || posts.size() == 0)) {
            posts.add(0, new FeedItem("POST_HEADER", (short) -1));
            this.headerView = headerView;
            // Width matches the parent and height wraps its content, so the header spans the full
            // width of the list.
            headerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Removes index 0 only when it is the placeholder, and clears headerView so updatePosts stops
     * putting it back.
     */
    public void removeHeaderView() {
        if (posts != null && posts.size() > 0 && posts.get(0).getId().equals("POST_HEADER")) {
            posts.remove(0);
            this.headerView = null;
            notifyItemRemoved(0);
        }
    }

    /**
     * Media type doubles as view type, with one split: type 2 with relevance 1 becomes view type
     * 10 and is drawn by ProfileImageFeedViewHolder, while other type 2 items stay 2. A null entry
     * counts as type 1. Examples: media type 2 with relevance 1 gives 10, media type 2 with
     * relevance 3 gives 2, and media type 9 gives 9.
     */
    @Override
    public int getItemViewType(int position) {
        // A null list yields 1 instead of throwing; getItemCount reports zero in that case.
        int mediaType = posts != null && posts.get(position) != null ? posts.get(position).getMediaType() : 1;
        if(mediaType == 2) {
            return posts.get(position).getRelevance() == 1 ? 10 : 2;
        } else {
            return mediaType;
        }
    }

    /**
     * Hands the preloader the live backing list itself, whatever the position.
     */
    @NonNull
    @Override
    public List<FeedItem> getPreloadItems(int position) {
        return posts;
    }

    /**
     * Returns null, which makes the preloader skip the item, when the author id or media name is
     * empty; the image branches of onBindViewHolder apply the same test. Otherwise the URL is
     * built as in buildImage: s3_user_url base, author id, relevance path part, media name and
     * ending. The builder is cloned so the load set here does not change the shared
     * requestImageBuilder.
     */
    @Nullable
    @Override
    public RequestBuilder<?> getPreloadRequestBuilder(@NonNull FeedItem item) {
        return TextUtils.isEmpty(item.getUserId()) || TextUtils.isEmpty(item.getMediaUrl()) ? null : requestImageBuilder.clone().load(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + item.getUserId() + MoovzBaseActivity.getURLRelParam(item.getRelevance()) + item.getMediaUrl() + MoovzBaseActivity.getURLEnding(item, true));
    }

    /**
     * A null list counts as empty.
     */
    @Override
    public int getItemCount() {
        return posts != null && posts.size() > 0 ? posts.size() : 0;
    }

    /**
     * viewType comes from getItemViewType, so it is a media type, -1, -2 or 10. Layouts are
     * inflated with a null parent, so the root layout parameters written in those XML files are
     * not applied. Most post types share item_feed_base, and each holder subclass then inflates
     * its own content block into the base layout's center section.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View s;
        switch (viewType) {
            //Essentials
            case -1:
                //Here we add the header of the recyclerview
                return new HeaderViewHolder(headerView);
            // -2 items survive only the constructor's filtering pass; they get a layout of their
            // own that buildInitial fills with an animation.
            case -2:
                s = mInflater.inflate(R.layout.item_feed_initial, null);
                return new InitialViewHolder(s);
            //General Feeds
            case 1:
                // Plain posts use the base layout with nothing added to its center section.
                s = mInflater.inflate(R.layout.item_feed_base, null);
                return new BaseFeedViewHolder(s);
            case 2:
                s = mInflater.inflate(R.layout.item_feed_base, null);
                // Reached by type 2 items whose relevance is not 1; the others arrive as view type
                // 10.
                return new ImageFeedViewHolder(s);
            // Types 3 and 4 share one holder; buildUrl tells them apart by media type for image
            // height, overlay, icon, host label and tap target.
            case 3:
            case 4:
                s = mInflater.inflate(R.layout.item_feed_base, null);
                return new UrlFeedViewHolder(s);
            case 5:
                s = mInflater.inflate(R.layout.item_feed_base, null);
                // This holder is also a ToroPlayer, so a Toro container can start and stop its
                // video.
                return new VideoFeedViewHolder(s);
            case 6:
            case 7:
            case 16:
                // Banner types use their own layout instead of the base one, so onBindViewHolder
                // returns before the shared title step that needs base sections.
                s = mInflater.inflate(R.layout.item_feed_banner, null);
                return new BannerViewHolder(s);
            case 8:
                s = mInflater.inflate(R.layout.item_feed_base, null);
                return new WelcomeFeedViewHolder(s);
            case 9:
            // View type 10 covers items stored with media type 10 and type 2 items with relevance
            // 1; both use the profile image holder.
            case 10:
                s = mInflater.inflate(R.layout.item_feed_base, null);
                return new ProfileImageFeedViewHolder(s);
            case 11:
                s = mInflater.inflate(R.layout.item_feed_base, null);
                // Shared types add a nested block for the embedded item inside the base center
                // section, then add their own content into that nested block's center.
                return new BaseSharedFeedViewHolder(s);
            case 12:
                s = mInflater.inflate(R.layout.item_feed_base, null);
                return new SharedImageFeedViewHolder(s);
            case 13:
            case 14:
                s = mInflater.inflate(R.layout.item_feed_base, null);
                return new SharedUrlFeedViewHolder(s);
            case 15:
                s = mInflater.inflate(R.layout.item_feed_base, null);
                return new SharedVideoFeedViewHolder(s);
            case 17:
                s = mInflater.inflate(R.layout.item_feed_base, null);
                return new GroupInviteFeedViewHolder(s);
            case 18:
                s = mInflater.inflate(R.layout.item_feed_base, null);
                return new SharedGroupInviteFeedViewHolder(s);
            case 19:
                s = mInflater.inflate(R.layout.item_feed_base, null);
                return new QuizFeedViewHolder(s);
            case 20:
                s = mInflater.inflate(R.layout.item_feed_base, null);
                return new BirthdayFeedViewHolder(s);
            case 21:
                s = mInflater.inflate(R.layout.item_feed_base, null);
                return new SharedBirthdayFeedViewHolder(s);
            case 22:
                s = mInflater.inflate(R.layout.item_feed_base, null);
                return new SharedWelcomeFeedViewHolder(s);
            //Suggestions Feeds
            case 23:
            case 24:
                // Suggestion rows use a separate layout built around a horizontal list.
                s = mInflater.inflate(R.layout.item_feed_suggestions, null);
                return new SuggestionsViewHolder(s);
            // Every value from -2 to 24 except 0 has a case, so this branch gets 0, values above
            // 24 or below -2. cleanPosts removes those, so they arrive only through items that
            // bypass it, as addItem does.
            default:
                Log.e(TAG, "Parsing an unrecognizable post with mediaType = " + viewType);
                s = mInflater.inflate(R.layout.item_feed_base, null);
                return new BaseFeedViewHolder(s);
        }
    }

    /**
     * Binds by view type, mostly with a fixed order of helpers: buildTop, buildBottom, buildText,
     * then the media helper, then buildHeaderFooter. RecyclerView reuses holders only within the
     * same view type, so a setting applied by one case, such as the quiz colors, stays on holders
     * of that type alone. Cases that return early skip the shared title step at the end, which
     * needs a BaseViewHolder.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final FeedItem feedItem = posts.get(position);
        // Ownership compares the author id with the signed-in id stored under uid; with no stored
        // uid the empty default matches only an empty author id. A null author id throws here,
        // before the switch runs.
        boolean isMine = feedItem.getUserId().equals(MoovzBaseActivity.mPreferenceManager.getString("uid", ""));
        boolean isSharedMine;
        int type = getItemViewType(position);
        switch (type) {
            //Essentials
            case -1:
                // The header view is supplied ready-made and needs no binding.
                return;
            case -2:
                // -2 rows only load their animation.
                buildInitial((InitialViewHolder) holder);
                return;
            //General Feeds
            case 1:
                buildTop((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildBottom((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildText((BaseFeedViewHolder) holder, feedItem, isMine, position);
                if(feedItem.getDescription().contains("hdjd")) {
                    Log.d(TAG, "hdjd");
                }
                buildHeaderFooter((BaseFeedViewHolder) holder, feedItem, isMine, position);
                break;
            case 2:
                buildTop((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildBottom((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildText((BaseFeedViewHolder) holder, feedItem, isMine, position);
                // Both the author id and the media name go into the image URL, so the image loads
                // only when both are present. Otherwise the image view keeps whatever an earlier
                // binding left in it.
                if (!TextUtils.isEmpty(feedItem.getUserId()) && !TextUtils.isEmpty(feedItem.getMediaUrl())) {
                    buildImage(((ImageFeedViewHolder) holder).image, feedItem);
                }
                buildHeaderFooter((BaseFeedViewHolder) holder, feedItem, isMine, position);
                break;
            case 3:
            case 4:
                buildTop((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildBottom((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildText((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildUrl((UrlFeedViewHolder) holder, feedItem);
                buildHeaderFooter((BaseFeedViewHolder) holder, feedItem, isMine, position);
                break;
            case 5:
                buildTop((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildBottom((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildText((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildVideo((VideoFeedViewHolder) holder, feedItem);
                buildHeaderFooter((BaseFeedViewHolder) holder, feedItem, isMine, position);
                break;
            case 6:
            case 7:
            case 16:
                // Banners are bound entirely by buildBanner and return here, since their layout
                // has no base sections.
                buildBanner((BannerViewHolder) holder, feedItem, type);
                return;
            // Welcome posts hide the base top and text sections because item_feed_welcome brings
            // its own name, time, follow, chat and menu views, which buildWelcome fills.
            case 8:
                ((BaseFeedViewHolder) holder).topLo.setVisibility(View.GONE);
                ((BaseFeedViewHolder) holder).textLo.setVisibility(View.GONE);
                buildBottom((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildWelcome((WelcomeFeedViewHolder) holder, feedItem, isMine, position);
                buildHeaderFooter((BaseFeedViewHolder) holder, feedItem, isMine, position);
                break;
            case 9:
            case 10:
                buildTop((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildBottom((BaseFeedViewHolder) holder, feedItem, isMine, position);
                ((BaseFeedViewHolder) holder).textLo.setVisibility(View.GONE);
                // Profile-image rows carry no description, so the text section is hidden. Gender
                // defaults to 1 and is read from the gender key of getxData when present, and a
                // value that does not parse as an integer keeps 1. Only 1, 2 and 3 set a caption,
                // so any other number leaves the caption TextView with its earlier text.
                int gender = 1;
                buildImage(((ProfileImageFeedViewHolder) holder).image, feedItem);
                if (feedItem.getxData() != null && feedItem.getxData().containsKey("gender") && feedItem.getxData().get("gender") != null) {
                    try {
                        gender = Integer.parseInt(feedItem.getxData().get("gender"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // View type 9 uses the changed-profile-picture captions and view type 10 the
                // added-new-image captions, each in three gendered forms.
                if (type == 9) { //for profile images
                    switch (gender) {
                        case 1:
                            ((ProfileImageFeedViewHolder) holder).text.setText(mContext.getString(R.string.changed_his_profile_picture));
                            break;
                        case 2:
                            ((ProfileImageFeedViewHolder) holder).text.setText(mContext.getString(R.string.changed_her_profile_picture));
                            break;
                        case 3:
                            ((ProfileImageFeedViewHolder) holder).text.setText(mContext.getString(R.string.changed_their_profile_picture));
                            break;
                    }
                } else if (type == 10) { //for photo album images
                    switch (gender) {
                        case 1:
                            ((ProfileImageFeedViewHolder) holder).text.setText(mContext.getString(R.string.added_new_image_to_his_profile));
                            break;
                        case 2:
                            ((ProfileImageFeedViewHolder) holder).text.setText(mContext.getString(R.string.added_new_image_to_her_profile));
                            break;
                        case 3:
                            ((ProfileImageFeedViewHolder) holder).text.setText(mContext.getString(R.string.added_new_image_to_their_profile));
                            break;
                    }
                }
                buildHeaderFooter((BaseFeedViewHolder) holder, feedItem, isMine, position);
                break;
            case 11:
                buildTop((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildBottom((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildText((BaseFeedViewHolder) holder, feedItem, isMine, position);
                // The embedded item can be null; then only the outer post is bound and the nested
                // block keeps whatever a previous binding put there.
                if (feedItem.getSharedFeedItem() != null) {
                    // isSharedMine decides ownership for the nested block, covering its menu,
                    // translate link, distance and follow button, and is checked against the
                    // embedded item's author rather than the sharer.
                    isSharedMine = feedItem.getSharedFeedItem().getUserId().equals(MoovzBaseActivity.mPreferenceManager.getString("uid", ""));
                    buildSharedTop((BaseSharedFeedViewHolder) holder, feedItem.getSharedFeedItem(), isSharedMine, position);
                    buildSharedText((BaseSharedFeedViewHolder) holder, feedItem.getSharedFeedItem(), isSharedMine, position);
                }
                // The shared holder is still a BaseFeedViewHolder, so the same header and footer
                // code serves plain and shared posts.
                buildHeaderFooter((BaseSharedFeedViewHolder) holder, feedItem, isMine, position);
                break;
            case 12:
                buildTop((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildBottom((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildText((BaseFeedViewHolder) holder, feedItem, isMine, position);
                if (feedItem.getSharedFeedItem() != null) {
                    isSharedMine = feedItem.getSharedFeedItem().getUserId().equals(MoovzBaseActivity.mPreferenceManager.getString("uid", ""));
                    buildSharedTop((BaseSharedFeedViewHolder) holder, feedItem.getSharedFeedItem(), isSharedMine, position);
                    buildSharedText((BaseSharedFeedViewHolder) holder, feedItem.getSharedFeedItem(), isSharedMine, position);
                    if (!TextUtils.isEmpty(feedItem.getSharedFeedItem().getUserId()) && !TextUtils.isEmpty(feedItem.getSharedFeedItem().getMediaUrl())) {
                        buildImage(((SharedImageFeedViewHolder) holder).sharedImage, feedItem.getSharedFeedItem());
                    }
                }
                buildHeaderFooter((BaseSharedFeedViewHolder) holder, feedItem, isMine, position);
                break;
            case 13:
            case 14:
                buildTop((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildBottom((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildText((BaseFeedViewHolder) holder, feedItem, isMine, position);
                if (feedItem.getSharedFeedItem() != null) {
                    isSharedMine = feedItem.getSharedFeedItem().getUserId().equals(MoovzBaseActivity.mPreferenceManager.getString("uid", ""));
                    buildSharedTop((BaseSharedFeedViewHolder) holder, feedItem.getSharedFeedItem(), isSharedMine, position);
                    buildSharedText((BaseSharedFeedViewHolder) holder, feedItem.getSharedFeedItem(), isSharedMine, position);
                    buildSharedUrl((SharedUrlFeedViewHolder) holder, feedItem.getSharedFeedItem());
                }
                buildHeaderFooter((BaseSharedFeedViewHolder) holder, feedItem, isMine, position);
                break;
            case 15:
                buildTop((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildBottom((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildText((BaseFeedViewHolder) holder, feedItem, isMine, position);
                if (feedItem.getSharedFeedItem() != null) {
                    isSharedMine = feedItem.getSharedFeedItem().getUserId().equals(MoovzBaseActivity.mPreferenceManager.getString("uid", ""));
                    buildSharedTop((BaseSharedFeedViewHolder) holder, feedItem.getSharedFeedItem(), isSharedMine, position);
                    buildSharedText((BaseSharedFeedViewHolder) holder, feedItem.getSharedFeedItem(), isSharedMine, position);
                    if (!TextUtils.isEmpty(feedItem.getSharedFeedItem().getUserId()) && !TextUtils.isEmpty(feedItem.getSharedFeedItem().getMediaUrl())) {
                        // The video is bound only when both ids needed for its URL exist.
                        buildSharedVideo((SharedVideoFeedViewHolder) holder, feedItem.getSharedFeedItem());
                    }
                }
                buildHeaderFooter((BaseSharedFeedViewHolder) holder, feedItem, isMine, position);
                break;
            case 17:
                buildTop((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildBottom((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildText((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildGroupInvite((GroupInviteFeedViewHolder) holder, feedItem, isMine, position);
                buildHeaderFooter((BaseFeedViewHolder) holder, feedItem, isMine, position);
                break;
            case 18:
                buildTop((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildBottom((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildText((BaseFeedViewHolder) holder, feedItem, isMine, position);
                if (feedItem.getSharedFeedItem() != null) {
                    isSharedMine = feedItem.getSharedFeedItem().getUserId().equals(MoovzBaseActivity.mPreferenceManager.getString("uid", ""));
                    buildSharedTop((BaseSharedFeedViewHolder) holder, feedItem.getSharedFeedItem(), isSharedMine, position);
                    buildSharedText((BaseSharedFeedViewHolder) holder, feedItem.getSharedFeedItem(), isSharedMine, position);
                    buildSharedGroupInvite((SharedGroupInviteFeedViewHolder) holder, feedItem.getSharedFeedItem(), isMine, position);
                }
                buildHeaderFooter((BaseSharedFeedViewHolder) holder, feedItem, isMine, position);
                break;
            case 19:
                buildTop((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildBottom((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildText((BaseFeedViewHolder) holder, feedItem, isMine, position);
                // buildQuiz reads getQuizXtraData without a null check, so it runs only when that
                // data exists.
                if (feedItem.getQuizXtraData() != null) {
                    buildQuiz((QuizFeedViewHolder) holder, feedItem);
                }
                // After the header and footer are built, quiz rows recolor the header, top, text
                // and center sections dark and their texts white. Holders of view type 19 are
                // reused only for quizzes, so nothing needs to set these colors back.
                buildHeaderFooter((BaseFeedViewHolder) holder, feedItem, isMine, position);
                ((BaseFeedViewHolder) holder).headerLo.setBackgroundColor(ContextCompat.getColor(mContext, com.fentenex.core.R.color.dark));
                ((BaseFeedViewHolder) holder).topLo.setBackgroundColor(ContextCompat.getColor(mContext, com.fentenex.core.R.color.dark));
                ((BaseFeedViewHolder) holder).textLo.setBackgroundColor(ContextCompat.getColor(mContext, com.fentenex.core.R.color.dark));
                ((BaseFeedViewHolder) holder).centerLo.setBackgroundColor(ContextCompat.getColor(mContext, com.fentenex.core.R.color.dark));
                ((BaseFeedViewHolder) holder).userName.setTextColor(ContextCompat.getColor(mContext, com.fentenex.core.R.color.white));
                ((BaseFeedViewHolder) holder).edited.setTextColor(ContextCompat.getColor(mContext, com.fentenex.core.R.color.white));
                ((BaseFeedViewHolder) holder).time.setTextColor(ContextCompat.getColor(mContext, com.fentenex.core.R.color.white));
                ((BaseFeedViewHolder) holder).text.setTextColor(ContextCompat.getColor(mContext, com.fentenex.core.R.color.white));
                break;
            // Birthday rows hide the base top and text sections, as welcome rows do, because the
            // birthday layout has its own avatar, text and date views.
            case 20:
                ((BaseFeedViewHolder) holder).topLo.setVisibility(View.GONE);
                ((BaseFeedViewHolder) holder).textLo.setVisibility(View.GONE);
                buildBottom((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildBirthday((BirthdayFeedViewHolder) holder, feedItem, isMine);
                buildHeaderFooter((BaseFeedViewHolder) holder, feedItem, isMine, position);
                break;
            case 21:
                buildTop((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildBottom((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildText((BaseFeedViewHolder) holder, feedItem, isMine, position);
                // Shared birthday rows show the shared title and hide the nested top and text
                // blocks, so only the embedded birthday card appears inside the share.
                if (feedItem.getSharedFeedItem() != null) {
                    ((BaseFeedViewHolder) holder).sharedTitleText.setVisibility(View.VISIBLE);
                    ((BaseFeedViewHolder) holder).sharedTitleTextDivider.setVisibility(View.VISIBLE);
                    ((BaseSharedFeedViewHolder) holder).sharedTopLo.setVisibility(View.GONE);
                    ((BaseSharedFeedViewHolder) holder).sharedTextLo.setVisibility(View.GONE);
                    // Passes the outer post's isMine, which inside buildSharedBirthday affects
                    // only the distance label.
                    buildSharedBirthday((SharedBirthdayFeedViewHolder) holder, feedItem.getSharedFeedItem(), isMine);
                }
                buildHeaderFooter((BaseSharedFeedViewHolder) holder, feedItem, isMine, position);
                break;
            case 22:
                buildTop((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildBottom((BaseFeedViewHolder) holder, feedItem, isMine, position);
                buildText((BaseFeedViewHolder) holder, feedItem, isMine, position);
                // Shared welcome rows hide the nested top and text blocks because the welcome card
                // has its own name, time and menu.
                if (feedItem.getSharedFeedItem() != null) {
                    isSharedMine = feedItem.getSharedFeedItem().getUserId().equals(MoovzBaseActivity.mPreferenceManager.getString("uid", ""));
                    ((BaseSharedFeedViewHolder) holder).sharedTopLo.setVisibility(View.GONE);
                    ((BaseSharedFeedViewHolder) holder).sharedTextLo.setVisibility(View.GONE);
                    buildSharedWelcome((SharedWelcomeFeedViewHolder) holder, feedItem.getSharedFeedItem(), isSharedMine, position);
                }
                buildHeaderFooter((BaseSharedFeedViewHolder) holder, feedItem, isMine, position);
                break;
            //Suggestions Feeds
            case 23:
                // Suggestion rows read the adapter's suggestion data rather than the FeedItem, and
                // return early because their holder has no base sections.
                buildSuggestedGroups((SuggestionsViewHolder) holder);
                return;
            case 24:
                buildSuggestedProfiles((SuggestionsViewHolder) holder);
                return;
            // View types with no case get no binding but still reach the title step below;
            // onCreateViewHolder's default gives them a BaseFeedViewHolder, which that step needs.
            default:
                break;
        }
        // Types that embed another item show the shared title and its divider. Other types hide
        // the title and make the divider INVISIBLE, which unlike GONE keeps its space in the
        // layout.
        if (type == 11 || type == 12 || type == 15 || type == 14 || type == 13 || type == 18 || type == 21 || type == 22) {
            ((BaseFeedViewHolder) holder).sharedTitleText.setVisibility(View.VISIBLE);
            ((BaseFeedViewHolder) holder).sharedTitleTextDivider.setVisibility(View.VISIBLE);
        } else {
            ((BaseFeedViewHolder) holder).sharedTitleText.setVisibility(View.GONE);
            ((BaseFeedViewHolder) holder).sharedTitleTextDivider.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the optional header and footer sections from getRelatedData. Related shares set the
     * header title and list; related comments show the footer list and set the title only when
     * there were no shares; tagged profiles set a mention title only when neither applied. A
     * pinned item then overrides the title, and if nothing made a section visible both are hidden.
     * Branches that hide a list because its data is absent also clear its adapter, since holders
     * are recycled.
     */
    private void buildHeaderFooter(final BaseFeedViewHolder holder, final FeedItem feedItem, boolean isMine, int position) {
        boolean visible = false;
        if (feedItem.getRelatedData() != null) {
            RelatedData relatedData = feedItem.getRelatedData();
            if (relatedData.getRelatedShares() != null && relatedData.getRelatedShares().size() > 0) {
                visible = true;
                holder.headerLo.setVisibility(View.VISIBLE);
                holder.headerRecycler.setVisibility(View.VISIBLE);
                // The title counts distinct users: a user with several shares is named once,
                // keeping that user's first share. Shares by users A, A and B give the two-name
                // string. Three or more distinct users give the first name and sharesNumber minus
                // one, so five shares in total read as the first name and 4.
                List<FeedItem> shares = new ArrayList<>();
                List<String> sharesUserId = new ArrayList<>();
                for (FeedItem share : relatedData.getRelatedShares()) {
                    if (!sharesUserId.contains(share.getUserId())) { //only one entry per user
                        sharesUserId.add(share.getUserId());
                        shares.add(share);
                    }
                }
                if (shares.size() == 1) {
                    holder.headerTitle.setText(Html.fromHtml(String.format(mContext.getString(R.string.user_shared_your_post), boldName(shares.get(0).getUserName()))));
                } else if (shares.size() == 2) {
                    holder.headerTitle.setText(Html.fromHtml(String.format(mContext.getString(R.string.user_and_user_shared_your_post), boldName(shares.get(0).getUserName()), boldName(shares.get(1).getUserName()))));
                } else {
                    holder.headerTitle.setText(Html.fromHtml(String.format(mContext.getString(R.string.user_and_x_shared_your_post), boldName(shares.get(0).getUserName()), feedItem.getSharesNumber() - 1)));
                }
                // The layout manager and adapter are replaced on every bind. The shares adapter
                // gets the full related list with duplicates, while only the title is
                // deduplicated.
                holder.headerRecycler.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
                holder.headerRecycler.setHasFixedSize(true);
                // Holders are recycled, so the divider decoration is added only the first time;
                // without the check each bind would stack another divider.
                if (holder.headerRecycler.getItemDecorationCount() == 0) {
                    holder.headerRecycler.addItemDecoration(new ItemDecorationDivider(mContext, LinearLayoutManager.VERTICAL, 4));
                }
                holder.headerRecycler.setAdapter(new PostsShareAdapter(mContext, feedItem, relatedData.getRelatedShares()));

            } else {
                holder.headerRecycler.setAdapter(null);
                holder.headerRecycler.setVisibility(View.GONE);
            }
            if (relatedData.getRelatedComments() != null && relatedData.getRelatedComments().size() > 0) {
                visible = true;
                holder.headerLo.setVisibility(View.VISIBLE);
                holder.footerLo.setVisibility(View.VISIBLE);
                holder.footerRecycler.setVisibility(View.VISIBLE);

                if (relatedData.getRelatedShares() == null || relatedData.getRelatedShares().size() == 0) { //set title if no shares
                    // Comments are deduplicated by user id in the same way as shares. Three or
                    // more users give the first name and commentNumber minus one, for example the
                    // first name and 6 for seven comments. isMine picks between the _on_post and
                    // _on_this strings.
                    List<Comment> comments = new ArrayList<>();
                    List<String> commentsUserId = new ArrayList<>();
                    for (Comment comment : relatedData.getRelatedComments()) {
                        if (!commentsUserId.contains(comment.getUserId())) { //only one entry per user
                            commentsUserId.add(comment.getUserId());
                            comments.add(comment);
                        }
                    }
                    if (comments.size() == 1) {
                        holder.headerTitle.setText(Html.fromHtml(String.format(mContext.getString(isMine ? R.string.user_commented_on_post : R.string.user_commented_on_this), boldName(comments.get(0).getUserName()))));
                    } else if (comments.size() == 2) {
                        holder.headerTitle.setText(Html.fromHtml(String.format(mContext.getString(isMine ? R.string.user_and_user_commented_on_post : R.string.user_and_user_commented_on_this), boldName(comments.get(0).getUserName()), boldName(comments.get(1).getUserName()))));
                    } else {
                        holder.headerTitle.setText(Html.fromHtml(String.format(mContext.getString(isMine ? R.string.user_and_x_commented_on_post : R.string.user_and_x_commented_on_this), boldName(comments.get(0).getUserName()), feedItem.getCommentNumber() - 1)));
                    }
                }

                holder.footerRecycler.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
                holder.footerRecycler.setHasFixedSize(true);
                holder.footerRecycler.setAdapter(new PostsCommentAdapter(mContext, feedItem, relatedData.getRelatedComments()));
                // Only the author gets the show-all and comment links in the footer. Show-all
                // appears when the post has more comments than were sent as related, for example 7
                // comments with 3 related, and opens the extended view in mode 1 without waiting
                // for a result. The comment link opens mode 2 for a result.
                if (isMine) {
                    holder.footerEdit.setVisibility(View.VISIBLE);
                    holder.footerMore.setVisibility(feedItem.getCommentNumber() > relatedData.getRelatedComments().size() ? View.VISIBLE : View.GONE);
                    holder.footerMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            StartExtendedFeed(view, feedItem, 1, false);
                        }
                    });
                    holder.footerEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            StartExtendedFeed(view, feedItem, 2, true);
                        }
                    });
                } else {
                    holder.footerMore.setVisibility(View.GONE);
                    holder.footerEdit.setVisibility(View.GONE);
                }
            } else {
                // No related comments: drop the footer adapter so a recycled holder does not keep
                // another post's comments.
                holder.footerRecycler.setAdapter(null);
                holder.footerLo.setVisibility(View.GONE);
            }
            // Mentions are used only when no share or comment section was shown. A tag for the
            // signed-in user sets the me flag, and other tagged profiles count only when
            // isTopFollowing is true. With the flag set, the you-were-mentioned title wins;
            // otherwise one, two or more counted profiles choose the title, so four profiles give
            // the first nickname and 3.
            if (!visible && feedItem.getTaggedProfiles() != null && feedItem.getTaggedProfiles().size() > 0) {
                List<ProfileItem> profiles = new ArrayList<>();
                boolean me = false;
                String uid = MoovzBaseActivity.mPreferenceManager.getString("uid", "");
                for (ProfileItem profile : feedItem.getTaggedProfiles()) {
                    if (uid.equals(profile.getUserId())) {
                        me = true;
                    } else if (profile.isTopFollowing()) {
                        profiles.add(profile);
                    }
                }
                if (me || profiles.size() > 0) {
                    visible = true;
                    holder.headerLo.setVisibility(View.VISIBLE);
                    if (me) {
                        holder.headerTitle.setText(mContext.getString(R.string.you_were_mentioned_on_this));
                    } else if (profiles.size() == 1) {
                        holder.headerTitle.setText(me ? String.format(mContext.getString(R.string.you_and_user_were_mentioned_on_this), profiles.get(0).getNickname()) : Html.fromHtml(String.format(mContext.getString(R.string.user_was_mentioned_on_this), boldName(profiles.get(0).getNickname()))));
                    } else if (profiles.size() == 2) {
                        holder.headerTitle.setText(me ? String.format(mContext.getString(R.string.you_and_x_were_mentioned_on_this), profiles.size()) : Html.fromHtml(String.format(mContext.getString(R.string.user_and_user_were_mentioned_on_this), boldName(profiles.get(0).getNickname()), boldName(profiles.get(1).getNickname()))));
                    } else if (profiles.size() > 2) {
                        holder.headerTitle.setText(me ? String.format(mContext.getString(R.string.you_and_x_were_mentioned_on_this), profiles.size()) : Html.fromHtml(String.format(mContext.getString(R.string.user_and_x_were_mentioned_on_this), boldName(profiles.get(0).getNickname()), profiles.size() - 1)));
                    }
                }
            }
        }
        // Pinned items always show the header with the trending title, replacing any title set
        // above but keeping share or comment lists already bound. With no related data the lists
        // are cleared here, since the related-data branch that would clear them did not run.
        if (feedItem.isPinned()) {
            visible = true;
            holder.headerLo.setVisibility(View.VISIBLE);
            holder.headerTitle.setText(mContext.getString(R.string.trending));
            if (feedItem.getRelatedData() == null) {
                holder.headerRecycler.setAdapter(null);
                holder.headerRecycler.setVisibility(View.GONE);
                holder.footerRecycler.setAdapter(null);
                holder.footerLo.setVisibility(View.GONE);
            }
        }
        // Nothing needed either section, so both are hidden; their adapters are left as they are.
        if (!visible) {
            holder.headerLo.setVisibility(View.GONE);
            holder.footerLo.setVisibility(View.GONE);
        }
    }

    /**
     * Escapes the name before wrapping it in bold tags, so characters such as < or & in a user
     * name show as text instead of being read as markup by Html.fromHtml. String.valueOf turns a
     * null name into the text null. Example: A&B becomes <b>A&amp;B</b>.
     */
    private static String boldName(String name) {
        return "<b>" + TextUtils.htmlEncode(String.valueOf(name)) + "</b>";
    }

    /**
     * Fills a post's author header: name, relative time, distance, edited mark, verified or
     * influencer icon or badges, follow button, avatar and menu. Each of these visibilities is set
     * on every call because the holder may still carry another post's state.
     */
    private void buildTop(final BaseFeedViewHolder holder, final FeedItem feedItem, final boolean isMine, final int position) {
        holder.topLo.setVisibility(View.VISIBLE);
        holder.userName.setText(feedItem.getUserName());
        // Edited posts show the edit time and others the creation time.
        time = feedItem.isEdited() ? feedItem.getTimeEdited() : feedItem.getTimeCreated();
        if (!TextUtils.isEmpty(time)) {
            // The stored string is parsed as a local date-time and turned into a Date. The default
            // zone's offset at that instant is added before both the one-minute test and the
            // relative-time text. With a +2 hour offset a parsed 10:00 counts as 12:00, so at
            // 12:00:30 the gap is 30,000 ms, not over 60,000, and the now string is shown. An
            // empty timestamp leaves the earlier text.
            long millis = DataManager.FORMATTERX.parseLocalDateTime(time).toDate().getTime();
            long date = System.currentTimeMillis();
            long offset = (long) TimeZone.getDefault().getOffset(millis);
            if (date - (millis + offset) > DateUtils.MINUTE_IN_MILLIS) {
                holder.time.setText(DateUtils.getRelativeTimeSpanString(millis + TimeZone.getDefault().getOffset(millis)));
            } else {
                holder.time.setText(mContext.getString(R.string.now));
            }
        }
        // Distance shows only when this feed enables it, the post belongs to someone else and a
        // distance string exists.
        if (showDistance && !isMine && !TextUtils.isEmpty(feedItem.getDistance())) {
            holder.distance.setVisibility(View.VISIBLE);
            holder.distance.setText(feedItem.getDistance());
        } else {
            holder.distance.setVisibility(View.GONE);
        }
        // The edited mark follows the same flag that chose the timestamp above.
        holder.edited.setVisibility(feedItem.isEdited() ? View.VISIBLE : View.GONE);

        // Badges are hidden first and shown only for authors with neither the verified nor the
        // influencer icon. Only the first four badges have image slots, so with six badges the
        // fifth and sixth are skipped by the switch. Each badge value becomes a drawable through
        // getFeedBadgeRes on the hosting activity.
        holder.badgeLO.setVisibility(View.GONE);
        if (feedItem.isVerified()) {
            holder.userNameIcon.setImageResource(R.drawable.icon_verified);
        } else if (feedItem.isInfluencer()) {
            holder.userNameIcon.setImageResource(R.drawable.icon_influencer);
        } else {
            holder.userNameIcon.setImageDrawable(null);
            if (feedItem.getBadges() != null && feedItem.getBadges().length > 0) {
                holder.badgeLO.setVisibility(View.VISIBLE);
                holder.badge1.setVisibility(View.GONE);
                holder.badge2.setVisibility(View.GONE);
                holder.badge3.setVisibility(View.GONE);
                holder.badge4.setVisibility(View.GONE);
                for (int i = 0; i < feedItem.getBadges().length; i++) {
                    switch (i) {
                        case 0:
                            holder.badge1.setVisibility(View.VISIBLE);
                            holder.badge1.setImageResource(((MoovzBaseActivity) mContext).getFeedBadgeRes(feedItem.getBadges()[i]));
                            break;
                        case 1:
                            holder.badge2.setVisibility(View.VISIBLE);
                            holder.badge2.setImageResource(((MoovzBaseActivity) mContext).getFeedBadgeRes(feedItem.getBadges()[i]));
                            break;
                        case 2:
                            holder.badge3.setVisibility(View.VISIBLE);
                            holder.badge3.setImageResource(((MoovzBaseActivity) mContext).getFeedBadgeRes(feedItem.getBadges()[i]));
                            break;
                        case 3:
                            holder.badge4.setVisibility(View.VISIBLE);
                            holder.badge4.setImageResource(((MoovzBaseActivity) mContext).getFeedBadgeRes(feedItem.getBadges()[i]));
                            break;
                    }
                }
                holder.badgeLO.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "Badges", null);
                        Intent intent = new Intent(mContext, BadgeActivity.class);
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        ActivityCompat.startActivity(((Activity) mContext), intent, options.toBundle());
                    }
                });
            }
        }
        // The icon's click listener is set for every post, but it opens a dialog only for verified
        // or influencer authors; for other authors a tap sends only the analytics event.
        holder.userNameIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "verified", null);
                if (feedItem.isVerified()) {
                    ((MoovzBaseActivity) mContext).showGeneralDialog(mContext.getString(R.string.verified_account_for_well_known), mContext.getString(R.string.authentic_accounts), "OK", null, null, null, false);
                } else if (feedItem.isInfluencer()) {
                    ((MoovzBaseActivity) mContext).showGeneralDialog(mContext.getString(R.string.verified_account_for_influencers), mContext.getString(R.string.authentic_accounts), "OK", null, null, null, false);
                }
            }
        });
        // Follow is offered on others' posts when the feed shows follow buttons or the post is
        // pinned, and is disabled once the author is a favourite. A click marks every loaded post
        // by that author as favourite, sends the follow request, and refreshes the whole list so
        // each of those rows redraws disabled. The label is read back from isEnabled, so enabled
        // shows follow and disabled shows following.
        if (!isMine && (showFollow || feedItem.isPinned())) {
            holder.follow.setVisibility(View.VISIBLE);
            holder.follow.setEnabled(!feedItem.isFavorite());
            holder.follow.setText(mContext.getString(holder.follow.isEnabled() ? R.string.follow : R.string.following_lowercase));
            holder.follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "Follow", "post");
                    feedItem.setFavorite(true);
                    for (FeedItem item : posts) {
                        if (item.getUserId().equals(feedItem.getUserId())) {
                            item.setFavorite(true);
                        }
                    }
                    holder.follow.setEnabled(!feedItem.isFavorite());
                    holder.follow.setText(mContext.getString(holder.follow.isEnabled() ? R.string.follow : R.string.following_lowercase));
                    MoovzBaseActivity.mDataManager.requestProfileFollow(feedItem.getUserId(), 0, feedItem.getClassification());
                    MoovzBaseActivity.mDataManager.playSound(5, 1);
                    notifyDataSetChanged();
                    Toast.makeText(mContext, mContext.getString(R.string.started_following), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // The listener is cleared so a recycled holder does not keep a previous post's follow
            // action.
            holder.follow.setVisibility(View.GONE);
            holder.follow.setOnClickListener(null);
        }
        // The name forwards taps to the avatar, whose listener addProfileImage sets below, so both
        // open the same profile.
        holder.userName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.userImage.performClick();
            }
        });
        // The _r80.png suffix is appended to the picture id to form the avatar URL.
        addProfileImage(holder.userImage, holder.userImageFlag, feedItem, "_r80.png");
        addMenu(holder.menu, feedItem, isMine, position);
    }

    /**
     * Same steps as buildTop, applied to the embedded item's nested top block; isMine here means
     * the signed-in user wrote the embedded item. The follow click also sends a second analytics
     * event, and its favourite loop matches the embedded item's author, so outer posts by that
     * author are marked too.
     */
    private void buildSharedTop(final BaseSharedFeedViewHolder holder, final FeedItem feedItem, final boolean isMine, final int position) {
        holder.sharedTopLo.setVisibility(View.VISIBLE);
        holder.sharedUserName.setText(feedItem.getUserName());

        // Also overwrites the shared time field that buildTop just set for the outer post.
        time = feedItem.isEdited() ? feedItem.getTimeEdited() : feedItem.getTimeCreated();
        if (!TextUtils.isEmpty(time)) {
            long millis = DataManager.FORMATTERX.parseLocalDateTime(time).toDate().getTime();
            long date = System.currentTimeMillis();
            long offset = (long) TimeZone.getDefault().getOffset(millis);
            if (date - (millis + offset) > DateUtils.MINUTE_IN_MILLIS) {
                holder.sharedTime.setText(DateUtils.getRelativeTimeSpanString(millis + TimeZone.getDefault().getOffset(millis)));
            } else {
                holder.sharedTime.setText(mContext.getString(R.string.now));
            }
        }
        if (showDistance && !isMine && !TextUtils.isEmpty(feedItem.getDistance())) {
            holder.sharedDistance.setVisibility(View.VISIBLE);
            holder.sharedDistance.setText(feedItem.getDistance());
        } else {
            holder.sharedDistance.setVisibility(View.GONE);
        }
        holder.sharedEdited.setVisibility(feedItem.isEdited() ? View.VISIBLE : View.GONE);

        holder.sharedBadgeLO.setVisibility(View.GONE);
        if (feedItem.isVerified()) {
            holder.sharedUserNameIcon.setImageResource(R.drawable.icon_verified);
        } else if (feedItem.isInfluencer()) {
            holder.sharedUserNameIcon.setImageResource(R.drawable.icon_influencer);
        } else {
            holder.sharedUserNameIcon.setImageDrawable(null);
            if (feedItem.getBadges() != null && feedItem.getBadges().length > 0) {
                holder.sharedBadgeLO.setVisibility(View.VISIBLE);
                holder.sharedBadge1.setVisibility(View.GONE);
                holder.sharedBadge2.setVisibility(View.GONE);
                holder.sharedBadge3.setVisibility(View.GONE);
                holder.sharedBadge4.setVisibility(View.GONE);
                for (int i = 0; i < feedItem.getBadges().length; i++) {
                    switch (i) {
                        case 0:
                            holder.sharedBadge1.setVisibility(View.VISIBLE);
                            holder.sharedBadge1.setImageResource(((MoovzBaseActivity) mContext).getFeedBadgeRes(feedItem.getBadges()[i]));
                            break;
                        case 1:
                            holder.sharedBadge2.setVisibility(View.VISIBLE);
                            holder.sharedBadge2.setImageResource(((MoovzBaseActivity) mContext).getFeedBadgeRes(feedItem.getBadges()[i]));
                            break;
                        case 2:
                            holder.sharedBadge3.setVisibility(View.VISIBLE);
                            holder.sharedBadge3.setImageResource(((MoovzBaseActivity) mContext).getFeedBadgeRes(feedItem.getBadges()[i]));
                            break;
                        case 3:
                            holder.sharedBadge4.setVisibility(View.VISIBLE);
                            holder.sharedBadge4.setImageResource(((MoovzBaseActivity) mContext).getFeedBadgeRes(feedItem.getBadges()[i]));
                            break;
                    }
                }
                holder.sharedBadgeLO.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "Badges", null);
                        Intent intent = new Intent(mContext, BadgeActivity.class);
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        ActivityCompat.startActivity(((Activity) mContext), intent, options.toBundle());
                    }
                });
            }
        }
        holder.sharedUserNameIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "verified", null);
                if (feedItem.isVerified()) {
                    ((MoovzBaseActivity) mContext).showGeneralDialog(mContext.getString(R.string.verified_account_for_well_known), mContext.getString(R.string.authentic_accounts), "OK", null, null, null, false);
                } else if (feedItem.isInfluencer()) {
                    ((MoovzBaseActivity) mContext).showGeneralDialog(mContext.getString(R.string.verified_account_for_influencers), mContext.getString(R.string.authentic_accounts), "OK", null, null, null, false);
                }
            }
        });
        if (!isMine && (showFollow || feedItem.isPinned())) {
            holder.sharedFollow.setVisibility(View.VISIBLE);
            holder.sharedFollow.setEnabled(!feedItem.isFavorite());
            holder.sharedFollow.setText(mContext.getString(holder.sharedFollow.isEnabled() ? R.string.follow : R.string.following_lowercase));
            holder.sharedFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "Follow", "post");
                    MoovzBaseActivity.mDataManager.facebookAnalyticsSendEvent("Follow-Feed");
                    feedItem.setFavorite(true);
                    for (FeedItem item : posts) {
                        if (item.getUserId().equals(feedItem.getUserId())) {
                            item.setFavorite(true);
                        }
                    }
                    holder.sharedFollow.setEnabled(!feedItem.isFavorite());
                    holder.sharedFollow.setText(mContext.getString(holder.sharedFollow.isEnabled() ? R.string.follow : R.string.following_lowercase));
                    MoovzBaseActivity.mDataManager.requestProfileFollow(feedItem.getUserId(), 0, feedItem.getClassification());
                    MoovzBaseActivity.mDataManager.playSound(5, 1);
                    notifyDataSetChanged();
                    Toast.makeText(mContext, mContext.getString(R.string.started_following), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            holder.sharedFollow.setVisibility(View.GONE);
            holder.sharedFollow.setOnClickListener(null);
        }
        holder.sharedUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.sharedUserImage.performClick();
            }
        });
        addProfileImage(holder.sharedUserImage, holder.sharedUserImageFlag, feedItem, "_r80.png");
        addMenu(holder.sharedMenu, feedItem, isMine, position);
    }

    /**
     * Fills the counters and the like, comment and share actions. Zero counts become INVISIBLE
     * rather than GONE, so the action row keeps its spacing. The user's own posts get a disabled
     * like icon with no listener.
     */
    private void buildBottom(BaseFeedViewHolder holder, final FeedItem feedItem, boolean isMine, final int position) {
        //set numbers
        if (feedItem.getLicksNumber() > 0) {
            holder.likeNum.setText(String.valueOf(feedItem.getLicksNumber()));
            holder.likeNum.setVisibility(View.VISIBLE);
        } else {
            holder.likeNum.setVisibility(View.INVISIBLE);
        }
        if (feedItem.getCommentNumber() > 0) {
            holder.commentNum.setText(String.valueOf(feedItem.getCommentNumber()));
            holder.commentNum.setVisibility(View.VISIBLE);
        } else {
            holder.commentNum.setVisibility(View.INVISIBLE);
        }
        if (feedItem.getSharesNumber() > 0) {
            holder.shareNum.setText(String.valueOf(feedItem.getSharesNumber()));
            holder.shareNum.setVisibility(View.VISIBLE);
        } else {
            holder.shareNum.setVisibility(View.INVISIBLE);
        }

        //set buttons status
        if (isMine) {
            //Disable like button
            holder.like.setEnabled(false);
            holder.like.setClickable(false);
            holder.like.setAnimated(false);
            holder.like.setOnFlipListener(null);
            holder.like.setImageResource(R.drawable.ic_post_like_disable);
        } else {
            // Posts the user already liked show the pressed icon and accept no further likes from
            // this row.
            if (feedItem.isLicked()) {
                holder.like.setImageResource(R.drawable.ic_post_like_pressed);
                holder.like.setEnabled(false);
                holder.like.setClickable(false);
                holder.like.setAnimated(false);
                holder.like.setOnFlipListener(null);
            } else {
                holder.like.setImageResource(R.drawable.ic_post_like);
                holder.like.setEnabled(true);
                holder.like.setClickable(true);
                holder.like.setAnimated(true);
                // The flip listener acts once: onFlipStart checks the liked flag, then drops the
                // listener and clickability so another flip does nothing. The count and flag
                // change locally before the server request is sent, and one second later the row
                // is rebound at the position captured when it was bound. A post with 4 likes
                // therefore shows 5 without waiting for the server.
                holder.like.setOnFlipListener(new FlipImageView.OnFlipListener() {
                    @Override
                    public void onFlipStart(FlipImageView v) {
                        if (!feedItem.isLicked()) {
                            holder.like.setClickable(false);
                            holder.like.setOnFlipListener(null);
                            feedItem.setLicksNumber(feedItem.getLicksNumber() + 1);
                            feedItem.setLiked(true);
                            //Google Analytics
                            ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "LikeBtn", "post");
                            MoovzBaseActivity.mDataManager.facebookAnalyticsSendEvent("like");
                            //Server
                            MoovzBaseActivity.mDataManager.requestLike(feedItem);
                            MoovzBaseActivity.mDataManager.playSound(6, 1);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    notifyItemChanged(position);
                                }
                            }, 1000);
                        }
                    }

                    @Override
                    public void onFlipEnd(FlipImageView v) {
                        // When the flip ends the pressed icon is set directly, ahead of the
                        // delayed rebind.
                        holder.like.setDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_post_like_pressed));
                    }

                    @Override
                    public void onClick(FlipImageView v) {
                    }
                });
            }
        }

        //Sharing is disabled for ads and other non-user post types
        holder.share.setEnabled(!(feedItem.getMediaType() != 1
                && feedItem.getMediaType() != 11
                && feedItem.getMediaType() != 15
                && feedItem.getMediaType() != 5
                && feedItem.getMediaType() != 3
                && feedItem.getMediaType() != 13
                && feedItem.getMediaType() != 12
                && (feedItem.getMediaType() != 2 || feedItem.getRelevance() == 1)
                && feedItem.getMediaType() != 4
                && feedItem.getMediaType() != 14
                && feedItem.getMediaType() != 17
                && feedItem.getMediaType() != 18
                && feedItem.getMediaType() != 8
                && feedItem.getMediaType() != 22
                && feedItem.getMediaType() != 20
                && feedItem.getMediaType() != 21));
        // The expression above negates a chain of not-equal tests, so sharing is enabled exactly
        // for media types 1, 3, 4, 5, 8, 11 to 15, 17, 18, 20, 21 and 22, and for type 2 with
        // relevance other than 1. Type 2 with relevance 1 and types 9, 10 and 19 are disabled. A
        // disabled share hides its whole layout, not only the icon.
        holder.shareLo.setVisibility(holder.share.isEnabled() ? View.VISIBLE : View.GONE);

        // Tapping the like count opens the likers dialog only when there is at least one like.
        holder.likeNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (feedItem.getLicksNumber() > 0) {
                    ((MoovzBaseActivity) mContext).showLickDialog(feedItem, showFollow, true);
                    ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "LikePopup", null);
                }
            }
        });
        // The comment count opens the extended view in mode 1 and the comment icon opens it in
        // mode 2, both for a result through StartExtendedFeed.
        holder.commentNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartExtendedFeed(view, feedItem, 1, true);
                ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "ExtendedPost", "CommentPopup");
                MoovzBaseActivity.mDataManager.facebookAnalyticsSendEvent("comment");
            }
        });
        holder.comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartExtendedFeed(view, feedItem, 2, true);
                ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "Comment", null);
                MoovzBaseActivity.mDataManager.facebookAnalyticsSendEvent("comment");
            }
        });
        // Sharing a share passes the embedded item, so the new share points at that item rather
        // than at the outer share.
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (feedItem.getSharedFeedItem() != null) {
                    StartSharePostActivity(view, feedItem.getSharedFeedItem(), false);
                } else {
                    StartSharePostActivity(view, feedItem, false);
                }
                ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "Share", null);
                MoovzBaseActivity.mDataManager.facebookAnalyticsSendEvent("share");
            }
        });
        // Tapping the share count opens the repost dialog for the outer item.
        holder.shareNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MoovzBaseActivity) mContext).showRepostDialog(feedItem);
                ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "SharePopup", null);
            }
        });
    }

    /**
     * Shows the description, or its translation when the item is flagged translated, and wires
     * translation, mentions, web links, hashtags and copy on long press. An empty description
     * hides the section and returns before any listener is set.
     */
    private void buildText(final BaseFeedViewHolder holder, final FeedItem feedItem, final boolean isMine, final int position) {
        if (TextUtils.isEmpty(feedItem.getDescription())) {
            holder.textLo.setVisibility(View.GONE);
            return;
        } else {
            holder.textLo.setVisibility(View.VISIBLE);
        }
        //text
        holder.text.setText(feedItem.isTranslated() ? feedItem.getTranslatedDescription() : feedItem.getDescription());
        // Translated text uses the primary color, quiz posts (type 19) white, and everything else
        // dark.
        holder.text.setTextColor(ContextCompat.getColor(mContext, feedItem.isTranslated() ? R.color.primary : feedItem.getMediaType() == 19 ? com.fentenex.core.R.color.white : com.fentenex.core.R.color.dark));
        // The 30sp or 17sp choice uses the length of the untranslated description even while a
        // translation is shown.
        holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, (feedItem.getDescription().length() <= TEXT_SIZE_THRESHOLD && !feedItem.isUrlTypePost()) ? 30 : 17);
        // The translate link is hidden on the user's own posts.
        holder.translate.setVisibility((isMine || TextUtils.isEmpty(feedItem.getDescription())) ? View.GONE : View.VISIBLE);
        holder.translate.setText(mContext.getString(feedItem.isTranslated() ? R.string.see_original : R.string.see_translation));
        holder.translate.setTextColor(ContextCompat.getColor(mContext, feedItem.isTranslated() ? R.color.primary : com.fentenex.core.R.color.grey5));
        // The link moves between three states. A translation on screen is switched off and the row
        // rebound. With no stored translation, a request is sent with the text and item id and
        // nothing changes locally. A stored but hidden translation is switched on and the row
        // rebound.
        holder.translate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "Translate", "post");
                if (TextUtils.isEmpty(feedItem.getDescription())) {
                    //Nothing to translate
                    return;
                }
                if (feedItem.isTranslated()) {
                    feedItem.setTranslated(false);
                    notifyItemChanged(position);
                } else if (TextUtils.isEmpty(feedItem.getTranslatedDescription())) {
                    MoovzBaseActivity.mDataManager.requestFeedTranslation(feedItem.getDescription(), feedItem.getId());
                } else {
                    feedItem.setTranslated(true);
                    notifyItemChanged(position);
                }
            }
        });
        //add user links
        if (feedItem.getUserLinks() != null && feedItem.getUserLinks().size() > 0) {
            // Each user link becomes a clickable span over its nickname, searched from the end of
            // the previous match. In hi bob and amy, bob is found at 3 and ends at 6, then amy is
            // searched from 6 and spans 11 to 14. A nickname that is not found gets start 0 and an
            // end clamped to the text length, so links listed out of text order land at the start
            // of the text.
            String text = holder.text.getText().toString();
            SpannableString spannableString = new SpannableString(text);
            ClickableSpan clickableSpan;

            int start = 0;
            int end = 0;
            for (final UserLink link : feedItem.getUserLinks()) {
                String nickname = link.getNickname();
                start = text.indexOf(nickname, end) >= 0 ? text.indexOf(nickname, end) : 0;
                end = nickname.length() + start <= text.length() ? nickname.length() + start : text.length();
                clickableSpan = new ClickableSpan() {
                    public void onClick(@NonNull View view) {
                        ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "mention", null);
                        // A mention of the signed-in user opens the own-profile screen. Others
                        // open the profile screen with a ProfileItem built only from the link's
                        // id, nickname, picture id and country code, with every other field zero,
                        // false or null.
                        Intent intent = new Intent(mContext, MoovzBaseActivity.mPreferenceManager.getString("uid", "").equals(link.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class);
                        intent.putExtra("Profile", new ProfileItem(link.getUserId(), link.getNickname(), link.getPictureId(), (short) 0, (short) 0, (short) 0, 0, null, link.getCountryCode(), false, false, false, false, false, null, 0, 0, null, 0, 0, 0, new int[0]));
                        mContext.startActivity(intent);
                    }
                };
                spannableString.setSpan(clickableSpan, start, end, 0);
            }
            holder.text.setText(spannableString);
            // A ClickableSpan receives taps only when the TextView has a movement method such as
            // LinkMovementMethod.
            holder.text.setMovementMethod(new LinkMovementMethod());
        }
        // add links
        LinkifyHash.addLinks(holder.text, Linkify.WEB_URLS);
        // Web URLs were linked first, and hashtags matched by DataManager.mTagMatcher are linked
        // here. The hashtag listener is set through a static call on LinkifyHash, so one listener
        // serves all rows; each bind installs an equivalent one that opens MomentActivity with the
        // tag.
        LinkifyHash.addLinks(holder.text, DataManager.mTagMatcher, null);
        LinkifyHash.setListener(new ILinkifyHashListener() {
            @Override
            public void onHashClicked(String hashTag) {
                ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "hashtag", null);
                Intent intent = new Intent(mContext, MomentActivity.class);
                intent.putExtra("HashTag", hashTag);
                mContext.startActivity(intent);
            }
        });
        // Long press copies the text as currently shown, translation included, and returns true so
        // the press is consumed.
        holder.text.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", ((BaseFeedViewHolder) holder).text.getText()));
                Toast.makeText(mContext, mContext.getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
                return true;
            }
        });

    }

    /**
     * Same as buildText for the embedded item's nested text block, with two differences: the quiz
     * color is not applied, and tapping the text opens the embedded item in the extended view in
     * mode 3 without waiting for a result. isMine here refers to the embedded item's author.
     */
    private void buildSharedText(final BaseSharedFeedViewHolder holder, final FeedItem feedItem, boolean isMine, final int postion) {
        if (TextUtils.isEmpty(feedItem.getDescription())) {
            holder.sharedTextLo.setVisibility(View.GONE);
            return;
        } else {
            holder.sharedTextLo.setVisibility(View.VISIBLE);
        }
        //text
        holder.sharedText.setText(feedItem.isTranslated() ? feedItem.getTranslatedDescription() : feedItem.getDescription());
        holder.sharedText.setTextColor(ContextCompat.getColor(mContext, feedItem.isTranslated() ? R.color.primary : com.fentenex.core.R.color.dark));
        holder.sharedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (feedItem.getDescription().length() <= TEXT_SIZE_THRESHOLD && !feedItem.isUrlTypePost()) ? 30 : 17);
        holder.sharedTranslate.setVisibility((isMine || TextUtils.isEmpty(feedItem.getDescription())) ? View.GONE : View.VISIBLE);
        holder.sharedTranslate.setText(mContext.getString(feedItem.isTranslated() ? R.string.see_original : R.string.see_translation));
        holder.sharedTranslate.setTextColor(ContextCompat.getColor(mContext, feedItem.isTranslated() ? R.color.primary : com.fentenex.core.R.color.grey5));
        // The listener is set on the text itself, so taps outside a link open the extended view.
        holder.sharedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartExtendedFeed(view, feedItem, 3, false);
            }
        });
        holder.sharedTranslate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "Translate", "post");
                if (TextUtils.isEmpty(feedItem.getDescription())) {
                    //Nothing to translate
                    return;
                }
                if (feedItem.isTranslated()) {
                    feedItem.setTranslated(false);
                    notifyItemChanged(postion);
                } else if (TextUtils.isEmpty(feedItem.getTranslatedDescription())) {
                    MoovzBaseActivity.mDataManager.requestFeedTranslation(feedItem.getDescription(), feedItem.getId());
                } else {
                    feedItem.setTranslated(true);
                    notifyItemChanged(postion);
                }
            }
        });
        //add user links
        if (feedItem.getUserLinks() != null && feedItem.getUserLinks().size() > 0) {
            String text = holder.sharedText.getText().toString();
            SpannableString spannableString = new SpannableString(text);
            ClickableSpan clickableSpan;

            int start = 0;
            int end = 0;
            for (final UserLink link : feedItem.getUserLinks()) {
                String nickname = link.getNickname();
                start = text.indexOf(nickname, end) >= 0 ? text.indexOf(nickname, end) : 0;
                end = nickname.length() + start <= text.length() ? nickname.length() + start : text.length();
                clickableSpan = new ClickableSpan() {
                    public void onClick(@NonNull View view) {
                        ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "mention", null);
                        Intent intent = new Intent(mContext, MoovzBaseActivity.mPreferenceManager.getString("uid", "").equals(link.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class);
                        intent.putExtra("Profile", new ProfileItem(link.getUserId(), link.getNickname(), link.getPictureId(), (short) 0, (short) 0, (short) 0, 0, null, link.getCountryCode(), false, false, false, false, false, null, 0, 0, null, 0, 0, 0, new int[0]));
                        mContext.startActivity(intent);
                    }
                };
                spannableString.setSpan(clickableSpan, start, end, 0);
            }
            holder.sharedText.setText(spannableString);
            holder.sharedText.setMovementMethod(new LinkMovementMethod());
        }
        // add links
        LinkifyHash.addLinks(holder.sharedText, Linkify.WEB_URLS);
        LinkifyHash.addLinks(holder.sharedText, DataManager.mTagMatcher, null);
        LinkifyHash.setListener(new ILinkifyHashListener() {
            @Override
            public void onHashClicked(String hashTag) {
                ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "hashtag", null);
                Intent intent = new Intent(mContext, MomentActivity.class);
                intent.putExtra("HashTag", hashTag);
                mContext.startActivity(intent);
            }
        });
        holder.sharedText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", holder.sharedText.getText()));
                Toast.makeText(mContext, "Text Copied", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    /**
     * Sizes the image to the full screen width and the media's aspect ratio before loading. Height
     * is width times mediaHeight divided by mediaWidth in integer math, with a zero width treated
     * as 1, so a 1080-pixel screen and an 800 by 600 image give 1080 by 810. Resources.getSystem
     * reports the whole display, not the parent's width.
     */
    private void buildImage(ImageView imageView, final FeedItem feedItem) {
        imageView.setLayoutParams(new LinearLayout.LayoutParams(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().widthPixels * feedItem.getMediaHeight() / (feedItem.getMediaWidth() == 0 ? 1 : feedItem.getMediaWidth())));
        // The URL is the s3_user_url base, author id, relevance path part, media name and ending,
        // the same string getPreloadRequestBuilder builds, so preloads and this load ask for one
        // URL.
        requestImageBuilder
                .load(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + MoovzBaseActivity.getURLRelParam(feedItem.getRelevance()) + feedItem.getMediaUrl() + MoovzBaseActivity.getURLEnding(feedItem, true))
                .apply(RequestOptions.centerCropTransform()
                        .placeholder(com.fentenex.core.R.color.grey3)
                        .error(R.drawable.bg_placeholder_failed))
                .into(imageView);
        preloadSizeProvider.setView(imageView);
        // A tap wraps the post in a one-picture Album and opens PicturesDisplayActivity for a
        // result under request code 9307, but only when isIntentValid accepts the intent.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "ImageClicked", null);
                Intent intent = new Intent(mContext, PicturesDisplayActivity.class);
                List<Picture> pictures = new ArrayList<>();
                pictures.add(new Picture("0", feedItem.getMediaUrl(), feedItem.getId(), feedItem.getDescription(), 1, feedItem.getCommentNumber(), feedItem.getLicksNumber(), true, feedItem.isLicked(), feedItem.getTimeCreated(), feedItem.getClassification()));
                Album album = new Album("Post", feedItem.getTimeCreated(), 1, pictures);
                intent.putExtra("Album", album);
                intent.putExtra("UID", feedItem.getUserId());
                intent.putExtra("Rel", "post");
                if (MoovzBaseActivity.mDataManager.isIntentValid(intent)) {
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                    ActivityCompat.startActivityForResult(((Activity) mContext), intent, 9307, options.toBundle());
                }
            }
        });
    }

    /**
     * Builds the video URL from the same parts as images but ending in .mp4, and sizes the media
     * area from the aspect class returned by calcRatio. Heights are fractions of the screen width:
     * for 1080 pixels, 1404 when vertical, 810 when horizontal and 1080 when square. Only the
     * vertical case fixes the width in pixels; the others match the parent.
     */
    private void buildVideo(VideoFeedViewHolder holder, final FeedItem feedItem) {
        final Uri movieurl = Uri.parse(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + MoovzBaseActivity.getURLRelParam(feedItem.getRelevance()) + feedItem.getMediaUrl() + ".mp4");
        FrameLayout.LayoutParams layoutParams;
        switch (MoovzBaseActivity.calcRatio(feedItem.getMediaWidth(), feedItem.getMediaHeight())) {
            case 1: //vertical
                layoutParams = new FrameLayout.LayoutParams(Resources.getSystem().getDisplayMetrics().widthPixels, (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 1.3)); //specify width and height 1.3
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
            case 3: //horizontal
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.75)); //specify width and height 0.75
                holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            default: //square
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Resources.getSystem().getDisplayMetrics().widthPixels);
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // The same layout params go to whichever view is shown, the player or the still image.
        if (canPlayVideo) {
            holder.video.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.GONE);
            holder.imageOverlay.setVisibility(View.GONE);
            holder.video.setLayoutParams(layoutParams);
            // bind only stores the URI; the player is created later when the Toro container calls
            // initialize on the holder.
            holder.bind(movieurl);
        } else {
            holder.video.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            holder.imageOverlay.setVisibility(View.VISIBLE);
            holder.image.setLayoutParams(layoutParams);
            holder.image.setImageResource(R.drawable.bg_placeholder_loading);
            requestImageBuilder
                    .load(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + MoovzBaseActivity.getURLRelParam(feedItem.getRelevance()) + feedItem.getMediaUrl() + MoovzBaseActivity.getURLEnding(feedItem, true))
                    .apply(RequestOptions.centerCropTransform()
                            .placeholder(com.fentenex.core.R.color.grey3)
                            .error(R.drawable.bg_placeholder_failed))
                    .into(holder.image);
            preloadSizeProvider.setView(holder.image);
            // No player runs in this branch, so the progress bar is hidden.
            holder.videoProgressBar.setVisibility(View.GONE);
        }

        // A tap on the media area raises the local view count by one and opens VideoAdsActivity
        // with the URL, media id, item id, item and fixed type and origin extras; the new count is
        // not sent anywhere here.
        holder.centerLo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "VideoClicked", null);
                feedItem.setViewsNumber(feedItem.getViewsNumber() + 1);
                Intent intent = new Intent(mContext, VideoAdsActivity.class);
                intent.putExtra("VideoUrl", movieurl.toString());
                intent.putExtra("MediaId", feedItem.getMediaUrl());
                intent.putExtra("FeedItemId", feedItem.getId());
                intent.putExtra("FeedItem", feedItem);
                intent.putExtra("Type", 1);
                intent.putExtra("Origin", "Post");
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Same as buildVideo for the embedded item, placed in the nested center block; here the
     * vertical case also matches the parent width.
     */
    private void buildSharedVideo(SharedVideoFeedViewHolder holder, final FeedItem sharedFeedItem) {
        final Uri movieurl = Uri.parse(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + sharedFeedItem.getUserId() + MoovzBaseActivity.getURLRelParam(sharedFeedItem.getRelevance()) + sharedFeedItem.getMediaUrl() + ".mp4");
        FrameLayout.LayoutParams layoutParams;
        switch (MoovzBaseActivity.calcRatio(sharedFeedItem.getMediaWidth(), sharedFeedItem.getMediaHeight())) {
            case 1: //vertical
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 1.3)); //specify width and height 1.3
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
            case 3: //horizontal
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.75)); //specify width and height 0.75
                holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            default: //square
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Resources.getSystem().getDisplayMetrics().widthPixels);
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        if (canPlayVideo) {
            holder.video.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.GONE);
            holder.imageOverlay.setVisibility(View.GONE);
            holder.video.setLayoutParams(layoutParams);
            holder.bind(movieurl);
        } else {
            holder.video.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            holder.imageOverlay.setVisibility(View.VISIBLE);
            holder.image.setLayoutParams(layoutParams);
            holder.image.setImageResource(R.drawable.bg_placeholder_loading);
            requestImageBuilder
                    .load(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + sharedFeedItem.getUserId() + MoovzBaseActivity.getURLRelParam(sharedFeedItem.getRelevance()) + sharedFeedItem.getMediaUrl() + MoovzBaseActivity.getURLEnding(sharedFeedItem, true))
                    .apply(RequestOptions.centerCropTransform()
                            .placeholder(com.fentenex.core.R.color.grey3)
                            .error(R.drawable.bg_placeholder_failed))
                    .into(holder.image);
            preloadSizeProvider.setView(holder.image);
            holder.videoProgressBar.setVisibility(View.GONE);
        }

        holder.centerLo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "VideoClicked", null);
                sharedFeedItem.setViewsNumber(sharedFeedItem.getViewsNumber() + 1);
                Intent intent = new Intent(mContext, VideoAdsActivity.class);
                intent.putExtra("VideoUrl", movieurl.toString());
                intent.putExtra("MediaId", sharedFeedItem.getMediaUrl());
                intent.putExtra("FeedItemId", sharedFeedItem.getId());
                intent.putExtra("FeedItem", sharedFeedItem);
                intent.putExtra("Type", 1);
                intent.putExtra("Origin", "Post");
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Fills a link preview. Type 3 and other link types differ in image height
     * (attachment_youtube_height or attachment_url_height), overlay, icon, host label and tap
     * target. Without an author id or media name there is no preview image, so the image and
     * overlay are hidden.
     */
    private void buildUrl(UrlFeedViewHolder holder, final FeedItem feedItem) {
        if (TextUtils.isEmpty(feedItem.getUserId()) || TextUtils.isEmpty(feedItem.getMediaUrl())) {
            holder.image.setVisibility(View.GONE);
            holder.imageOverlay.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) mContext.getResources().getDimension(feedItem.getMediaType() == 3 ? R.dimen.attachment_youtube_height : R.dimen.attachment_url_height));
            holder.image.setLayoutParams(layoutParams);
            requestImageBuilder
                    .load(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + MoovzBaseActivity.getURLRelParam(feedItem.getRelevance()) + feedItem.getMediaUrl() + MoovzBaseActivity.getURLEnding(feedItem, true))
                    .apply(RequestOptions.centerCropTransform()
                            .placeholder(com.fentenex.core.R.color.grey3)
                            .error(R.drawable.bg_placeholder_failed))
                    .into(holder.image);
            preloadSizeProvider.setView(holder.image);
            holder.imageOverlay.setVisibility(feedItem.getMediaType() == 3 ? View.VISIBLE : View.GONE);
        }
        holder.urlIcon.setImageResource(feedItem.getMediaType() == 3 ? R.drawable.ic_post_youtube_logo : R.drawable.ic_post_link);
        holder.text.setText(feedItem.getMediaTitle());
        // Type 3 shows a fixed host label; other types show the host part that getBaseUrl extracts
        // from the link.
        holder.textUrl.setText((feedItem.getMediaType() == 3 ? "www.youtube.com" : MoovzBaseActivity.mDataManager.getBaseUrl(feedItem.getUrl())), TextView.BufferType.SPANNABLE);
        holder.centerLo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 3 links open YoutubeVideoActivity with the URL, and others go to whatever
                // app handles ACTION_VIEW for it. Either way the activity starts only when
                // isIntentValid accepts the intent.
                if (feedItem.getMediaType() == 3) {
                    ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "YoutubeClicked", null);

                    Intent intent = new Intent(mContext, YoutubeVideoActivity.class);
                    intent.putExtra("Url", feedItem.getUrl());
                    if (MoovzBaseActivity.mDataManager.isIntentValid(intent)) {
                        mContext.startActivity(intent);
                    }
                } else {
                    ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "LinkClicked", null);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(feedItem.getUrl()));
                    if (MoovzBaseActivity.mDataManager.isIntentValid(intent)) {
                        mContext.startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Same as buildUrl for the embedded item's nested block.
     */
    private void buildSharedUrl(SharedUrlFeedViewHolder holder, final FeedItem feedItem) {
        if (TextUtils.isEmpty(feedItem.getUserId()) || TextUtils.isEmpty(feedItem.getMediaUrl())) {
            holder.image.setVisibility(View.GONE);
            holder.imageOverlay.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) mContext.getResources().getDimension(feedItem.getMediaType() == 3 ? R.dimen.attachment_youtube_height : R.dimen.attachment_url_height));
            holder.image.setLayoutParams(layoutParams);
            requestImageBuilder
                    .load(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + MoovzBaseActivity.getURLRelParam(feedItem.getRelevance()) + feedItem.getMediaUrl() + MoovzBaseActivity.getURLEnding(feedItem, true))
                    .apply(RequestOptions.centerCropTransform()
                            .placeholder(com.fentenex.core.R.color.grey3)
                            .error(R.drawable.bg_placeholder_failed))
                    .into(holder.image);
            preloadSizeProvider.setView(holder.image);
            holder.imageOverlay.setVisibility(feedItem.getMediaType() == 3 ? View.VISIBLE : View.GONE);
        }
        holder.urlIcon.setImageResource(feedItem.getMediaType() == 3 ? R.drawable.ic_post_youtube_logo : R.drawable.ic_post_link);
        holder.text.setText(feedItem.getMediaTitle());
        holder.textUrl.setText((feedItem.getMediaType() == 3 ? "www.youtube.com" : MoovzBaseActivity.mDataManager.getBaseUrl(feedItem.getUrl())), TextView.BufferType.SPANNABLE);
        holder.centerLo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (feedItem.getMediaType() == 3) {
                    ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "YoutubeClicked", null);

                    Intent intent = new Intent(mContext, YoutubeVideoActivity.class);
                    intent.putExtra("Url", feedItem.getUrl());
                    if (MoovzBaseActivity.mDataManager.isIntentValid(intent)) {
                        mContext.startActivity(intent);
                    }
                } else {
                    ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "LinkClicked", null);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(feedItem.getUrl()));
                    if (MoovzBaseActivity.mDataManager.isIntentValid(intent)) {
                        mContext.startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Fills the welcome card's own views, which stand in for the hidden base top section: name and
     * verified or influencer icon, distance, relative time, chat and follow buttons, the _r160.png
     * avatar and the menu.
     */
    private void buildWelcome(final WelcomeFeedViewHolder holder, final FeedItem feedItem, final boolean isMine, final int position) {
        holder.userName.setText(feedItem.getUserName());
        if (feedItem.isVerified()) {
            holder.userNameIcon.setVisibility(View.VISIBLE);
            holder.userNameIcon.setImageResource(R.drawable.icon_verified);
        } else if (feedItem.isInfluencer()) {
            holder.userNameIcon.setVisibility(View.VISIBLE);
            holder.userNameIcon.setImageResource(R.drawable.icon_influencer);
        } else {
            holder.userNameIcon.setVisibility(View.GONE);
        }
        if (showDistance && !isMine && !TextUtils.isEmpty(feedItem.getDistance())) {
            holder.distance.setVisibility(View.VISIBLE);
            holder.distance.setText(feedItem.getDistance());
        } else {
            holder.distance.setVisibility(View.GONE);
        }

        holder.userNameIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "verified", null);
                if (feedItem.isVerified()) {
                    ((MoovzBaseActivity) mContext).showGeneralDialog(mContext.getString(R.string.verified_account_for_well_known), mContext.getString(R.string.authentic_accounts), "OK", null, null, null, false);
                } else if (feedItem.isInfluencer()) {
                    ((MoovzBaseActivity) mContext).showGeneralDialog(mContext.getString(R.string.verified_account_for_influencers), mContext.getString(R.string.authentic_accounts), "OK", null, null, null, false);
                }
            }
        });

        // Relative time is computed as in buildTop.
        time = feedItem.isEdited() ? feedItem.getTimeEdited() : feedItem.getTimeCreated();
        if (!TextUtils.isEmpty(time)) {
            long millis = DataManager.FORMATTERX.parseLocalDateTime(time).toDate().getTime();
            long date = System.currentTimeMillis();
            long offset = (long) TimeZone.getDefault().getOffset(millis);
            if (date - (millis + offset) > DateUtils.MINUTE_IN_MILLIS) {
                holder.time.setText(DateUtils.getRelativeTimeSpanString(millis + TimeZone.getDefault().getOffset(millis)));
            } else {
                holder.time.setText(mContext.getString(R.string.now));
            }
        }
        // Chat is offered only on others' welcome cards; it opens ChatActivity with a
        // ConversationItem carrying just the author's id, picture id, name and country code.
        holder.chat.setVisibility(isMine ? View.GONE : View.VISIBLE);
        holder.chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ChatActivity.class);
                ConversationItem conversationItem = new ConversationItem(null, null, null, feedItem.getUserId(), feedItem.getPictureId(), feedItem.getUserName(), feedItem.getCountryCode(), 0, false, null, null);
                intent.putExtra("ConversationItem", conversationItem);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                ActivityCompat.startActivity(mContext, intent, options.toBundle());
            }
        });

        // Unlike buildTop, a follow here redraws only this row; other loaded posts by the same
        // author are marked favourite in the list and show it when next bound. The button's
        // enabled state changes but no label is set.
        if (!isMine && (showFollow || feedItem.isPinned())) {
            holder.follow.setVisibility(View.VISIBLE);
            holder.follow.setEnabled(!feedItem.isFavorite());
            holder.follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "Follow", "post");
                    MoovzBaseActivity.mDataManager.facebookAnalyticsSendEvent("Follow-Feed");
                    feedItem.setFavorite(true);
                    for (FeedItem item : posts) {
                        if (item.getUserId().equals(feedItem.getUserId())) {
                            item.setFavorite(true);
                        }
                    }
                    holder.follow.setEnabled(!feedItem.isFavorite());
                    MoovzBaseActivity.mDataManager.requestProfileFollow(feedItem.getUserId(), 0, feedItem.getClassification());
                    MoovzBaseActivity.mDataManager.playSound(5, 1);
                    notifyItemChanged(position);
                }
            });
        } else {
            holder.follow.setVisibility(View.GONE);
            holder.follow.setOnClickListener(null);
        }
        holder.userName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.userImage.performClick();
            }
        });
        addProfileImage(holder.userImage, holder.userImageFlag, feedItem, "_r160.png");
        addMenu(holder.menu, feedItem, isMine, position);
    }

    /**
     * Same as buildWelcome for a welcome card embedded in a share; isMine means the signed-in user
     * wrote the embedded item.
     */
    private void buildSharedWelcome(final SharedWelcomeFeedViewHolder holder, final FeedItem feedItem, boolean isMine, final int position) {
        holder.userName.setText(feedItem.getUserName());
        if (feedItem.isVerified()) {
            holder.userNameIcon.setVisibility(View.VISIBLE);
            holder.userNameIcon.setImageResource(R.drawable.icon_verified);
        } else if (feedItem.isInfluencer()) {
            holder.userNameIcon.setVisibility(View.VISIBLE);
            holder.userNameIcon.setImageResource(R.drawable.icon_influencer);
        } else {
            holder.userNameIcon.setVisibility(View.GONE);
        }
        if (showDistance && !isMine && !TextUtils.isEmpty(feedItem.getDistance())) {
            holder.distance.setVisibility(View.VISIBLE);
            holder.distance.setText(feedItem.getDistance());
        } else {
            holder.distance.setVisibility(View.GONE);
        }

        holder.userNameIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "verified", null);
                if (feedItem.isVerified()) {
                    ((MoovzBaseActivity) mContext).showGeneralDialog(mContext.getString(R.string.verified_account_for_well_known), mContext.getString(R.string.authentic_accounts), "OK", null, null, null, false);
                } else if (feedItem.isInfluencer()) {
                    ((MoovzBaseActivity) mContext).showGeneralDialog(mContext.getString(R.string.verified_account_for_influencers), mContext.getString(R.string.authentic_accounts), "OK", null, null, null, false);
                }
            }
        });

        time = feedItem.isEdited() ? feedItem.getTimeEdited() : feedItem.getTimeCreated();
        if (!TextUtils.isEmpty(time)) {
            long millis = DataManager.FORMATTERX.parseLocalDateTime(time).toDate().getTime();
            long date = System.currentTimeMillis();
            long offset = (long) TimeZone.getDefault().getOffset(millis);
            if (date - (millis + offset) > DateUtils.MINUTE_IN_MILLIS) {
                holder.time.setText(DateUtils.getRelativeTimeSpanString(millis + TimeZone.getDefault().getOffset(millis)));
            } else {
                holder.time.setText(mContext.getString(R.string.now));
            }
        }
        // Chat and follow are always hidden on the embedded card, and no listeners are set on
        // them.
        holder.chat.setVisibility(View.GONE);
        holder.follow.setVisibility(View.GONE);
        holder.userName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.userImage.performClick();
            }
        });
        addProfileImage(holder.userImage, holder.userImageFlag, feedItem, "_r160.png");
        addMenu(holder.menu, feedItem, isMine, position);
    }

    /**
     * Fills the birthday card: avatar, the birthday sentence with the author's name, distance, a
     * gendered wish link and the birth date. Tapping the wish link opens the extended view in mode
     * 2 for a result.
     */
    private void buildBirthday(BirthdayFeedViewHolder holder, final FeedItem feedItem, boolean isMine) {
        addProfileImage(holder.userImage, holder.userImageFlag, feedItem, "_r160.png");
        //text
        holder.text.setText(String.format(mContext.getString(R.string.its_username_birthday), feedItem.getUserName()));
        if (showDistance && !isMine && !TextUtils.isEmpty(feedItem.getDistance())) {
            holder.distance.setVisibility(View.VISIBLE);
            holder.distance.setText(feedItem.getDistance());
        } else {
            holder.distance.setVisibility(View.GONE);
        }
        // Gender is read as in the profile image rows: default 1, kept when the value does not
        // parse, and values other than 1 to 3 leave the wish text unchanged.
        int gender = 1;
        if (feedItem.getxData() != null && feedItem.getxData().containsKey("gender") && feedItem.getxData().get("gender") != null) {
            try {
                gender = Integer.parseInt(feedItem.getxData().get("gender"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        switch (gender) {
            case 1:
                holder.textSecondary.setText(mContext.getString(R.string.wish_him));
                break;
            case 2:
                holder.textSecondary.setText(mContext.getString(R.string.wish_her));
                break;
            case 3:
                holder.textSecondary.setText(mContext.getString(R.string.wish_them));
                break;
        }
        holder.textSecondary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartExtendedFeed(v, feedItem, 2, true);
            }
        });
        time = feedItem.isEdited() ? feedItem.getTimeEdited() : feedItem.getTimeCreated();

        // The birth date is parsed with DataManager.FORMATTER and printed as month abbreviation
        // and day in the default locale, such as Mar 05. A ParseException is printed and leaves
        // the earlier date text.
        if (!TextUtils.isEmpty(feedItem.getBirthdate())) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd");
                holder.time.setText(simpleDateFormat.format(DataManager.FORMATTER.parse(feedItem.getBirthdate())));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as buildBirthday for the embedded item, placed in the nested center block.
     */
    private void buildSharedBirthday(SharedBirthdayFeedViewHolder holder, final FeedItem feedItem, boolean isMine) {
        addProfileImage(holder.userImage, holder.userImageFlag, feedItem, "_r160.png");
        //text
        holder.text.setText(String.format(mContext.getString(R.string.its_username_birthday), feedItem.getUserName()));
        if (showDistance && !isMine && !TextUtils.isEmpty(feedItem.getDistance())) {
            holder.distance.setVisibility(View.VISIBLE);
            holder.distance.setText(feedItem.getDistance());
        } else {
            holder.distance.setVisibility(View.GONE);
        }
        int gender = 1;
        if (feedItem.getxData() != null && feedItem.getxData().containsKey("gender") && feedItem.getxData().get("gender") != null) {
            try {
                gender = Integer.parseInt(feedItem.getxData().get("gender"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        switch (gender) {
            case 1:
                holder.textSecondary.setText(mContext.getString(R.string.wish_him));
                break;
            case 2:
                holder.textSecondary.setText(mContext.getString(R.string.wish_her));
                break;
            case 3:
                holder.textSecondary.setText(mContext.getString(R.string.wish_them));
                break;
        }
        holder.textSecondary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartExtendedFeed(v, feedItem, 2, true);
            }
        });
        time = feedItem.isEdited() ? feedItem.getTimeEdited() : feedItem.getTimeCreated();

        if (!TextUtils.isEmpty(feedItem.getBirthdate())) {
            // Here the birth date goes through FORMATTERX.parseLocalDateTime and nothing is
            // caught, so a birth date that formatter rejects ends the bind with an exception.
            holder.time.setText(new SimpleDateFormat("MMM dd").format(DataManager.FORMATTERX.parseLocalDateTime(feedItem.getBirthdate()).toDate()));
        }
    }

    /**
     * Creates a new answers adapter on every bind and fills the quiz image and the vote summary.
     */
    private void buildQuiz(final QuizFeedViewHolder holder, final FeedItem feedItem) {
        holder.quizAnswerAdapter = new QuizAnswerAdapter(feedItem.getQuizXtraData(), feedItem.getUserId(), new QuizAnswerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int answer) {
                // A vote is sent only while isVoted is false and then sets it, so this listener
                // sends at most one vote per item.
                if (!feedItem.getQuizXtraData().isVoted()) {
                    ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Quiz", feedItem.getId(), String.valueOf(answer));
                    MoovzBaseActivity.mDataManager.requestQuizVote(feedItem, answer);
                    feedItem.getQuizXtraData().setVoted(true);
                }
            }
        });
        // Three answers give a three-column grid; any other count gives two columns, so four
        // answers form a 2 by 2 grid.
        holder.recyclerView.setLayoutManager(new GridLayoutManager(mContext, feedItem.getQuizXtraData() != null && feedItem.getQuizXtraData().getAnswers() != null && feedItem.getQuizXtraData().getAnswers().length == 3 ? 3 : 2, LinearLayoutManager.VERTICAL, false));
        holder.recyclerView.setAdapter(holder.quizAnswerAdapter);

        if (!TextUtils.isEmpty(feedItem.getUserId()) && !TextUtils.isEmpty(feedItem.getMediaUrl())) {
            holder.image.setVisibility(View.VISIBLE);
            requestImageBuilder
                    .load(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + MoovzBaseActivity.getURLRelParam(feedItem.getRelevance()) + feedItem.getMediaUrl() + MoovzBaseActivity.getURLEnding(feedItem, true))
                    .apply(RequestOptions.centerCropTransform()
                            .placeholder(com.fentenex.core.R.color.grey3)
                            .error(R.drawable.bg_placeholder_failed))
                    .into(holder.image);
            preloadSizeProvider.setView(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        // Over 99 votes the summary formats the total minus one, so 150 votes give 149, with
        // isExpired choosing the voting-over or you-and-x string. At 99 or fewer a fixed thanks
        // string is used, again chosen by isExpired.
        holder.textSecondary.setText((feedItem.getQuizXtraData().getTotalVotes() > 99 ? String.format(mContext.getString(feedItem.getQuizXtraData().isExpired() ? R.string.the_voting_is_over : R.string.you_and_x_have_voted), feedItem.getQuizXtraData().getTotalVotes() - 1) : mContext.getString(feedItem.getQuizXtraData().isExpired() ? R.string.the_voting_is_over_thank_to_all : R.string.thanks_for_voting)));
        // The summary stays hidden until the quiz is voted or expired.
        holder.textSecondary.setVisibility((!feedItem.getQuizXtraData().isVoted() && !feedItem.getQuizXtraData().isExpired()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the group name, image and join button. The image URL is the base URL, the relevance
     * part for 4, the group id, a slash, the image name and .jpg, and a missing id or name falls
     * back to a bundled image. A null group info binds nothing, so the views keep what they last
     * showed.
     */
    private void buildGroupInvite(final GroupInviteFeedViewHolder holder, final FeedItem feedItem, boolean isMine, final int position) {
        if (feedItem.getGroupInfo() != null) {
            holder.text.setText(feedItem.getGroupInfo().getGroupName());
            if (!TextUtils.isEmpty(feedItem.getGroupInfo().getGroupId()) && !TextUtils.isEmpty(feedItem.getGroupInfo().getImageUrl())) {
                requestImageBuilder.load(MainActivity.mPreferenceManager.getString("s3_user_url", "") + MoovzBaseActivity.getURLRelParam(4) + feedItem.getGroupInfo().getGroupId() + "/" + feedItem.getGroupInfo().getImageUrl() + ".jpg")
                        .apply(RequestOptions.centerCropTransform()
                                .placeholder(com.fentenex.core.R.color.grey3)
                                .error(R.drawable.bg_placeholder_failed))
                        .into(holder.image);
                preloadSizeProvider.setView(holder.image);
            } else {
                holder.image.setImageResource(R.drawable.bg_info_group);
            }

            // After a join request the image is tinted, the overlay shown and the button disabled
            // with the request-sent text; otherwise all three are reset, as the holder may be
            // recycled.
            if (feedItem.getGroupInfo().isAskedToJoin()) {
                holder.image.setColorFilter(ContextCompat.getColor(mContext, R.color.secondary), PorterDuff.Mode.MULTIPLY);
                holder.imageOverlay.setVisibility(View.VISIBLE);
                holder.join.setEnabled(false);
                holder.join.setText(mContext.getString(R.string.you_sent_request));
            } else {
                holder.image.clearColorFilter();
                holder.imageOverlay.setVisibility(View.GONE);
                holder.join.setEnabled(true);
                holder.join.setText(mContext.getString(R.string.join_group));
            }
            holder.join.setVisibility(isMine ? View.GONE : View.VISIBLE);
            // Join sends the request with the group id and post id, marks the local info as asked,
            // and rebinds this row so the pending state shows at once.
            holder.join.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Newgroup", "join group", showFollow ? "Discover" : "feed");
                    MoovzBaseActivity.mDataManager.requestGroupJoin(feedItem.getGroupInfo().getGroupId(), feedItem.getId());
                    feedItem.getGroupInfo().setAskedToJoin(true);
                    notifyItemChanged(position);
                }
            });
        }
    }

    /**
     * Same as buildGroupInvite for an invite embedded in a share; the pending tint uses the dark
     * color instead of secondary.
     */
    private void buildSharedGroupInvite(final SharedGroupInviteFeedViewHolder holder, final FeedItem feedItem, boolean isMine, final int position) {
        if (feedItem.getGroupInfo() != null) {
            holder.text.setText(feedItem.getGroupInfo().getGroupName());
            if (!TextUtils.isEmpty(feedItem.getGroupInfo().getGroupId()) && !TextUtils.isEmpty(feedItem.getGroupInfo().getImageUrl())) {
                requestImageBuilder.load(MainActivity.mPreferenceManager.getString("s3_user_url", "") + MoovzBaseActivity.getURLRelParam(4) + feedItem.getGroupInfo().getGroupId() + "/" + feedItem.getGroupInfo().getImageUrl() + ".jpg")
                        .apply(RequestOptions.centerCropTransform()
                                .placeholder(com.fentenex.core.R.color.grey3)
                                .error(R.drawable.bg_placeholder_failed))
                        .into(holder.image);
                preloadSizeProvider.setView(holder.image);
            } else {
                holder.image.setImageResource(R.drawable.bg_info_group);
            }

            if (feedItem.getGroupInfo().isAskedToJoin()) {
                holder.image.setColorFilter(ContextCompat.getColor(mContext, com.fentenex.core.R.color.dark), PorterDuff.Mode.MULTIPLY);
                holder.imageOverlay.setVisibility(View.VISIBLE);
                holder.join.setEnabled(false);
                holder.join.setText(mContext.getString(R.string.you_sent_request));
            } else {
                holder.image.clearColorFilter();
                holder.imageOverlay.setVisibility(View.GONE);
                holder.join.setEnabled(true);
                holder.join.setText(mContext.getString(R.string.join_group));
            }
            holder.join.setVisibility(isMine ? View.GONE : View.VISIBLE);
            holder.join.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Newgroup", "join group", showFollow ? "Discover" : "feed");
                    MoovzBaseActivity.mDataManager.requestGroupJoin(feedItem.getGroupInfo().getGroupId(), feedItem.getId());
                    feedItem.getGroupInfo().setAskedToJoin(true);
                    notifyItemChanged(position);
                }
            });
        }
    }

    /**
     * Loads the bundled post_initial drawable as an animated GIF through the generated GlideApp
     * API.
     */
    private void buildInitial(InitialViewHolder holder) {
        GlideApp.with(mContext)
                .asGif()
                .load(R.drawable.post_initial)
                .into(holder.initialGif);
    }

    /**
     * mSuggestionsAdapter is a single field shared by group and profile suggestions. When the
     * current adapter already has the right type, it is notified and attached to this holder's
     * list; otherwise it is replaced and attached.
     */
    private void buildSuggestedGroups(SuggestionsViewHolder holder) {
        holder.text.setText(mContext.getString(R.string.groups_you_may_like_small));
        holder.text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.post_group_invite_icon, 0, 0, 0);

        // Without any group suggestions the list is hidden while the title stays.
        if (groupSuggestions != null && groupSuggestions.getGroupSuggestions() != null && groupSuggestions.getGroupSuggestions().size() > 0) {
            holder.textSecondary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, GroupSuggestionActivity.class);
                    // The see-all screen is started with the literal string null under the
                    // GroupSuggestions key.
                    intent.putExtra("GroupSuggestions", "null");
                    mContext.startActivity(intent);
                }
            });
            if (mSuggestionsAdapter != null) {
                if (mSuggestionsAdapter instanceof GroupSuggestionHorizontalAdapter) {
                    mSuggestionsAdapter.notifyDataSetChanged();
                    holder.hListView.setAdapter(mSuggestionsAdapter);
                    holder.hListView.setVisibility(View.VISIBLE);
                } else {
                    mSuggestionsAdapter = new GroupSuggestionHorizontalAdapter(mContext, groupSuggestions);
                    holder.hListView.setAdapter(mSuggestionsAdapter);
                    holder.hListView.setVisibility(View.VISIBLE);
                }
            } else {
                mSuggestionsAdapter = new GroupSuggestionHorizontalAdapter(mContext, groupSuggestions);
                holder.hListView.setAdapter(mSuggestionsAdapter);
                holder.hListView.setVisibility(View.VISIBLE);
            }
        } else {
            holder.hListView.setVisibility(View.GONE);
        }
    }

    /**
     * Mirror of buildSuggestedGroups for profile suggestions, using the same adapter slot. When
     * both rows are bound in turn, each replaces the slot with a new adapter of its own kind.
     */
    private void buildSuggestedProfiles(SuggestionsViewHolder holder) {

        holder.text.setText(mContext.getString(R.string.People_to_follow));
        holder.text.setBackgroundColor(ContextCompat.getColor(mContext, com.fentenex.core.R.color.white));
        holder.text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.post_profile_invite_icon, 0, 0, 0);

        if (profileSuggestions != null && profileSuggestions.getProfiles() != null && profileSuggestions.getProfiles().size() > 0) {
            holder.textSecondary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, SuggestedUserListActivity.class);
                    mContext.startActivity(intent);
                }
            });
            if (mSuggestionsAdapter != null) {
                if (mSuggestionsAdapter instanceof ProfileSuggestionHorizontalAdapter) {
                    mSuggestionsAdapter.notifyDataSetChanged();
                    holder.hListView.setAdapter(mSuggestionsAdapter);
                    holder.hListView.setVisibility(View.VISIBLE);
                } else {
                    mSuggestionsAdapter = new ProfileSuggestionHorizontalAdapter(mContext, profileSuggestions);
                    holder.hListView.setAdapter(mSuggestionsAdapter);
                    holder.hListView.setVisibility(View.VISIBLE);
                }
            } else {
                mSuggestionsAdapter = new ProfileSuggestionHorizontalAdapter(mContext, profileSuggestions);
                holder.hListView.setAdapter(mSuggestionsAdapter);
                holder.hListView.setVisibility(View.VISIBLE);
            }
        } else {
            holder.hListView.setVisibility(View.GONE);
        }
        // The connect button shows unless the facebook_signedin preference is true, and opens
        // FacebookConnectActivity.
        holder.facebookButton.setVisibility(MoovzBaseActivity.mPreferenceManager.getBoolean("facebook_signedin", false) ? View.GONE : View.VISIBLE);
        holder.facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, FacebookConnectActivity.class);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                ActivityCompat.startActivity(((Activity) mContext), intent, options.toBundle());
            }
        });
    }

    /**
     * Binds banner rows of types 6, 7 and 16; only type 6 shows the secondary text. The media URL
     * is loaded as given, not built from the base URL. A tap first reports the click with the
     * media description; type 7 then routes by the link's host, while types 6 and 16 open the link
     * with ACTION_VIEW.
     */
    private void buildBanner(BannerViewHolder holder, final FeedItem feedItem, final int type) {
        holder.text.setVisibility(type == 6 ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(feedItem.getMediaUrl())) {
            requestImageBuilder
                    .load(feedItem.getMediaUrl())
                    .apply(RequestOptions.centerCropTransform()
                            .placeholder(com.fentenex.core.R.color.grey3)
                            .error(R.drawable.bg_placeholder_failed))
                    .into(holder.image);
            preloadSizeProvider.setView(holder.image);
        }
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type == 7) {
                    ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "AdClicked", "AppBanner");

                    MoovzBaseActivity.mDataManager.requestAdserverClick(feedItem.getMediaDescription());
                    Uri uri = Uri.parse(feedItem.getUrl());
                    // A link without a host does nothing beyond the click report.
                    if (uri == null || uri.getHost() == null)
                        return;
                    // Hosts are compared in lower case, so FeedItem and FEEDITEM both match
                    // feeditem. feeditem opens the extended view with a FeedItem holding only the
                    // feed_id parameter, hashtag opens MomentActivity with the hashtag parameter,
                    // profile opens a profile by profile_id, and invitefriend opens
                    // InviteActivity. Unknown hosts do nothing.
                    switch (uri.getHost().toLowerCase(Locale.getDefault())) {
                        case "feeditem":
                            Intent intent = new Intent(mContext, ExtendedFeedItemActivity.class);
                            // This local FeedItem hides the method parameter of the same name
                            // within this case.
                            FeedItem feedItem = new FeedItem();
                            feedItem.setId(uri.getQueryParameter("feed_id"));
                            intent.putExtra("FeedItem", feedItem);
                            if (MoovzBaseActivity.mDataManager.isIntentValid(intent)) {
                                mContext.startActivity(intent);
                            }
                            break;
                        case "hashtag":
                            intent = new Intent(mContext, MomentActivity.class);
                            intent.putExtra("HashTag", uri.getQueryParameter("hashtag"));
                            if (MoovzBaseActivity.mDataManager.isIntentValid(intent)) {
                                mContext.startActivity(intent);
                            }
                            break;
                        case "profile":
                            intent = new Intent(mContext, ProfileActivity.class);
                            ProfileItem profileItem = new ProfileItem();
                            profileItem.setUserId(uri.getQueryParameter("profile_id"));
                            intent.putExtra("Profile", profileItem);
                            if (MoovzBaseActivity.mDataManager.isIntentValid(intent)) {
                                mContext.startActivity(intent);
                            }
                            break;
                        case "invitefriend":
                            mContext.startActivity(new Intent(mContext, InviteActivity.class));
                        break;
                        default:
                            break;
                    }

                } else {
                    ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "AdClicked", "Banner");

                    MoovzBaseActivity.mDataManager.requestAdserverClick(feedItem.getMediaDescription());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(feedItem.getUrl()));
                    if (MoovzBaseActivity.mDataManager.isIntentValid(intent)) {
                        mContext.startActivity(intent);
                    }
                }
            }
        });

        // An impression is reported on every bind while the item is flagged visible, so a row that
        // is bound again reports again.
        if (feedItem.isVisible()) {
            MoovzBaseActivity.mDataManager.requestAdserverImpression(feedItem.getMediaDescription());
        }
    }

    /**
     * Sets the country flag and avatar and makes the avatar open the author's profile. The flag is
     * the drawable named by the lower-case country code, such as drawable/de for de; getIdentifier
     * returns 0 for a missing name, and then the lgbt drawable is used.
     */
    private void addProfileImage(ImageView imageView, ImageView flag, FeedItem feedItem, String sizeAddon) {
        int resId = mContext.getResources().getIdentifier("drawable/" + feedItem.getCountryCodeLower(), null, mContext.getPackageName());
        flag.setImageResource(resId > 0 ? resId : R.drawable.lgbt);
        // The avatar URL is the base URL, author id, /profile/, picture id and the size suffix. An
        // empty id, or a picture id that reads null in any letter case, falls back to a bundled
        // image.
        if (!TextUtils.isEmpty(feedItem.getUserId()) && !TextUtils.isEmpty(feedItem.getPictureId()) && !feedItem.getPictureId().equalsIgnoreCase("null")) {
            requestProfileBuilder
                    .load(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + "/profile/" + feedItem.getPictureId() + sizeAddon)
                    .into(imageView);
        } else {
            imageView.setImageResource(R.drawable.ic_profileimage_feed);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The signed-in user's own avatar opens ProfileMyActivity and others open
                // ProfileActivity, each given the whole FeedItem.
                Intent intent = new Intent(mContext, feedItem.getUserId().equals(MoovzBaseActivity.mPreferenceManager.getString("uid", "")) ? ProfileMyActivity.class : ProfileActivity.class);
                intent.putExtra("FeedItem", feedItem);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                ActivityCompat.startActivity(((Activity) mContext), intent, options.toBundle());
            }
        });
    }

    /**
     * Quiz posts get no menu. Otherwise a popup menu is built on each tap from the own-post or
     * other-post menu resource. Both resources must contain popup_remove_tag and
     * popup_show_original, since findItem returning null would throw.
     */
    private void addMenu(final ImageButton menu, final FeedItem feedItem, final boolean isMine, final int position) {
        if (feedItem.getMediaType() == 19) {
            menu.setVisibility(View.GONE);
        } else {
            menu.setVisibility(View.VISIBLE);
            menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    PopupMenu popup = new PopupMenu(mContext, v);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.popup_edit:
                                    ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "EditPost", null);
                                    // Editing a share goes to PostShareActivity with the outer
                                    // share, and other posts go to PostActivity; both use request
                                    // code 9305.
                                    if (feedItem.getSharedFeedItem() != null) {
                                        StartSharePostActivity(v, feedItem, true);
                                    } else {
                                        StartPostActivity(v, feedItem, true);
                                    }
                                    return true;
                                case R.id.popup_delete:
                                    ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "DeletePost", null);
                                    // Delete sends the request and removes the row at once without
                                    // waiting for the server.
                                    MoovzBaseActivity.mDataManager.requestFeedItemDelete(feedItem.getId());
                                    removeItem(feedItem);
                                    return true;
                                case R.id.popup_remove_tag:
                                    ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "RemoveTag", null);
                                    // Remove-tag passes the position captured when the row was
                                    // bound.
                                    MoovzBaseActivity.mDataManager.requestRemoveMyTag(feedItem.getId(), position, 1);
                                    return true;
                                case R.id.popup_abuse:
                                    ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "ReportAbuse", null);
                                    ((MoovzBaseActivity) mContext).showAbuseDialog(feedItem.getUserId(), feedItem.getId(), 1, null);
                                    return true;
                                case R.id.popup_show_original:
                                    StartExtendedFeed(menu, feedItem.getSharedFeedItem(), 3, false);
                                    return true;
                            }
                            return false;
                        }
                    });
                    popup.inflate(isMine ? R.menu.popupmenu_postmine : R.menu.popupmenu_post);
                    // Remove-tag shows only for tagged posts, and popup_show_original only when an
                    // item is embedded.
                    popup.getMenu().findItem(R.id.popup_remove_tag).setVisible(feedItem.isTagged());
                    popup.getMenu().findItem(R.id.popup_show_original).setVisible(feedItem.getSharedFeedItem() != null);
                    // Edit is offered on own posts only when editPostEnabled is true and the type
                    // is 1, 3, 4, 5, 11, 13, 14, 15, 17 or 18, type 2 with relevance other than 1,
                    // or type 12 whose embedded item has relevance other than 1. On other users'
                    // posts the edit item stays as the other-post menu defines it.
                    if(isMine) {
                        popup.getMenu().findItem(R.id.popup_edit).setVisible(editPostEnabled && (feedItem.getMediaType() == 1 ||
                                (feedItem.getMediaType() == 2 && feedItem.getRelevance() != 1) ||
                                feedItem.getMediaType() == 5 ||
                                feedItem.getMediaType() == 3 ||
                                feedItem.getMediaType() == 4 ||
                                feedItem.getMediaType() == 17 ||
                                feedItem.getMediaType() == 11 ||
                                (feedItem.getMediaType() == 12 && feedItem.getSharedFeedItem() != null && feedItem.getSharedFeedItem().getRelevance() != 1) ||
                                feedItem.getMediaType() == 15 ||
                                feedItem.getMediaType() == 13 ||
                                feedItem.getMediaType() == 14 ||
                                feedItem.getMediaType() == 18));
                    }
                    popup.show();
                }
            });
        }
    }

    /**
     * Opens ExtendedFeedItemActivity with the item and the mode under CommentMode; this file
     * passes modes 1, 2 and 3. With forResult the result returns to the hosting activity under
     * request code 9306, which needs mContext to be an Activity. The tapped view is the origin of
     * the scale-up animation.
     */
    private void StartExtendedFeed(View v, FeedItem feedItem, int mode, boolean forResult) {
        Intent intent = new Intent(mContext, ExtendedFeedItemActivity.class).putExtra("FeedItem", feedItem).putExtra("CommentMode", mode);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
        if (forResult) {
            ActivityCompat.startActivityForResult(((Activity) mContext), intent, 9306, options.toBundle());
        } else {
            ActivityCompat.startActivity(mContext, intent, options.toBundle());
        }
    }

    /**
     * Opens PostActivity in the given edit mode, for a result under request code 9305.
     */
    private void StartPostActivity(View v, FeedItem feedItem, boolean editEnabled) {
        Intent intent = new Intent(mContext, PostActivity.class).putExtra("FeedItem", feedItem).putExtra("isEditMode", editEnabled);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
        ActivityCompat.startActivityForResult(((Activity) mContext), intent, 9305, options.toBundle());
    }

    /**
     * Opens PostShareActivity under the same request code 9305 as StartPostActivity, so the code
     * alone does not tell which screen returned.
     */
    private void StartSharePostActivity(View v, FeedItem feedItem, boolean editEnabled) {
        Intent intent = new Intent(mContext, PostShareActivity.class).putExtra("FeedItem", feedItem).putExtra("isEditMode", editEnabled);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
        ActivityCompat.startActivityForResult(((Activity) mContext), intent, 9305, options.toBundle());
    }

    /**
     * Holds the section containers of item_feed_base that every post row has. Banner, suggestion,
     * initial and header holders do not extend it, which is why onBindViewHolder returns before
     * the shared title step for them.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder {
        ViewGroup headerLo;
        ViewGroup topLo;
        ViewGroup textLo;
        LinearLayout centerLo;
        ViewGroup bottomLo;
        ViewGroup footerLo;
        TextView sharedTitleText;
        View sharedTitleTextDivider;

        public BaseViewHolder(View itemView) {
            super(itemView);
            headerLo = itemView.findViewById(R.id.feed_header);
            topLo = itemView.findViewById(R.id.feed_top);
            textLo = itemView.findViewById(R.id.feed_text);
            centerLo = itemView.findViewById(R.id.feed_center);
            bottomLo = itemView.findViewById(R.id.feed_bottom);
            footerLo = itemView.findViewById(R.id.feed_footer);
            sharedTitleText = itemView.findViewById(R.id.feed_shared_text);
            sharedTitleTextDivider = itemView.findViewById(R.id.feed_shared_text_divider);
            // The typeface call needs feed_shared_text in every layout used with this holder, or
            // it throws.
            sharedTitleText.setTypeface(MoovzBaseActivity.regular);
        }
    }

    /**
     * Adds the header and footer lists, author top, text and action bar fields of item_feed_base.
     */
    public class BaseFeedViewHolder extends BaseViewHolder {
        TextView headerTitle;
        RecyclerView headerRecycler;
        RecyclerView footerRecycler;
        TextView footerMore;
        TextView footerEdit;
        //Top
        TextView userName;
        ImageView userImage;
        ImageView userImageFlag;
        TextView follow;
        ImageButton menu;
        TextView edited;
        TextView time;
        ImageView userNameIcon;
        FrameLayout badgeLO;
        ImageView badge1;
        ImageView badge2;
        ImageView badge3;
        ImageView badge4;
        TextView distance;
        //Text
        TextView text;
        TextView translate;
        //Bottom
        LinearLayout likeLo;
        LinearLayout commentLo;
        LinearLayout shareLo;
        FlipImageView like;
        ImageButton comment;
        ImageButton share;
        TextView likeNum;
        TextView commentNum;
        TextView shareNum;

        /**
         * Each child is looked up inside its section container rather than the whole row, so the
         * same ids can repeat in the nested shared block, where BaseSharedFeedViewHolder looks
         * them up inside its own containers.
         */
        public BaseFeedViewHolder(final View itemView) {
            super(itemView);

            //Header and footer
            headerTitle = headerLo.findViewById(R.id.feeditem_header_title);
            headerRecycler = headerLo.findViewById(R.id.feeditem_header_recyclerview);
            footerRecycler = footerLo.findViewById(R.id.feeditem_footer_recyclerview);
            footerMore = footerLo.findViewById(R.id.feeditem_footer_showall);
            footerEdit = footerLo.findViewById(R.id.feeditem_footer_comment);
            //Top
            userName = topLo.findViewById(R.id.feeditem_name);
            userImage = topLo.findViewById(R.id.feeditem_user_image);
            userImageFlag = topLo.findViewById(R.id.feeditem_flag);
            follow = topLo.findViewById(R.id.feeditem_follow);
            menu = topLo.findViewById(R.id.feeditem_menu);
            edited = topLo.findViewById(R.id.feeditem_edited);
            time = topLo.findViewById(R.id.feeditem_time);
            userNameIcon = topLo.findViewById(R.id.feeditem_name_icon);
            badgeLO = topLo.findViewById(R.id.feeditem_badges_lo);
            badge1 = topLo.findViewById(R.id.feeditem_badge1);
            badge2 = topLo.findViewById(R.id.feeditem_badge2);
            badge3 = topLo.findViewById(R.id.feeditem_badge3);
            badge4 = topLo.findViewById(R.id.feeditem_badge4);
            distance = topLo.findViewById(R.id.feeditem_distance);
            //Text
            text = textLo.findViewById(R.id.feeditem_text);
            translate = textLo.findViewById(R.id.feeditem_translate_text);
            //Bottom
            likeLo = bottomLo.findViewById(R.id.feeditem_like_lo);
            commentLo = bottomLo.findViewById(R.id.feeditem_comment_lo);
            shareLo = bottomLo.findViewById(R.id.feeditem_repost_lo);
            like = bottomLo.findViewById(R.id.feeditem_like);
            comment = bottomLo.findViewById(R.id.feeditem_commentbottom_icon);
            share = bottomLo.findViewById(R.id.feeditem_repostbottom_icon);
            likeNum = bottomLo.findViewById(R.id.feeditem_like_text);
            commentNum = bottomLo.findViewById(R.id.feeditem_comment_text);
            shareNum = bottomLo.findViewById(R.id.feeditem_repost_text);

            //Text Font
            headerTitle.setTypeface(MoovzBaseActivity.regular);
            userName.setTypeface(MoovzBaseActivity.regular);
            follow.setTypeface(MoovzBaseActivity.bold);
            edited.setTypeface(MoovzBaseActivity.regular);
            time.setTypeface(MoovzBaseActivity.regular);
            likeNum.setTypeface(MoovzBaseActivity.regular);
            commentNum.setTypeface(MoovzBaseActivity.regular);
            shareNum.setTypeface(MoovzBaseActivity.regular);
            text.setTypeface(MoovzBaseActivity.regular);
            translate.setTypeface(MoovzBaseActivity.regular);
            distance.setTypeface(MoovzBaseActivity.regular);
        }
    }

    /**
     * Inflates item_feed_share_base into the base center section, giving shared rows a nested
     * header, top, text and center for the embedded item. View.inflate with a root attaches the
     * layout and returns that root, so these lookups search the whole center section.
     */
    public class BaseSharedViewHolder extends BaseFeedViewHolder {
        ViewGroup sharedHeaderLo;
        ViewGroup sharedTopLo;
        ViewGroup sharedTextLo;
        LinearLayout sharedCenterLo;

        public BaseSharedViewHolder(View itemView) {
            super(itemView);
            View inflated = View.inflate(mContext, R.layout.item_feed_share_base, centerLo);
            sharedHeaderLo = inflated.findViewById(R.id.feed_repost_header);
            sharedTopLo = inflated.findViewById(R.id.feed_repost_top);
            sharedTextLo = inflated.findViewById(R.id.feed_repost_text);
            sharedCenterLo = inflated.findViewById(R.id.feed_repost_center);
        }
    }

    /**
     * Field initializers run after the superclass constructor, so sharedTopLo and sharedTextLo
     * already exist when these lookups run. The ids repeat those of the outer top and text
     * sections, but each lookup is scoped to its nested container.
     */
    public class BaseSharedFeedViewHolder extends BaseSharedViewHolder {
        //Top
        TextView sharedUserName = sharedTopLo.findViewById(R.id.feeditem_name);
        ImageView sharedUserImage = sharedTopLo.findViewById(R.id.feeditem_user_image);
        ImageView sharedUserImageFlag = sharedTopLo.findViewById(R.id.feeditem_flag);
        TextView sharedFollow = sharedTopLo.findViewById(R.id.feeditem_follow);
        ImageButton sharedMenu = sharedTopLo.findViewById(R.id.feeditem_menu);
        TextView sharedEdited = sharedTopLo.findViewById(R.id.feeditem_edited);
        TextView sharedTime = sharedTopLo.findViewById(R.id.feeditem_time);
        ImageView sharedUserNameIcon = sharedTopLo.findViewById(R.id.feeditem_name_icon);
        FrameLayout sharedBadgeLO = sharedTopLo.findViewById(R.id.feeditem_badges_lo);
        ImageView sharedBadge1 = sharedTopLo.findViewById(R.id.feeditem_badge1);
        ImageView sharedBadge2 = sharedTopLo.findViewById(R.id.feeditem_badge2);
        ImageView sharedBadge3 = sharedTopLo.findViewById(R.id.feeditem_badge3);
        ImageView sharedBadge4 = sharedTopLo.findViewById(R.id.feeditem_badge4);
        TextView sharedDistance = sharedTopLo.findViewById(R.id.feeditem_distance);
        //Text
        TextView sharedText = sharedTextLo.findViewById(R.id.feeditem_text);
        TextView sharedTranslate = sharedTextLo.findViewById(R.id.feeditem_translate_text);

        public BaseSharedFeedViewHolder(View itemView) {
            super(itemView);
            //Text Font
            sharedUserName.setTypeface(MoovzBaseActivity.regular);
            sharedFollow.setTypeface(MoovzBaseActivity.bold);
            sharedEdited.setTypeface(MoovzBaseActivity.regular);
            sharedTime.setTypeface(MoovzBaseActivity.regular);
            sharedText.setTypeface(MoovzBaseActivity.regular);
            sharedTranslate.setTypeface(MoovzBaseActivity.regular);
            sharedDistance.setTypeface(MoovzBaseActivity.regular);
        }
    }

    /**
     * Adds the image layout to the center section; the view found here is what buildImage sizes
     * and loads.
     */
    public class ImageFeedViewHolder extends BaseFeedViewHolder {
        ImageView image;

        public ImageFeedViewHolder(View itemView) {
            super(itemView);
            image = View.inflate(mContext, R.layout.item_feed_image, centerLo).findViewById(R.id.feeditem_image);
        }
    }

    /**
     * Video row driven by Toro. bind stores the URI, initialize creates an ExoPlayerViewHelper for
     * it when none exists, and release drops the helper so the next initialize builds a new one.
     * Playback is muted and set to repeat once the player reports the ready state.
     */
    public class VideoFeedViewHolder extends BaseFeedViewHolder implements ToroPlayer {
        @NonNull
        private Uri mediaUri;
        ImageView image;
        ImageView imageOverlay;
        CircularProgressBar videoProgressBar;
        PlayerView video;
        ExoPlayerViewHelper helper;

        public VideoFeedViewHolder(View itemView) {
            super(itemView);
            View view = View.inflate(mContext, R.layout.item_feed_video, centerLo);
            image = view.findViewById(R.id.feeditem_image);
            imageOverlay = view.findViewById(R.id.feeditem_image_overlay);
            video = view.findViewById(R.id.feeditem_video);
            videoProgressBar = view.findViewById(R.id.feeditem_image_overlay_progressbar);
        }

        @Override
        public View getPlayerView() {
            return video;
        }

        @NonNull
        @Override
        public PlaybackInfo getCurrentPlaybackInfo() {
            // PlaybackInfo.SCRAP is returned while no helper exists.
            return helper != null ? helper.getLatestPlaybackInfo() : PlaybackInfo.SCRAP;
        }

        @Override
        public void initialize(@NonNull Container container, @Nullable PlaybackInfo playbackInfo) {
            // The helper is built from mediaUri, so bind must have run before the container
            // initializes this holder.
            if (helper == null) {
                helper = new ExoPlayerViewHelper(this, mediaUri);
            }
            helper.initialize(container, playbackInfo);
            // Listeners are added on every initialize call; these player-event callbacks are all
            // empty.
            helper.addPlayerEventListener(new EventListener() {
                @Override
                public void onFirstFrameRendered() {

                }

                @Override
                public void onBuffering() {

                }

                @Override
                public void onPlaying() {

                }

                @Override
                public void onPaused() {

                }

                @Override
                public void onCompleted() {

                }
            });
            // Only onPlayerStateChanged acts; the other callbacks are required by the interface
            // and left empty.
            helper.addEventListener(new Playable.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if (playbackState == 3) {//ready
                        // Muted volume and repeat-all are applied each time the ready state is
                        // reported.
                        helper.setVolumeInfo(new VolumeInfo(true, 0));
                        if (video != null && video.getPlayer() != null) {
                            video.getPlayer().setRepeatMode(Player.REPEAT_MODE_ALL);
                        }
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {

                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onSeekProcessed() {

                }

                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

                }

                @Override
                public void onRenderedFirstFrame() {

                }

                @Override
                public void onMetadata(Metadata metadata) {

                }

                @Override
                public void onCues(List<Cue> cues) {

                }
            });
        }

        @Override
        public void play() {
            if (helper != null) {
                helper.play();
            }
            // The progress bar is hidden on play and shown on pause whether or not a helper
            // exists.
            videoProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void pause() {
            if (helper != null) {
                helper.pause();
            }
            videoProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean isPlaying() {
            return helper != null && helper.isPlaying();
        }

        @Override
        public void release() {
            if (helper != null) {
                helper.release();
                // Clearing the helper makes getCurrentPlaybackInfo fall back to SCRAP and the next
                // initialize build a new helper.
                helper = null;
                videoProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean wantsToPlay() {
            // Asks to play once at least 85 percent of the player view is visible in the list.
            return ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.85;
        }

        @Override
        public int getPlayerOrder() {
            // Toro orders candidate players by adapter position.
            return getAdapterPosition();
        }

        @Override
        public String toString() {
            return "ExoPlayer{" + hashCode() + " " + getAdapterPosition() + "}";
        }

        /**
         * Only stores the URI; no player exists until initialize runs.
         */
        void bind(@NonNull Uri mediaUri) {
            this.mediaUri = mediaUri;
        }
    }

    /**
     * Adds the link preview layout to the base center section; buildUrl fills it.
     */
    public class UrlFeedViewHolder extends BaseFeedViewHolder {
        ImageView image;
        ImageView imageOverlay;
        ImageView urlIcon;
        TextView text;
        TextView textUrl;

        public UrlFeedViewHolder(View itemView) {
            super(itemView);
            View inflated = View.inflate(mContext, R.layout.item_feed_url, centerLo);
            image = inflated.findViewById(R.id.feeditem_image);
            imageOverlay = inflated.findViewById(R.id.feeditem_image_overlay);
            urlIcon = inflated.findViewById(R.id.feeditem_image_url_icon);
            text = inflated.findViewById(R.id.feeditem_text);
            textUrl = inflated.findViewById(R.id.feeditem_text_url);
            //Text Font
            text.setTypeface(MoovzBaseActivity.regular);
            textUrl.setTypeface(MoovzBaseActivity.regular);
        }
    }

    /**
     * Adds the caption and image used by view types 9 and 10.
     */
    public class ProfileImageFeedViewHolder extends BaseFeedViewHolder {
        TextView text;
        ImageView image;

        public ProfileImageFeedViewHolder(View itemView) {
            super(itemView);

            View inflated = View.inflate(mContext, R.layout.item_feed_user_newimage, centerLo);
            text = inflated.findViewById(R.id.feeditem_text);
            image = inflated.findViewById(R.id.feeditem_image);
            text.setTypeface(MoovzBaseActivity.regular);
        }
    }

    /**
     * Welcome layout with its own name, time, distance, avatar, follow, chat and menu views, added
     * to the center section; the base top section is hidden when these rows are bound.
     */
    public class WelcomeFeedViewHolder extends BaseFeedViewHolder {
        TextView userName;
        ImageView userNameIcon;
        TextView text;
        TextView textSecondary;
        TextView time;
        TextView distance;
        ImageView userImage;
        ImageView userImageFlag;
        ImageButton follow;
        ImageButton chat;
        ImageButton menu;

        public WelcomeFeedViewHolder(View itemView) {
            super(itemView);
            View inflated = View.inflate(mContext, R.layout.item_feed_welcome, centerLo);
            userName = inflated.findViewById(R.id.feeditem_name);
            userNameIcon = inflated.findViewById(R.id.feeditem_name_icon);
            text = inflated.findViewById(R.id.feeditem_text);
            textSecondary = inflated.findViewById(R.id.feeditem_text_secondary);
            time = inflated.findViewById(R.id.feeditem_time);
            distance = inflated.findViewById(R.id.feeditem_distance);
            userImage = inflated.findViewById(R.id.feeditem_user_image);
            userImageFlag = inflated.findViewById(R.id.feeditem_flag);
            follow = inflated.findViewById(R.id.feeditem_follow);
            chat = inflated.findViewById(R.id.feeditem_chat);
            menu = inflated.findViewById(R.id.feeditem_menu);

            //Text Font
            userName.setTypeface(MoovzBaseActivity.regular);
            text.setTypeface(MoovzBaseActivity.regular);
            textSecondary.setTypeface(MoovzBaseActivity.ublack);
            time.setTypeface(MoovzBaseActivity.regular);
            distance.setTypeface(MoovzBaseActivity.regular);
            inflated.setBackgroundColor(ContextCompat.getColor(mContext, com.fentenex.core.R.color.white));
        }
    }

    /**
     * Shared counterpart of VideoFeedViewHolder, placed in the nested center block. It differs in
     * three ways: with no helper it reports a new PlaybackInfo, it restarts playback from
     * onCompleted instead of setting repeat mode, and play and pause change the progress bar only
     * when a helper exists.
     */
    public class SharedVideoFeedViewHolder extends BaseSharedFeedViewHolder implements ToroPlayer {
        @NonNull
        private Uri mediaUri;
        ImageView image;
        ImageView imageOverlay;
        PlayerView video;
        CircularProgressBar videoProgressBar;
        ExoPlayerViewHelper helper;

        public SharedVideoFeedViewHolder(View itemView) {
            super(itemView);
            View inflated = View.inflate(mContext, R.layout.item_feed_video, sharedCenterLo);
            image = inflated.findViewById(R.id.feeditem_image);
            imageOverlay = inflated.findViewById(R.id.feeditem_image_overlay);
            video = inflated.findViewById(R.id.feeditem_video);
            videoProgressBar = inflated.findViewById(R.id.feeditem_image_overlay_progressbar);
        }

        @Override
        public View getPlayerView() {
            return video;
        }

        @NonNull
        @Override
        public PlaybackInfo getCurrentPlaybackInfo() {
            // With no helper this returns a new PlaybackInfo each call rather than SCRAP.
            return helper != null ? helper.getLatestPlaybackInfo() : new PlaybackInfo();
        }

        @Override
        public void initialize(@NonNull Container container, @Nullable PlaybackInfo playbackInfo) {
            if (helper == null) {
                helper = new ExoPlayerViewHelper(this, mediaUri);
            }
            helper.initialize(container, playbackInfo);
            helper.addPlayerEventListener(new EventListener() {
                @Override
                public void onFirstFrameRendered() {

                }

                @Override
                public void onBuffering() {

                }

                @Override
                public void onPlaying() {

                }

                @Override
                public void onPaused() {

                }

                @Override
                public void onCompleted() {
                    // Loops by calling play again when playback completes.
                    helper.play();
                }
            });
            helper.addEventListener(new Playable.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if (playbackState == 3) {
                        helper.setVolumeInfo(new VolumeInfo(true, 0));
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {

                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onSeekProcessed() {

                }

                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

                }

                @Override
                public void onRenderedFirstFrame() {

                }

                @Override
                public void onMetadata(Metadata metadata) {

                }

                @Override
                public void onCues(List<Cue> cues) {

                }
            });
        }

        @Override
        public void play() {
            if (helper != null) {
                helper.play();
                // The progress bar changes only when a helper exists.
                videoProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void pause() {
            if (helper != null) {
                helper.pause();
                videoProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean isPlaying() {
            return helper != null && helper.isPlaying();
        }

        @Override
        public void release() {
            if (helper != null) {
                helper.release();
                helper = null;
                videoProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean wantsToPlay() {
            return ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.85;
        }

        @Override
        public int getPlayerOrder() {
            return getAdapterPosition();
        }

        @Override
        public String toString() {
            return "ExoPlayer{" + hashCode() + " " + getAdapterPosition() + "}";
        }

        void bind(@NonNull Uri mediaUri) {
            this.mediaUri = mediaUri;
        }
    }

    /**
     * Adds the link preview layout to the nested center block; buildSharedUrl fills it.
     */
    public class SharedUrlFeedViewHolder extends BaseSharedFeedViewHolder {
        ImageView image;
        ImageView imageOverlay;
        ImageView urlIcon;
        TextView text;
        TextView textUrl;

        public SharedUrlFeedViewHolder(View itemView) {
            super(itemView);
            View inflated = View.inflate(mContext, R.layout.item_feed_url, sharedCenterLo);
            image = inflated.findViewById(R.id.feeditem_image);
            imageOverlay = inflated.findViewById(R.id.feeditem_image_overlay);
            urlIcon = inflated.findViewById(R.id.feeditem_image_url_icon);
            text = inflated.findViewById(R.id.feeditem_text);
            textUrl = inflated.findViewById(R.id.feeditem_text_url);
            //Text Font
            text.setTypeface(MoovzBaseActivity.regular);
            textUrl.setTypeface(MoovzBaseActivity.regular);

        }
    }

    /**
     * Adds the image layout to the nested center block for the embedded item's image.
     */
    public class SharedImageFeedViewHolder extends BaseSharedFeedViewHolder {
        ImageView sharedImage;

        public SharedImageFeedViewHolder(View itemView) {
            super(itemView);
            sharedImage = View.inflate(mContext, R.layout.item_feed_image, sharedCenterLo).findViewById(R.id.feeditem_image);
        }
    }

    /**
     * Welcome layout placed in the nested center block for a welcome card embedded in a share.
     */
    public class SharedWelcomeFeedViewHolder extends BaseSharedFeedViewHolder {
        TextView userName;
        ImageView userNameIcon;
        TextView text;
        TextView textSecondary;
        TextView time;
        TextView distance;
        ImageView userImage;
        ImageView userImageFlag;
        ImageButton follow;
        ImageButton chat;
        ImageButton menu;

        public SharedWelcomeFeedViewHolder(View itemView) {
            super(itemView);
            View inflated = View.inflate(mContext, R.layout.item_feed_welcome, sharedCenterLo);
            userName = inflated.findViewById(R.id.feeditem_name);
            userNameIcon = inflated.findViewById(R.id.feeditem_name_icon);
            text = inflated.findViewById(R.id.feeditem_text);
            textSecondary = inflated.findViewById(R.id.feeditem_text_secondary);
            time = inflated.findViewById(R.id.feeditem_time);
            distance = inflated.findViewById(R.id.feeditem_distance);
            userImage = inflated.findViewById(R.id.feeditem_user_image);
            userImageFlag = inflated.findViewById(R.id.feeditem_flag);
            follow = inflated.findViewById(R.id.feeditem_follow);
            chat = inflated.findViewById(R.id.feeditem_chat);
            menu = inflated.findViewById(R.id.feeditem_menu);

            //Text Font
            userName.setTypeface(MoovzBaseActivity.regular);
            text.setTypeface(MoovzBaseActivity.regular);
            textSecondary.setTypeface(MoovzBaseActivity.ublack);
            time.setTypeface(MoovzBaseActivity.regular);
            distance.setTypeface(MoovzBaseActivity.regular);
            // The embedded welcome card has a grey2 background, while the plain one is white.
            inflated.setBackgroundColor(ContextCompat.getColor(mContext, com.fentenex.core.R.color.grey2));
        }
    }

    /**
     * Birthday layout added to the base center section.
     */
    public class BirthdayFeedViewHolder extends BaseFeedViewHolder {
        TextView text;
        TextView textSecondary;
        TextView time;
        TextView distance;
        ImageView userImage;
        ImageView userImageFlag;
        ImageView gif;

        public BirthdayFeedViewHolder(View itemView) {
            super(itemView);
            View inflated = View.inflate(mContext, R.layout.item_feed_birthday, centerLo);
            text = inflated.findViewById(R.id.feeditem_text);
            textSecondary = inflated.findViewById(R.id.feeditem_text_secondary);
            time = inflated.findViewById(R.id.feeditem_time);
            distance = inflated.findViewById(R.id.feeditem_distance);
            userImage = inflated.findViewById(R.id.feeditem_user_image);
            userImageFlag = inflated.findViewById(R.id.feeditem_flag);
            gif = inflated.findViewById(R.id.feeditem_birthday_gif);
            //Text Font
            text.setTypeface(MoovzBaseActivity.regular);
            textSecondary.setTypeface(MoovzBaseActivity.regular);
            time.setTypeface(MoovzBaseActivity.regular);
            distance.setTypeface(MoovzBaseActivity.regular);
            inflated.setBackgroundColor(ContextCompat.getColor(mContext, com.fentenex.core.R.color.white));
            // The animation is loaded once when the holder is created, not on each bind.
            GlideApp.with(mContext)
                    .asGif()
                    .load(R.drawable.bg_birthday_animition)
                    .into(gif);
        }
    }

    /**
     * Birthday layout placed in the nested center block, with a grey2 background and the animation
     * loaded once at creation.
     */
    public class SharedBirthdayFeedViewHolder extends BaseSharedFeedViewHolder {
        TextView text;
        TextView textSecondary;
        TextView time;
        TextView distance;
        ImageView userImage;
        ImageView userImageFlag;
        ImageView gif;

        public SharedBirthdayFeedViewHolder(View itemView) {
            super(itemView);
            View inflated = View.inflate(mContext, R.layout.item_feed_birthday, sharedCenterLo);
            text = inflated.findViewById(R.id.feeditem_text);
            textSecondary = inflated.findViewById(R.id.feeditem_text_secondary);
            time = inflated.findViewById(R.id.feeditem_time);
            distance = inflated.findViewById(R.id.feeditem_distance);
            userImage = inflated.findViewById(R.id.feeditem_user_image);
            userImageFlag = inflated.findViewById(R.id.feeditem_flag);
            gif = inflated.findViewById(R.id.feeditem_birthday_gif);
            //Text Font
            text.setTypeface(MoovzBaseActivity.regular);
            textSecondary.setTypeface(MoovzBaseActivity.regular);
            time.setTypeface(MoovzBaseActivity.regular);
            distance.setTypeface(MoovzBaseActivity.regular);
            inflated.setBackgroundColor(ContextCompat.getColor(mContext, com.fentenex.core.R.color.grey2));
            GlideApp.with(mContext)
                    .asGif()
                    .load(R.drawable.bg_birthday_animition)
                    .into(gif);
        }
    }

    /**
     * quizAnswerAdapter is replaced on each bind by buildQuiz.
     */
    public class QuizFeedViewHolder extends BaseFeedViewHolder {
        ImageView image;
        TextView textSecondary;
        RecyclerView recyclerView;
        QuizAnswerAdapter quizAnswerAdapter;

        public QuizFeedViewHolder(View itemView) {
            super(itemView);
            View inflated = View.inflate(mContext, R.layout.item_feed_quiz, centerLo);
            image = inflated.findViewById(R.id.feeditem_image);
            recyclerView = inflated.findViewById(R.id.feeditem_quiz_recyclerview);
            textSecondary = inflated.findViewById(R.id.feeditem_quiz_text);
            //Text Font
            textSecondary.setTypeface(MoovzBaseActivity.regular);
        }
    }

    /**
     * Holder for the -2 row; buildInitial loads its animation.
     */
    public class InitialViewHolder extends RecyclerView.ViewHolder {
        ImageView initialGif;

        public InitialViewHolder(View itemView) {
            super(itemView);
            initialGif = itemView.findViewById(R.id.feeditem_initial_gif);
        }
    }

    /**
     * Holder for both suggestion rows; the HListView shows the horizontal adapter from the shared
     * slot.
     */
    public class SuggestionsViewHolder extends RecyclerView.ViewHolder {
        HListView hListView;
        TextView text;
        TextView textSecondary;
        TextView facebookButton;

        public SuggestionsViewHolder(View itemView) {
            super(itemView);
            hListView = itemView.findViewById(R.id.feeditem_main_listview);
            text = itemView.findViewById(R.id.feeditem_text);
            textSecondary = itemView.findViewById(R.id.feeditem_text_secondary);
            facebookButton = itemView.findViewById(R.id.feeditem_facebook_join);
            //Text Font
            text.setTypeface(MoovzBaseActivity.regular);
            textSecondary.setTypeface(MoovzBaseActivity.regular);
            facebookButton.setTypeface(MoovzBaseActivity.regular);
        }
    }

    /**
     * Group invite layout in the base center section; here the overlay is a TextView.
     */
    public class GroupInviteFeedViewHolder extends BaseFeedViewHolder {
        TextView text;
        ImageView image;
        TextView imageOverlay;
        Button join;

        public GroupInviteFeedViewHolder(View itemView) {
            super(itemView);
            View inflated = View.inflate(mContext, R.layout.item_feed_group_expose, centerLo);
            text = inflated.findViewById(R.id.feeditem_text);
            image = inflated.findViewById(R.id.feeditem_image);
            imageOverlay = inflated.findViewById(R.id.feeditem_image_overlay);
            join = inflated.findViewById(R.id.feeditem_join);
            //Text Font
            text.setTypeface(MoovzBaseActivity.regular);
            join.setTypeface(MoovzBaseActivity.regular);
        }
    }

    /**
     * Group invite layout in the nested center block; the group name uses the bold typeface.
     */
    public class SharedGroupInviteFeedViewHolder extends BaseSharedFeedViewHolder {
        TextView text;
        ImageView image;
        TextView imageOverlay;
        Button join;

        public SharedGroupInviteFeedViewHolder(View itemView) {
            super(itemView);
            View inflated = View.inflate(mContext, R.layout.item_feed_group_expose, sharedCenterLo);
            text = inflated.findViewById(R.id.feeditem_text);
            image = inflated.findViewById(R.id.feeditem_image);
            imageOverlay = inflated.findViewById(R.id.feeditem_image_overlay);
            join = inflated.findViewById(R.id.feeditem_join);
            //Text Font
            text.setTypeface(MoovzBaseActivity.bold);
            join.setTypeface(MoovzBaseActivity.regular);
        }
    }

    /**
     * Banner layout with its own image and text; it has no base sections.
     */
    public class BannerViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView text;

        public BannerViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.feeditem_image);
            text = itemView.findViewById(R.id.feeditem_text_secondary);
            //Text Font
            text.setTypeface(MoovzBaseActivity.regular);
        }
    }

    /**
     * Wraps the caller's header view as is; nothing is bound to it.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

}
