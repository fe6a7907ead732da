/*
 * Lets the user add text on top of a feed item being reshared, or edit the text of an existing
 * share, with @ and # autocomplete in the text field. onCreate calls handleIntent to read the
 * extras, then initUI to draw a preview of the shared item and its media-specific attachment, then
 * initButtons to wire the post action and the text watcher. Typing a query makes the
 * MentionsEditText call onQueryReceived, which posts a delayed request to mDataManager. The
 * answers come back as bus events that refill the single suggestions RecyclerView. Posting runs
 * sharePost; a later SystemEvent either finishes the activity with the posted item or restores the
 * editable state. mLinks holds the mentions and is shared by the suggestion click handler, the
 * text watcher, sharePost and handleUploadError.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.Album;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.MomentItem;
import com.fentenex.moovz.model.Moments;
import com.fentenex.core.model.Picture;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.ILinkifyHashListener;
import com.fentenex.moovz.utility.LinkifyHash;
import com.fentenex.moovz.tokenization.MoovzTokenizer;
import com.fentenex.moovz.tokenization.MoovzTokenizerConfig;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;
import com.yqritc.scalablevideoview.ScalableVideoView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves as the QueryTokenReceiver and the SuggestionsVisibilityManager of its own
 * MentionsEditText, so the library sends every detected query here and asks this class whether the
 * suggestion list is showing.
 */
public class PostShareActivity extends MoovzBaseActivity implements QueryTokenReceiver,
        SuggestionsResultListener, SuggestionsVisibilityManager {
    private static final String TAG = PostShareActivity.class.getSimpleName();

    private MentionsEditText mPostText;
    private TextView mPost;
    private SmoothProgressBar mProgressBar;
    /**
     * The user's own post being edited; only set when the intent has isEditMode true.
     */
    private FeedItem mFeedItem;
    /**
     * The item shown in the preview and, when not in edit mode, the object sent to the server;
     * sharePost writes its media type, description and country code before sending.
     */
    private FeedItem mSharedFeedItem;

    private RecyclerView mUserListView;
    /**
     * Created on the main thread in initUI, so the query runnables posted to it run on the main
     * thread; still null when onCreate returned early.
     */
    private Handler mQueryHandler;
    private PersonMentionAdapter mUserAdapter;
    /**
     * The current query with its leading @ or # removed; the runnables and the event handlers read
     * it when they run, so they always use the latest query rather than the one typed when the
     * request was scheduled.
     */
    private QueryToken mCurrentQueryToken;
    private Runnable mQueryRunnable;
    /**
     * Replaced with a new loader each time a user-suggestion event arrives.
     */
    private UserLink.PersonLoader people;
    private ScrollView mScrollLo;
    private LinearLayout mSharedPostLo;
    private LinearLayout mSharedPostAttachment;

    /**
     * Description of the edited post, copied into the text field by initUI; stays null outside
     * edit mode.
     */
    private String mInitialText;
    /**
     * Set by sharePost and cleared only by handleUploadError, so the post button does nothing
     * while a request is pending.
     */
    private boolean mIsSending;
    private boolean mIsEditMode;

    /**
     * Text length captured in beforeTextChanged so afterTextChanged can tell how many characters
     * one edit removed.
     */
    private int previousLength = 0;

    /**
     * Mentions picked from the suggestion list, each with its start and end index in the text;
     * sharePost turns them into link patterns.
     */
    private List<UserLink> mLinks;

    /**
     * Copy of mLinks taken when a send clears them, put back if the send fails.
     */
    private List<UserLink> mSentLinks;

    /**
     * Header views of the shared item preview, found once in initUI; sharedText is also read from
     * its long-click listener.
     */
    private ImageView sharedUserImage;
    TextView sharedText;
    private TextView sharedTime;
    private TextView sharedUserName;
    private RelativeLayout sharedUserLo;
    private FrameLayout sharedBadgeLO;
    private ImageView sharedBadge1;
    private ImageView sharedBadge2;
    private ImageView sharedBadge3;
    private ImageView sharedBadge4;
    private TextView sharedEdited;
    private ImageView sharedUserNameIcon;
    private ImageView sharedUserImageFlag;

    /**
     * handleIntent must run before the layout is set because it fills mSharedFeedItem; when no
     * item was passed, handleIntent has already called finish(), and returning here skips every
     * view lookup that would use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handleIntent();
        if (mSharedFeedItem == null) {
            return;
        }

        setContentView(R.layout.activity_post_share);
        initUI();
        // initButtons relies on mPost and mPostText, which initUI assigns, so the two calls keep
        // this order.
        initButtons();
    }

    /**
     * Adds no items; the post action lives in the custom action bar view built in initUI.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The home arrow hides the keyboard, runs the normal back handling, then calls finish().
        if (i == android.R.id.home){
            hideSoftKeyboard();
            onBackPressed();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen on every resume, not only on first creation.
        googleAnalyticsSendScreen("/m/NewPostShare");
    }

    @Override
    public void onDestroy() {
        // Drops a still-pending query runnable so no suggestion request starts after the activity
        // is destroyed; the null check covers the early return in onCreate, where initUI never
        // ran.
        if (mQueryHandler != null) {
            mQueryHandler.removeCallbacks(mQueryRunnable);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press, not a held repeat, closes an open suggestion list instead of
        // leaving the screen; otherwise it runs onBackPressed and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if (isDisplayingSuggestions()) {
                mUserListView.setVisibility(View.GONE);
                return false;
            } else {
                onBackPressed();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Receives hashtag search results on the main thread and installs a fresh HashtagAdapter in
     * place of whatever adapter the list had, filtered by the current query.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Moments moments) {
        if (moments != null && moments.getMoments() != null) {
            List<MomentItem> suggestions = moments.getSuggestions(mCurrentQueryToken);
            HashtagAdapter mHashtagAdapter = new HashtagAdapter(suggestions);
            mUserListView.setAdapter(mHashtagAdapter);
            // Visibility follows the size of the whole moments list, not the size of the filtered
            // suggestions.
            mUserListView.setVisibility(moments != null && moments.getMoments() != null && moments.getMoments().size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runs on the posting thread, which may not be the main thread; the send outcome cases
     * therefore move their UI work onto the UI thread with runOnUiThread.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(final SystemEvent event) {
        Log.i(TAG, "received SystemEvent " + event.getEvent() + " : " + event.getExtraData());
        switch (event.getEvent()) {
            // The extra data is a JSON array that becomes a new PersonLoader; its suggestions for
            // the current query go through onReceiveSuggestionsResult, which installs a new person
            // adapter. Malformed JSON is logged and the list stays as it was.
            case 45:
                try {
                    people = new UserLink.PersonLoader(new JSONArray(event.getExtraData()));
                    mUserAdapter.notifyDataSetChanged();
                    List<UserLink> suggestions = people.getSuggestions(mCurrentQueryToken);
                    SuggestionsResult results = new SuggestionsResult(mCurrentQueryToken, suggestions);
                    onReceiveSuggestionsResult(results, "user_link");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Send succeeded: the extra data is the posted FeedItem as JSON, which Gson turns back
            // into an object for the result.
            case 50:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Gson gson = new Gson();
                        final FeedItem postedItem = gson.fromJson(event.getExtraData(), FeedItem.class);
                        // Stamps the item with the current user's id from preferences, falling
                        // back to an empty string.
                        postedItem.setUserId(mPreferenceManager.getString("uid", ""));

                        // Counter kept in preferences and read as 0 when absent; for example a
                        // stored 4 becomes 5.
                        mPreferenceManager.setInt("post_counter", mPreferenceManager.getInt("post_counter", 0) + 1);
                        mDataManager.playSound(3, 1);

                        // Shrinks the form to 30 percent width, fades it to 0.8 and drops it by
                        // 1000 + 1500 = 2500 px over one second with an accelerating curve.
                        mScrollLo.animate()
                                .scaleX(0.3f)
                                .alpha(0.8f)
                                .translationYBy(1000 + 1500)
                                .setDuration(1000)
                                .setInterpolator(new AccelerateInterpolator())
                                .start();
                        // Created inside the UI-thread runnable, so the delayed finish runs on the
                        // main thread; the 1000 ms delay matches the animation length so the form
                        // is gone before the result is returned.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                finishWithResult(postedItem);
                            }
                        }, 1000);
                    }
                });
                break;
            // Send failed: handleUploadError re-enables the form and puts back the mentions that
            // sharePost removed, passing null as the error text.
            case 51:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleUploadError(null);
                    }
                });
                break;

            default:
                // Other event codes are handled by the base activity.
                super.onMessageEvent(event);
        }
    }

    @Override
    public void onReceiveSuggestionsResult(SuggestionsResult result, String bucket) {
        List<? extends Suggestible> suggestions = result.getSuggestions();
        mUserAdapter = new PersonMentionAdapter(result.getSuggestions());
        mUserListView.setAdapter(mUserAdapter);
    }

    @Override
    public List<String> onQueryReceived(QueryToken queryToken) {
        List<String> buckets = Arrays.asList(new String[]{"user_link"});
        if (queryToken.getTokenString().startsWith("@")) {
            mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));
            mQueryRunnable = new Runnable() {
                @Override public void run() {
                    mDataManager.requestProfileTagSuggestions(null, mCurrentQueryToken.getTokenString(), 0, 100);
                }
            };
        } else if (queryToken.getTokenString().startsWith("#")){
            mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));
            mQueryRunnable = new Runnable() {
                @Override public void run() {
                    mDataManager.requestHashtagSearch(mCurrentQueryToken.getTokenString(), 0, 100);
                }
            };
        }
        // The runnable runs after the autosuggestions_delay preference, 300 ms when unset, and
        // reads mCurrentQueryToken only at that moment.
        mQueryHandler.removeCallbacks(mQueryRunnable);
        mQueryHandler.postDelayed(mQueryRunnable, mPreferenceManager.getInt("autosuggestions_delay", 300));
        displaySuggestions(true);
        return buckets;
    }

    @Override
    public void displaySuggestions(boolean display) {
        if (display) {
            mUserListView.setVisibility(View.VISIBLE);
        } else {
            mUserListView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isDisplayingSuggestions() {
        // Also used by onKeyDown to decide whether back closes the list or leaves the screen.
        return mUserListView.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows person suggestions; the list holds Suggestible items, and only UserLink entries are
     * bound. Tapping a row inserts the mention and records it in mLinks with its position in the
     * text.
     */
    private class PersonMentionAdapter extends RecyclerView.Adapter<PersonViewHolder> {


        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public PersonMentionAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View mentionView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_user_link, parent, false);
            return new PersonViewHolder(mentionView);
        }

        @Override
        public void onBindViewHolder(PersonViewHolder holder, int position) {
            Suggestible suggestion = suggestions.get(position);
            // Any other Suggestible type returns early, leaving the row with whatever a recycled
            // holder last showed.
            if (!(suggestion instanceof UserLink)) {
                return;
            }

            final UserLink userLink = (UserLink) suggestion;

            holder.name.setText(userLink.getNickname());
            // Location reads "Country, City", with the country name resolved from the code by
            // DataManager.
            holder.location.setText(mDataManager.getCountryName(userLink.getCountryCode()) + ", " + userLink.getCity());

            // Looks up a drawable named after the lowercase country code; getIdentifier returns 0
            // when there is none, which falls back to the lgbt drawable.
            int mFlagResId = getResources().getIdentifier("drawable/" + userLink.getCountryCodeLower(), null, getPackageName());
            holder.flag.setImageResource(mFlagResId > 0 ? mFlagResId : R.drawable.lgbt);

            // Without both a user id and a picture id the default avatar is shown; otherwise the
            // URL is base + userId + "/profile/" + pictureId + "_r120.png", so user "u1" with
            // picture "p9" loads "<base>u1/profile/p9_r120.png".
            if (TextUtils.isEmpty(userLink.getUserId()) || TextUtils.isEmpty(userLink.getPictureId())) {
                holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
            } else {
                String url = mPreferenceManager.getString("s3_user_url", "") + userLink.getUserId() + "/profile/" + userLink.getPictureId() + "_r120.png";
                GlideApp.with(PostShareActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(url)
                        .into(holder.userImage);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // insertMention replaces the typed query with the mention, leaving the cursor
                    // after it; the indexes are computed from that cursor.
                    mPostText.insertMention(userLink);
                    // add startIndex for userLink
                    userLink.setStartIndex(mPostText.getSelectionStart()-1-userLink.getNickname().length());
                    userLink.setEndIndex(mPostText.getSelectionStart());
                    // The space goes in after the indexes are taken, so the recorded end does not
                    // include it.
                    mPostText.getText().insert(mPostText.getSelectionStart(), " "); // add an extra space
                    if (mLinks == null) {
                        mLinks = new ArrayList<>();
                    }
                    mLinks.add(userLink);
                    // Clears the list before hiding it, so the next query starts from an empty
                    // list until its results arrive.
                    mUserListView.setAdapter(null);
                    displaySuggestions(false);
                    mPostText.requestFocus(); //re-focus on the text view to continue typing
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }
    }

    /**
     * Static, so the regular typeface it uses must be a static field reachable from here.
     */
    private static class PersonViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView location;
        ImageView userImage;
        ImageView flag;

        public PersonViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.user_link_name);
            location = (TextView) itemView.findViewById(R.id.user_link_location);
            userImage = (ImageView) itemView.findViewById(R.id.user_link_image);
            flag = (ImageView) itemView.findViewById(R.id.user_link_flag);

            name.setTypeface(regular);
            location.setTypeface(regular);
        }
    }


    /**
     * Same shape as the person adapter, but it binds MomentItem entries; a tap inserts the hashtag
     * without adding to mLinks and without the extra space.
     */
    private class HashtagAdapter extends RecyclerView.Adapter<HashtagViewHolder> {


        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public HashtagAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public HashtagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View mentionView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_hashtag, parent, false);
            return new HashtagViewHolder(mentionView);
        }

        @Override
        public void onBindViewHolder(HashtagViewHolder holder, int position) {
            Suggestible suggestion = suggestions.get(position);
            // Other Suggestible types return early, leaving the recycled row unchanged.
            if (!(suggestion instanceof MomentItem)) {
                return;
            }

            final MomentItem hashtag = (MomentItem) suggestion;

            holder.hashtag.setText(hashtag.getHashtag());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPostText.insertMention(hashtag);
                    mUserListView.setAdapter(null);
                    displaySuggestions(false);
                    mPostText.requestFocus(); //re-focus on the text view to continue typing
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }
    }

    private static class HashtagViewHolder extends RecyclerView.ViewHolder {

        TextView hashtag;

        public HashtagViewHolder(View itemView) {
            super(itemView);
            hashtag = (TextView) itemView.findViewById(R.id.item_hashtag_text);
            hashtag.setTypeface(regular);
        }
    }

    /**
     * Returns the posted item under the "FeedItem" key with RESULT_OK. When this activity runs
     * inside a parent activity the result is set on the parent, otherwise on itself; then the
     * activity finishes.
     */
    private void finishWithResult(FeedItem feedItem){
        Bundle conData = new Bundle();
        conData.putSerializable("FeedItem", feedItem);
        Intent intent = new Intent();
        intent.putExtras(conData);
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    /**
     * In edit mode the FeedItem extra is the post being edited, and the shared item comes from it.
     * Otherwise the extra itself is the item to share. Edit mode also normalises the existing
     * mentions and keeps the old description as the starting text.
     */
    private void handleIntent(){
        Intent intent = getIntent();
        if(intent.hasExtra("isEditMode")){
            mIsEditMode = intent.getBooleanExtra("isEditMode", false);
        }
        if (intent.hasExtra("FeedItem")) {
            if (mIsEditMode) {
                mFeedItem = (FeedItem) intent.getSerializableExtra("FeedItem");
                mSharedFeedItem = mFeedItem.getSharedFeedItem();
            } else {
                mSharedFeedItem = (FeedItem) intent.getSerializableExtra("FeedItem");
            }
        }
        // finish() does not stop this method; the rest still runs, and onCreate returns early on
        // the same null check.
        if (mSharedFeedItem == null){
            finish();
        }
        if (mIsEditMode && mFeedItem != null) {
            // clean up the user links text, remove "@" symbol
            if (mFeedItem.getUserLinks() != null && mFeedItem.getUserLinks().size() > 0) {
                List<UserLink> tempList = new ArrayList<>();
                for (UserLink userLink : mFeedItem.getUserLinks()) {
                    String userLinkWithOutAt = userLink.getNickname().replaceFirst("@", "");
                    tempList.add(new UserLink(userLink.getUserId(), userLinkWithOutAt, userLink.getPictureId(), userLink.getCountryCode(), userLink.getCity(),
                            userLink.getStartIndex(), userLink.getStartIndex() + userLink.getNickname().length()));
                }
                mFeedItem.setUserLinks(tempList);
            }
            mInitialText = mFeedItem.getDescription();
        }
    }

    /**
     * Finds the editor and preview views, seeds the text and mentions in edit mode, configures the
     * tokenizer and suggestion list, and builds the custom action bar. It then fills the shared
     * item header and text with its clickable mentions, URLs and hashtags, and ends with the media
     * attachment.
     */
    private void initUI() {
        // Created here on the main thread so later query runnables run on the main thread.
        mQueryHandler = new Handler();
        mPostText = (MentionsEditText) findViewById(R.id.post_et);
        mUserListView = (RecyclerView) findViewById(R.id.post_userlist);
        mProgressBar = (SmoothProgressBar) findViewById(R.id.post_pb);
        mScrollLo = (ScrollView) findViewById(R.id.post_scroll_lo);
        mSharedPostLo = (LinearLayout) findViewById(R.id.post_inner_lo);
        mSharedPostAttachment = (LinearLayout) findViewById(R.id.post_attachment_lo);

        mPostText.setTypeface(regular);

        sharedUserLo = (RelativeLayout) findViewById(R.id.feeditem_user_lo);
        sharedUserName = (TextView) findViewById(R.id.feeditem_name);
        sharedUserImage = (ImageView) findViewById(R.id.feeditem_user_image);
        sharedUserImageFlag = (ImageView) findViewById(R.id.feeditem_flag);
        sharedEdited = (TextView) findViewById(R.id.feeditem_edited);
        sharedTime = (TextView) findViewById(R.id.feeditem_time);
        sharedUserNameIcon = (ImageView) findViewById(R.id.feeditem_name_icon);
        sharedBadgeLO = (FrameLayout) findViewById(R.id.feeditem_badges_lo);
        sharedBadge1 = (ImageView) findViewById(R.id.feeditem_badge1);
        sharedBadge2 = (ImageView) findViewById(R.id.feeditem_badge2);
        sharedBadge3 = (ImageView) findViewById(R.id.feeditem_badge3);
        sharedBadge4 = (ImageView) findViewById(R.id.feeditem_badge4);
        sharedText = (TextView) findViewById(R.id.feeditem_text);

        sharedUserName.setTypeface(regular);
        sharedEdited.setTypeface(regular);
        sharedTime.setTypeface(regular);

        sharedText.setTypeface(regular);


        // In edit mode the old description is pre-filled, the cursor moves to its end, and a space
        // is appended after it.
        if (mInitialText != null) {
            mPostText.setText(mInitialText);
            mPostText.setSelection(mPostText.getText().length());
            mPostText.append(" "); // add an extra space
        }

        // Edit mode reuses the mentions normalised in handleIntent; a new share starts with an
        // empty list.
        mLinks = mIsEditMode ? mFeedItem.getUserLinks() : new ArrayList<UserLink>();
        people = new UserLink.PersonLoader(getResources());
        // The tokenizer gets two thresholds from preferences, 2 and 4 when unset.
        MoovzTokenizerConfig.Builder builder = new MoovzTokenizerConfig.Builder();
        builder.setThresholdPrimary(mPreferenceManager.getInt("autosuggestions_user_min_key", 2));
        builder.setThresholdSecondary(mPreferenceManager.getInt("autosuggestions_hashtag_min_key", 4));
        mPostText.setTokenizer(new MoovzTokenizer(builder.build()));
        mPostText.setQueryTokenReceiver(this);
        mPostText.setSuggestionsVisibilityManager(this);


        mUserListView.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty person adapter so the list has an adapter before any query returns.
        mUserAdapter = new PersonMentionAdapter(new ArrayList<Suggestible>());
        mUserListView.setAdapter(mUserAdapter);

        // Replaces the title with a custom view whose action text, mPost, acts as the post button
        // wired in initButtons.
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);

        View v = mInflater.inflate(R.layout.actionbar_imagebutton, null);
        mPost = (TextView) v.findViewById(R.id.actionbar_action1);
        TextView mTitle = v.findViewById(R.id.actionbar_title);

        mTitle.setText(getString(R.string.share_post));
        mTitle.setVisibility(View.VISIBLE);
        mPost.setText(getString(R.string.post));
        mActionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setElevation(0);

        if (mIsEditMode) {
            mTitle.setText(getString(R.string.edit_post));
        }

        sharedUserName.setText(mSharedFeedItem.getUserName());

        // Uses the edit time for edited items, otherwise the creation time. The default zone's
        // offset at that instant is added to the parsed millis before comparing with now. Anything
        // more than 60000 ms old shows a relative span, anything newer shows the "now" string.
        // With a +2 h zone, 7,200,000 ms is added.
        String timeStampStr = mSharedFeedItem.isEdited() ? mSharedFeedItem.getTimeEdited() : mSharedFeedItem.getTimeCreated();
        if (!TextUtils.isEmpty(timeStampStr)) {
            long time = DataManager.FORMATTERX.parseLocalDateTime(timeStampStr).toDate().getTime();
            if ((System.currentTimeMillis() - (time + (TimeZone.getDefault().getOffset(time)))) > 60000) {
                sharedTime.setText(DateUtils.getRelativeTimeSpanString(time + (TimeZone.getDefault().getOffset(time))));
            } else {
                sharedTime.setText(getString(R.string.now));
            }
        }

        sharedEdited.setVisibility(mSharedFeedItem.isEdited() ? View.VISIBLE : View.GONE);

        // Verified takes precedence over influencer, and the badge row only appears when the
        // author is neither.
        if (mSharedFeedItem.isVerified()) {
            sharedUserNameIcon.setVisibility(View.VISIBLE);
            sharedBadgeLO.setVisibility(View.GONE);
            sharedUserNameIcon.setImageResource(R.drawable.icon_verified);
        } else if (mSharedFeedItem.isInfluencer()) {
            sharedUserNameIcon.setVisibility(View.VISIBLE);
            sharedBadgeLO.setVisibility(View.GONE);
            sharedUserNameIcon.setImageResource(R.drawable.icon_influencer);
        } else {
            sharedUserNameIcon.setVisibility(View.GONE);
            // Hides all four badge slots, then shows one per badge in order. Slots beyond the
            // fourth are ignored by the default case, so two badges show slots 1 and 2 only.
            if (mSharedFeedItem.getBadges() != null && mSharedFeedItem.getBadges().length > 0) {
                sharedBadgeLO.setVisibility(View.VISIBLE);
                sharedBadge1.setVisibility(View.GONE);
                sharedBadge2.setVisibility(View.GONE);
                sharedBadge3.setVisibility(View.GONE);
                sharedBadge4.setVisibility(View.GONE);
                for (int i = 0; i < mSharedFeedItem.getBadges().length; i++) {
                    switch (i) {
                        case 0:
                            sharedBadge1.setVisibility(View.VISIBLE);
                            sharedBadge1.setImageResource(getFeedBadgeRes(mSharedFeedItem.getBadges()[i]));
                            break;
                        case 1:
                            sharedBadge2.setVisibility(View.VISIBLE);
                            sharedBadge2.setImageResource(getFeedBadgeRes(mSharedFeedItem.getBadges()[i]));
                            break;
                        case 2:
                            sharedBadge3.setVisibility(View.VISIBLE);
                            sharedBadge3.setImageResource(getFeedBadgeRes(mSharedFeedItem.getBadges()[i]));
                            break;
                        case 3:
                            sharedBadge4.setVisibility(View.VISIBLE);
                            sharedBadge4.setImageResource(getFeedBadgeRes(mSharedFeedItem.getBadges()[i]));
                            break;
                        default:
                            break;
                    }
                }
                // Tapping the badges opens BadgeActivity with a scale-up animation from the tapped
                // view's bounds.
                sharedBadgeLO.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        googleAnalyticsSendEvent("Feed", "Badges", null);
                        Intent intent = new Intent(PostShareActivity.this, BadgeActivity.class);
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0,
                                0,
                                v.getWidth(), v.getHeight());
                        ActivityCompat.startActivity(PostShareActivity.this, intent, options.toBundle());
                    }
                });
            } else {
                sharedBadgeLO.setVisibility(View.GONE);
            }
        }

        // Shows a dialog matching the author's verified or influencer status; when neither
        // applies, a tap only sends the analytics event.
        sharedUserNameIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Feed", "verified", null);
                if (mSharedFeedItem.isVerified()) {
                    showGeneralDialog(getString(R.string.verified_account_for_well_known), getString(R.string.authentic_accounts),
                            "OK", null, null, null, false);
                } else if (mSharedFeedItem.isInfluencer()) {
                    showGeneralDialog(getString(R.string.verified_account_for_influencers), getString(R.string.authentic_accounts),
                            "OK", null, null, null, false);
                }
            }
        });

        // Tapping the name forwards to the avatar, which opens the profile.
        sharedUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharedUserImage.performClick();
            }
        });

        int mFlagResId = getResources().getIdentifier("drawable/" + mSharedFeedItem.getCountryCodeLower(), null, getPackageName());
        sharedUserImageFlag.setImageResource(mFlagResId > 0 ? mFlagResId : R.drawable.lgbt);

        // A picture id of the literal string "null", in any case, counts as missing, as does an
        // empty user or picture id.
        if (TextUtils.isEmpty(mSharedFeedItem.getUserId()) || TextUtils.isEmpty(mSharedFeedItem.getPictureId()) || mSharedFeedItem.getPictureId().equalsIgnoreCase("null")) {
            sharedUserImage.setImageResource(R.drawable.ic_profileimage_feed);
        } else {
            String url = mPreferenceManager.getString("s3_user_url", "") + mSharedFeedItem.getUserId() + "/" + "profile" + "/" + mSharedFeedItem.getPictureId() + "_r80.png";
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_feed)
                    .placeholder(R.drawable.ic_profileimage_feed)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .circleCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(url)
                    .into(sharedUserImage);
        }

        sharedUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current user's own id opens ProfileMyActivity and any other id opens
                // ProfileActivity, each with the shared item in the intent.
                Class targetClass = mSharedFeedItem.getUserId().equals(mPreferenceManager.getString("uid", "")) ? ProfileMyActivity.class : ProfileActivity.class;
                Intent intent = new Intent(PostShareActivity.this, targetClass);
                intent.putExtra("FeedItem", mSharedFeedItem);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0,
                        0,
                        v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(PostShareActivity.this, intent, options.toBundle());
            }
        });

        // Shows the translated text when the item is translated. The colour is primary when
        // translated, white when pinned and dark otherwise. The size is 17 sp when the original
        // description is over 40 characters and 30 sp otherwise, even when the translation is what
        // is displayed.
        if (TextUtils.isEmpty(mSharedFeedItem.getDescription())) {
            sharedText.setVisibility(View.GONE);
        } else {
            sharedText.setVisibility(View.VISIBLE);
            sharedText.setText(mSharedFeedItem.isTranslated() ? mSharedFeedItem.getTranslatedDescription() : mSharedFeedItem.getDescription());
            sharedText.setTextColor(ContextCompat.getColor(this, mSharedFeedItem.isTranslated() ? R.color.primary : mSharedFeedItem.isPinned() ? com.fentenex.core.R.color.white : com.fentenex.core.R.color.dark));
            sharedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, mSharedFeedItem.getDescription().length() > 40 ? 17 : 30);
            if (mSharedFeedItem.getUserLinks() != null && mSharedFeedItem.getUserLinks().size() > 0) {
                String mentionText = sharedText.getText().toString();
                SpannableString mentionSpannable = new SpannableString(mentionText);
                int previousEnd = 0;
                // Each nickname is searched from the end of the previous match, so repeated names
                // attach in order. In "a bob b bob" two "bob" links get 2–5 and 8–11. A nickname
                // that is not found starts at 0, with its end clipped to the text length.
                for (final UserLink link : mSharedFeedItem.getUserLinks()) {
                    String linkText = link.getNickname();
                    int start = 0;
                    if (mentionText.indexOf(linkText, previousEnd) >= 0) {
                        start = mentionText.indexOf(linkText, previousEnd);
                    }

                    int end;
                    if (start + linkText.length() <= mentionText.length()) {
                        end = start + linkText.length();
                    } else {
                        end = mentionText.length();
                    }

                    previousEnd = end;
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            googleAnalyticsSendEvent("Feed", "mention", null);
                            Class targetClass = mPreferenceManager.getString("uid", "").equals(link.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class;
                            Intent intent = new Intent(PostShareActivity.this, targetClass);
                            // Builds a minimal ProfileItem from the link's id, nickname, picture
                            // and country, with every other field zeroed, empty or false.
                            intent.putExtra("Profile", new ProfileItem(link.getUserId(), link.getNickname(), link.getPictureId(),
                                    (short) 0, (short) 0, (short) 0, 0,
                                    null, link.getCountryCode(), false, false, false, false, false, null,
                                    0, 0, null, 0, 0, 0, new int[]{}));
                            startActivity(intent);
                        }
                    };
                    mentionSpannable.setSpan(clickableSpan, start, end, 0);
                }
                sharedText.setText(mentionSpannable);
                // Without LinkMovementMethod the clickable spans would not receive taps.
                sharedText.setMovementMethod(new LinkMovementMethod());
            }

            // Web URLs and then hashtags matched by DataManager.mTagMatcher are turned into links
            // on top of the mention spans; a tapped hashtag opens MomentActivity with that tag.
            LinkifyHash.addLinks(sharedText, Linkify.WEB_URLS);
            LinkifyHash.addLinks(sharedText, DataManager.mTagMatcher, null);
            LinkifyHash.setListener(new ILinkifyHashListener() {
                @Override
                public void onHashClicked(String hash) {
                    googleAnalyticsSendEvent("Feed", "hashtag", null);
                    Intent intent = new Intent(PostShareActivity.this, MomentActivity.class);
                    intent.putExtra("HashTag", hash);
                    startActivity(intent);
                }
            });

            // A long press copies the displayed text to the clipboard and confirms with a toast;
            // returning true consumes the press.
            sharedText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", sharedText.getText());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(PostShareActivity.this, "Text Copied", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }

        // Runs last so the attachment is added beneath the header and text already filled in.
        buildAttachment();
    }

    /**
     * Wires the post action and the editor's text watcher; it needs the views assigned in initUI.
     */
    private void initButtons() {
        mPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled here and re-enabled only by handleUploadError; on success
                // the activity finishes instead.
                if (!mIsSending) {
                    mPost.setEnabled(false);
                    mProgressBar.setVisibility(View.VISIBLE);
                    sharePost();
                    hideSoftKeyboard();
                    googleAnalyticsSendEvent("Feed", "NewPostShare", null);
                }
            }
        });

        mPostText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable textt) {
                // when more than one char was deleted, drop the links starting at the cursor
                if (mLinks != null && mLinks.size() > 0 && (previousLength - textt.length()) > 1) {
                    for (int i = mLinks.size() - 1; i >= 0; i--) {
                        if (mLinks.get(i).getStartIndex() == mPostText.getSelectionStart()) {
                            mLinks.remove(i);
                        }
                    }
                }

                // Re-applies URL and hashtag links after every edit, then sets the size to 17 sp
                // above 40 characters and 30 sp otherwise.
                LinkifyHash.addLinks(textt, Linkify.WEB_URLS);
                LinkifyHash.addLinks(textt, DataManager.mTagMatcher, null);
                mPostText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textt != null && textt.length() > 40 ? 17 : 30);
            }
        });
    }

    /**
     * Locks the editor, records every hashtag in the text with DataManager, and rewrites each
     * mention that is still present into its link pattern. It then sends either an edit of the
     * user's post or a new share built from the shared item. The result arrives later as a
     * SystemEvent.
     */
    private void sharePost() {
        Log.e(TAG, "sharePost begin :");
        mPostText.setEnabled(false);
        mIsSending = true;

        String safeNthreading = mPostText.getText().toString();

        // Each tag matched by DataManager.mTagMatcher is passed to addLastHashtag in text order.
        Matcher matcher = DataManager.mTagMatcher.matcher(safeNthreading);
        while (matcher.find()) {
            mDataManager.addLastHashtag(matcher.group());
        }

        // replace each mention still present in the text with its link pattern
        if (mLinks != null && mLinks.size() > 0) {
            StringBuilder userLinksDescription = new StringBuilder(safeNthreading);
            for (int i = mLinks.size() - 1; i >= 0;  i--) {
                if (safeNthreading.contains("@" + mLinks.get(i).getNickname())) {
                    changeTagToPattern(mLinks.get(i), userLinksDescription);
                }
            }

            safeNthreading = userLinksDescription.toString();
            // A copy is kept before clearing, so handleUploadError can put the mentions back if
            // the request fails.
            mSentLinks = new ArrayList<>(mLinks);
            mLinks.clear();
        }

        // Editing changes only the description and the country code from preferences, empty when
        // unset, then calls requestEditPost with false.
        if (mIsEditMode) {
            mFeedItem.setDescription(safeNthreading.toString());
            mFeedItem.setCountryCode(mPreferenceManager.getString("country_code", ""));
            mDataManager.requestEditPost(mFeedItem, false);
        } else {

            // Each listed media type is replaced by another before sending, for example 2 becomes
            // 12, and unlisted types are left alone. The change is made on mSharedFeedItem itself,
            // so a retry after a failure sees the new value: 12 is unlisted and stays 12.
            short mediaType = this.mSharedFeedItem.getMediaType();
            switch (mediaType) {
                case 1:
                    this.mSharedFeedItem.setMediaType((short) 11);
                    break;
                case 2:
                    this.mSharedFeedItem.setMediaType((short) 12);
                    break;
                case 3:
                    this.mSharedFeedItem.setMediaType((short) 13);
                    break;
                case 4:
                    this.mSharedFeedItem.setMediaType((short) 14);
                    break;
                case 5:
                    this.mSharedFeedItem.setMediaType((short) 15);
                    break;
                case 8:
                    this.mSharedFeedItem.setMediaType((short) 22);
                    break;
                case 17:
                    this.mSharedFeedItem.setMediaType((short) 18);
                    break;
                case 20:
                    this.mSharedFeedItem.setMediaType((short) 21);
                    break;
                default:
                    break;
            }

            // The text and country code go onto the shared item object, which is then sent with
            // requestSharePost.
            this.mSharedFeedItem.setDescription(safeNthreading.toString());
            this.mSharedFeedItem.setCountryCode(mPreferenceManager.getString("country_code", ""));
            mDataManager.requestSharePost(this.mSharedFeedItem);
        }
    }

    /**
     * Undoes what a send locked, on the UI thread: shows the error message, hides the progress
     * bar, clears mIsSending, re-enables the editor and button, and appends the saved mentions
     * back to mLinks. The saved copy is then dropped so a later failure does not add the mentions
     * twice.
     */
    private void handleUploadError(final String errorType){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showShutterMessage(getString(R.string.an_error_occurred), errorType, 0, 0, null, null, null);
                mProgressBar.setVisibility(View.GONE);
                mIsSending = false;
                mPostText.setEnabled(true);
                mPost.setEnabled(true);
                if (mSentLinks != null) {
                    mLinks.addAll(mSentLinks);
                    mSentLinks = null;
                }
            }
        });

    }


    /**
     * Inflates into mSharedPostAttachment a layout chosen by the shared item's media type. Types
     * 8, 17 and 20 hide the standard header because their layouts show their own. Type 2 adds an
     * image, 5 a video thumbnail, and 3 or 4 a link card; any other type adds nothing.
     * View.inflate with a root attaches to it and returns that root, so the finds below search the
     * attachment container.
     */
    private void buildAttachment() {
        switch (this.mSharedFeedItem.getMediaType()) {
            case 8:
                sharedUserLo.setVisibility(View.GONE);
                // The local sharedEdited here is this layout's name view, not the field of the
                // same name.
                View WelcomeCommentLayout = View.inflate(this, R.layout.item_feed_welcome, mSharedPostAttachment);
                TextView sharedEdited = (TextView) WelcomeCommentLayout.findViewById(R.id.feeditem_name);
                TextView textSystemWelcome = (TextView) WelcomeCommentLayout.findViewById(R.id.feeditem_text);
                TextView mTextSystemWelcomeSecondaryText = (TextView) WelcomeCommentLayout.findViewById(R.id.feeditem_text_secondary);
                TextView timecreated = (TextView) WelcomeCommentLayout.findViewById(R.id.feeditem_time);
                ImageView nameIcon = (ImageView) WelcomeCommentLayout.findViewById(R.id.feeditem_name_icon);
                final ImageView userImageWelcome = (ImageView) WelcomeCommentLayout.findViewById(R.id.feeditem_user_image);
                ImageView userImageFlag = (ImageView) WelcomeCommentLayout.findViewById(R.id.feeditem_flag);
                ImageButton btnLove = (ImageButton) WelcomeCommentLayout.findViewById(R.id.feeditem_follow);
                ImageButton btnComment = (ImageButton) WelcomeCommentLayout.findViewById(R.id.feeditem_chat);
                ImageButton btnMenu = (ImageButton) WelcomeCommentLayout.findViewById(R.id.feeditem_menu);

                sharedEdited.setTypeface(regular);
                textSystemWelcome.setTypeface(regular);
                mTextSystemWelcomeSecondaryText.setTypeface(ublack);
                // The follow and chat buttons are removed, and the menu button is made invisible,
                // so its space stays.
                btnComment.setVisibility(View.GONE);
                btnLove.setVisibility(View.GONE);
                btnMenu.setVisibility(View.INVISIBLE);

                sharedEdited.setText(this.mSharedFeedItem.getUserName());

                if (this.mSharedFeedItem.isVerified()) {
                    nameIcon.setVisibility(View.VISIBLE);
                    nameIcon.setImageResource(R.drawable.icon_verified);
                } else if (this.mSharedFeedItem.isInfluencer()) {
                    nameIcon.setVisibility(View.VISIBLE);
                    nameIcon.setImageResource(R.drawable.icon_influencer);
                } else {
                    nameIcon.setVisibility(View.GONE);
                }

                // Same time rule as the header: more than one minute after the offset is applied
                // shows a relative span, otherwise "now".
                String timeStampStr = this.mSharedFeedItem.isEdited() ? this.mSharedFeedItem.getTimeEdited() : this.mSharedFeedItem.getTimeCreated();
                if (!TextUtils.isEmpty(timeStampStr)) {
                    long time = DataManager.FORMATTERX.parseLocalDateTime(timeStampStr).toDate().getTime();
                    if ((System.currentTimeMillis() - (time + (TimeZone.getDefault().getOffset(time)))) > 60000) {
                        timecreated.setText(DateUtils.getRelativeTimeSpanString(time + (TimeZone.getDefault().getOffset(time))));
                    } else {
                        timecreated.setText(getString(R.string.now));
                    }
                }

                nameIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        googleAnalyticsSendEvent("Feed", "verified", null);
                        if (mSharedFeedItem.isVerified()) {
                            showGeneralDialog(getString(R.string.verified_account_for_well_known), getString(R.string.authentic_accounts),
                                    "OK", null, null, null, false);
                        } else if (mSharedFeedItem.isInfluencer()) {
                            showGeneralDialog(getString(R.string.verified_account_for_influencers), getString(R.string.authentic_accounts),
                                    "OK", null, null, null, false);
                        }
                    }
                });

                sharedEdited.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userImageWelcome.performClick();
                    }
                });

                // The welcome card uses the 80 px avatar suffix.
                addProfileImage(userImageWelcome, userImageFlag, this.mSharedFeedItem, "_r80.png");
                break;
            case 17:
                sharedUserLo.setVisibility(View.GONE);
                View GroupExposeLayout = View.inflate(this, R.layout.item_feed_group_expose, mSharedPostAttachment);
                TextView textGroupExpPosedTitle = (TextView) GroupExposeLayout.findViewById(R.id.feeditem_text);
                ImageView image = (ImageView) GroupExposeLayout.findViewById(R.id.feeditem_image);
                final TextView overlayText = (TextView) GroupExposeLayout.findViewById(R.id.feeditem_image_overlay);
                Button button = (Button) GroupExposeLayout.findViewById(R.id.feeditem_join);

                textGroupExpPosedTitle.setTypeface(bold);

                // The join button is hidden, though its enabled state and text are still set
                // below.
                button.setVisibility(View.GONE);

                if (this.mSharedFeedItem.getGroupInfo() != null) {
                    textGroupExpPosedTitle.setText(this.mSharedFeedItem.getGroupInfo().getGroupName());

                    // The image URL is base + getURLRelParam(4) + groupId + "/" + imageUrl +
                    // ".jpg"; a missing id or image shows the default group background. A pending
                    // join request darkens the image with a MULTIPLY filter and shows the overlay.
                    if (TextUtils.isEmpty(this.mSharedFeedItem.getGroupInfo().getGroupId()) || TextUtils.isEmpty(this.mSharedFeedItem.getGroupInfo().getImageUrl())) {
                        image.setImageResource(R.drawable.bg_info_group);
                    } else {
                        String url = MainActivity.mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + this.mSharedFeedItem.getGroupInfo().getGroupId() + "/" + this.mSharedFeedItem.getGroupInfo().getImageUrl() + ".jpg";
                        GlideApp.with(this)
                                .asDrawable()
                                .error(R.drawable.ic_profileimage_feed)
                                .placeholder(R.drawable.ic_profileimage_feed)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .circleCrop()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .load(url)
                                .into(image);
                    }

                    if (this.mSharedFeedItem.getGroupInfo().isAskedToJoin()) {
                        image.setColorFilter(ContextCompat.getColor(this, com.fentenex.core.R.color.dark), PorterDuff.Mode.MULTIPLY);
                        overlayText.setVisibility(View.VISIBLE);
                        button.setEnabled(false);
                        button.setText(getString(R.string.you_sent_request));
                    } else {
                        image.clearColorFilter();
                        overlayText.setVisibility(View.GONE);
                        button.setEnabled(true);
                        button.setText(getString(R.string.join_group));
                    }
                }
                break;
            case 20:
                sharedUserLo.setVisibility(View.GONE);
                View BirthdayLayout = View.inflate(this, R.layout.item_feed_birthday, mSharedPostAttachment);
                ImageView imgBirth = (ImageView) BirthdayLayout.findViewById(R.id.feeditem_user_image);
                ImageView imgFlag = (ImageView) BirthdayLayout.findViewById(R.id.feeditem_flag);

                TextView textsystemBirthDay = (TextView) BirthdayLayout.findViewById(R.id.feeditem_text);
                TextView textSystemBirthDaySecondaryText = (TextView) BirthdayLayout.findViewById(R.id.feeditem_text_secondary);
                TextView textBirthdate = (TextView) BirthdayLayout.findViewById(R.id.feeditem_time);
                ImageView imageBirth = (ImageView) BirthdayLayout.findViewById(R.id.feeditem_birthday_gif);

                textsystemBirthDay.setTypeface(regular);
                textSystemBirthDaySecondaryText.setTypeface(regular);
                textBirthdate.setTypeface(regular);

                // set the background gif
                GlideApp.with(this)
                        .asGif()
                        .load(R.drawable.bg_birthday_animition)
                        .into(imageBirth);

                addProfileImage(imgBirth, imgFlag, this.mSharedFeedItem, "_r160.png");

                textsystemBirthDay.setText(String.format(getString(R.string.its_username_birthday), this.mSharedFeedItem.getUserName()));
                // Gender defaults to 1 and is replaced when xData has a "gender" string that
                // parses as an int. 1, 2 and 3 choose the him, her or them wish, and any other
                // value leaves the secondary text as the layout set it.
                int gender = 1;
                if (this.mSharedFeedItem.getxData() != null && this.mSharedFeedItem.getxData().containsKey("gender") && this.mSharedFeedItem.getxData().get("gender") != null) {
                    try {
                        gender = Integer.parseInt((String) this.mSharedFeedItem.getxData().get("gender"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                switch (gender) {
                    case 1:
                        textSystemBirthDaySecondaryText.setText(getString(R.string.wish_him));
                        break;
                    case 2:
                        textSystemBirthDaySecondaryText.setText(getString(R.string.wish_her));
                        break;
                    case 3:
                        textSystemBirthDaySecondaryText.setText(getString(R.string.wish_them));
                        break;
                    default:
                        break;
                }
                // The birthdate is parsed with DataManager.FORMATTERUTC and shown as "MMM dd" in
                // the default locale, for example "Mar 07". A parse failure leaves the field as
                // the layout set it.
                if (!TextUtils.isEmpty(this.mSharedFeedItem.getBirthdate())) {
                    try {
                        SimpleDateFormat df = new SimpleDateFormat("MMM dd");
                        Date date = DataManager.FORMATTERUTC.parse(this.mSharedFeedItem.getBirthdate());
                        String formatedDate = df.format(date);
                        textBirthdate.setText(formatedDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 2:
                View imageLayout = View.inflate(this, R.layout.item_feed_image, mSharedPostAttachment);
                ImageView image1 = (ImageView) imageLayout.findViewById(R.id.feeditem_image);
                // calcRatio picks the size class that buildImage uses to set the image height.
                int ratio1 = calcRatio(this.mSharedFeedItem.getMediaWidth(), this.mSharedFeedItem.getMediaHeight());
                buildImage(image1, this.mSharedFeedItem, ratio1);
                break;
            case 5:
                View videoLayout = View.inflate(this, R.layout.item_feed_video_extended, mSharedPostAttachment);
                final ImageView thumbnail = (ImageView) videoLayout.findViewById(R.id.feeditem_image);
                ImageView playButton = (ImageView) videoLayout.findViewById(R.id.feeditem_image_overlay);
                ScalableVideoView videoView = (ScalableVideoView) videoLayout.findViewById(R.id.feeditem_video);
                CircularProgressBar pb = (CircularProgressBar) videoLayout.findViewById(R.id.feeditem_image_overlay_progressbar);
                final Uri videoUrl = Uri.parse(mPreferenceManager.getString("s3_user_url", "") + this.mSharedFeedItem.getUserId() + getURLRelParam(this.mSharedFeedItem.getRelevance()) + this.mSharedFeedItem.getMediaUrl() + ".mp4");
                int ratio2 = calcRatio(this.mSharedFeedItem.getMediaWidth(), this.mSharedFeedItem.getMediaHeight());
                FrameLayout.LayoutParams params2 = null;
                // The thumbnail height follows the ratio: 3 gives 0.75 of the screen width, 1
                // gives 1.3 of it, and anything else gives a square. On a 1080 px screen that is
                // 810, 1404 or 1080 px.
                switch (ratio2) {
                    case 3:
                        int height1 = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.75);
                        params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height1);
                        thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        break;
                    case 1:
                        int width2 = Resources.getSystem().getDisplayMetrics().widthPixels;
                        int height2 = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 1.3);
                        params2 = new FrameLayout.LayoutParams(width2, height2);
                        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    default:
                        int height3 = Resources.getSystem().getDisplayMetrics().widthPixels;
                        params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height3);
                        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                }

                // Only the thumbnail and play icon are shown here; playback happens in
                // VideoAdsActivity when the card is tapped.
                videoView.setVisibility(View.GONE);
                thumbnail.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);

                thumbnail.setLayoutParams(params2);
                thumbnail.setImageResource(R.drawable.bg_placeholder_loading);
                GlideApp.with(this)
                        .asDrawable()
                        .error(R.drawable.bg_placeholder_failed)
                        .placeholder(R.drawable.bg_placeholder_loading)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url", "") + this.mSharedFeedItem.getUserId() + getURLRelParam(this.mSharedFeedItem.getRelevance()) + this.mSharedFeedItem.getMediaUrl() + getURLEnding(this.mSharedFeedItem, true))
                        .into(thumbnail);
                pb.setVisibility(View.GONE);
                videoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        googleAnalyticsSendEvent("Feed", "VideoClicked", null);
                        // Rebuilt at click time from base + userId + relevance part + media id +
                        // ".mp4".
                        Uri videoUrl = Uri.parse(mPreferenceManager.getString("s3_user_url", "") + mSharedFeedItem.getUserId() + getURLRelParam(mSharedFeedItem.getRelevance()) + mSharedFeedItem.getMediaUrl() + ".mp4");
                        // Increase views counter
                        mSharedFeedItem.setViewsNumber(mSharedFeedItem.getViewsNumber() + 1);

                        Intent intent = new Intent(PostShareActivity.this, VideoAdsActivity.class);
                        intent.putExtra("VideoUrl", videoUrl.toString());
                        intent.putExtra("MediaId", mSharedFeedItem.getMediaUrl());
                        intent.putExtra("FeedItemId", mSharedFeedItem.getId());
                        intent.putExtra("IsLive", false);
                        intent.putExtra("Type", 1);
                        startActivity(intent);
                    }
                });
                break;
            case 3:
            case 4:
                View urlLayout = View.inflate(this, R.layout.item_feed_url, mSharedPostAttachment);
                ImageView iv1 = (ImageView) urlLayout.findViewById(R.id.feeditem_image);
                ImageView overlayImg = (ImageView) urlLayout.findViewById(R.id.feeditem_image_overlay);
                ImageView urlIcon = (ImageView) urlLayout.findViewById(R.id.feeditem_image_url_icon);
                TextView urlTitle = (TextView) urlLayout.findViewById(R.id.feeditem_text);
                TextView urlText = (TextView) urlLayout.findViewById(R.id.feeditem_text_url);

                urlTitle.setTypeface(regular);
                urlText.setTypeface(regular);

                // Without a user id or a media id the preview image and overlay are hidden and
                // only the icon, title and address remain.
                if (TextUtils.isEmpty(this.mSharedFeedItem.getUserId()) || TextUtils.isEmpty(this.mSharedFeedItem.getMediaUrl())) {
                    iv1.setVisibility(View.GONE);
                    overlayImg.setVisibility(View.GONE);
                } else {
                    iv1.setVisibility(View.VISIBLE);
                    // youtube links get a different image height than plain links
                    int height = (int) getResources().getDimension(this.mSharedFeedItem.getMediaType() == 3 ? R.dimen.attachment_youtube_height : R.dimen.attachment_url_height);
                    FrameLayout.LayoutParams params12 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);

                    iv1.setLayoutParams(params12);
                    String url = mPreferenceManager.getString("s3_user_url", "") + this.mSharedFeedItem.getUserId() + getURLRelParam(this.mSharedFeedItem.getRelevance()) + this.mSharedFeedItem.getMediaUrl() + getURLEnding(this.mSharedFeedItem, true);

                    GlideApp.with(this)
                            .asDrawable()
                            .error(R.drawable.bg_placeholder_failed)
                            .placeholder(R.drawable.bg_placeholder_loading)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .load(url)
                            .into(iv1);
                    // The play overlay and the YouTube icon appear only for type 3; type 4 gets
                    // the plain link icon.
                    overlayImg.setVisibility(this.mSharedFeedItem.getMediaType() == 3 ? View.VISIBLE : View.GONE);
                }

                urlIcon.setImageResource(this.mSharedFeedItem.getMediaType() == 3 ? R.drawable.ic_post_youtube_logo : R.drawable.ic_post_link);
                urlTitle.setText(this.mSharedFeedItem.getMediaTitle());

                // Shows the base address that DataManager extracts from the full URL.
                urlText.setText(mDataManager.getBaseUrl(this.mSharedFeedItem.getUrl()), TextView.BufferType.SPANNABLE);

                // The whole attachment area is tappable. Type 3 opens YoutubeVideoActivity and
                // other types open the URL with ACTION_VIEW; each intent starts only if
                // DataManager reports it valid.
                mSharedPostAttachment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mSharedFeedItem.getMediaType() == 3) {
                            googleAnalyticsSendEvent("Feed", "YoutubeClicked", null);
                            Intent youtubeIntent = new Intent(PostShareActivity.this, YoutubeVideoActivity.class);
                            youtubeIntent.putExtra("Url", mSharedFeedItem.getUrl());
                            if (mDataManager.isIntentValid(youtubeIntent)) {
                                startActivity(youtubeIntent);
                            }
                        } else {
                            googleAnalyticsSendEvent("Feed", "LinkClicked", null);
                            Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                            urlIntent.setData(Uri.parse(mSharedFeedItem.getUrl()));
                            if (mDataManager.isIntentValid(urlIntent)) {
                                startActivity(urlIntent);
                            }
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Sizes the image by ratio class the same way as the video thumbnail, but with LinearLayout
     * params. It loads the picture centre-cropped, and a tap opens PicturesDisplayActivity with a
     * one-picture "Post" album.
     */
    private void buildImage(ImageView iv, final FeedItem feedItem, int ratio) {
        LinearLayout.LayoutParams params = null;
        switch (ratio) {
            case 3:
                int height1 = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.75);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height1);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            case 1:
                int height2 = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 1.3);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height2);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
            default:
                // Any ratio other than 1 or 3 gives a square image as wide as the screen.
                int height3 = Resources.getSystem().getDisplayMetrics().widthPixels;
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height3);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
        }
        iv.setLayoutParams(params);
        iv.setImageResource(R.drawable.bg_placeholder_loading);

        GlideApp.with(this)
                .asDrawable()
                .error(R.drawable.bg_placeholder_failed)
                .placeholder(R.drawable.bg_placeholder_loading)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade())
                .load(mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + getURLRelParam(feedItem.getRelevance()) + feedItem.getMediaUrl() + getURLEnding(feedItem, true))
                .into(iv);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Feed", "ImageClicked", null);
                Intent intent = new Intent(PostShareActivity.this, PicturesDisplayActivity.class);
                ArrayList<Picture> pictures = new ArrayList<>();
                pictures.add(new Picture("0", feedItem.getMediaUrl(), feedItem.getId(), feedItem.getDescription(), 1, feedItem.getCommentNumber(), feedItem.getLicksNumber(), true, feedItem.isLicked(), feedItem.getTimeCreated(), feedItem.getClassification()));
                intent.putExtra("Album", new Album("Post", feedItem.getTimeCreated(), 1, pictures));
                intent.putExtra("UID", feedItem.getUserId());
                intent.putExtra("Rel", "post");
                if (mDataManager.isIntentValid(intent)) {
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0,
                            0,
                            v.getWidth(), v.getHeight());
                    ActivityCompat.startActivity(PostShareActivity.this, intent, options.toBundle());
                }
            }
        });
    }

    /**
     * Shared by the welcome and birthday cards. It sets the country flag with the lgbt fallback
     * and loads a circle-cropped avatar whose size is chosen by pictureSuffix. A tap opens
     * ProfileMyActivity for the current user's own id, otherwise ProfileActivity, passing the
     * item.
     */
    private void addProfileImage(ImageView userImage, ImageView flagImage, final FeedItem feedItem, String pictureSuffix) {
        int mFlagResId = getResources().getIdentifier("drawable/" + feedItem.getCountryCodeLower(), null, getPackageName());
        flagImage.setImageResource(mFlagResId > 0 ? mFlagResId : R.drawable.lgbt);

        // An empty user or picture id, or a picture id equal to "null" in any case, shows the
        // default avatar instead of building a URL.
        if (TextUtils.isEmpty(feedItem.getUserId()) || TextUtils.isEmpty(feedItem.getPictureId()) || feedItem.getPictureId().equalsIgnoreCase("null")) {
            userImage.setImageResource(R.drawable.ic_profileimage_feed);
        } else {
            String url = mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + "/" + "profile" + "/" + feedItem.getPictureId() + pictureSuffix;
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_feed)
                    .placeholder(R.drawable.ic_profileimage_feed)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .circleCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(url)
                    .into(userImage);
        }
        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Class targetClass = feedItem.getUserId().equals(mPreferenceManager.getString("uid", "")) ? ProfileMyActivity.class : ProfileActivity.class;

                Intent intent = new Intent(PostShareActivity.this, targetClass);
                intent.putExtra("FeedItem", feedItem);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0,
                        0,
                        v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(PostShareActivity.this, intent, options.toBundle());
            }
        });
    }
}
