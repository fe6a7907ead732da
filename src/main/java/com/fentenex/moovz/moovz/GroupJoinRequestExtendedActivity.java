/*
 * Shows one pending request to join a group, passed in as a serialized GroupRequest extra, and
 * lets the viewer accept or decline it. onCreate reads the extra, then builds the action bar from
 * the group's name, member count and image, fills the requester's profile card and wires the
 * buttons. Accepting or declining sends the choice through mDataManager and hands the request back
 * to the caller with a boolean result. A horizontal gallery of the requester's extra images moves
 * one item every three seconds, driven by a Handler runnable that onResume starts and onPause
 * cancels; touches on the gallery are consumed, so only that timer moves it.
 */
package com.fentenex.moovz.moovz;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.moovz.model.GroupRequest;

import air.com.interactech.moovz.R;

public class GroupJoinRequestExtendedActivity extends MoovzBaseActivity {

    private static final String TAG = GroupJoinRequestExtendedActivity.class.getSimpleName();

    private TextView mTitle, mPostsNum, mPosts, mFollowersNum, mFollowers, mFollowingsNum, mFollowings;
    private TextView mUserName, mUserDistance, mUserDetails, mUserFollow;
    private ImageView mUserImage, mUserFlag;
    private Button mDecline, mAccept;

    private RecyclerView mGallery;
    private ProfileImageGalleryAdapter mGalleryAdapter;
    private LinearLayoutManager mGalleryLayoutManager;

    private TextView mTitleTextView, mMembers;
    private ImageView mTitleImage;

    private GroupRequest mGroupRequest;

    private Handler mImageChangeHandler;

    /**
     * Reposts itself every 3000 ms only while the app is in the foreground and online,
     * MainActivity.ISALIVE is set and the gallery has a layout manager. If any check fails it
     * stops reposting and stays stopped until the next onResume posts it again.
     * mGalleryLayoutManager is set only when there are extra images, so with none the loop ends at
     * the first tick.
     */
    private Runnable imageChangeRunnable = new Runnable() {

        // Kept as a field of the runnable but overwritten on every tick, so no state carries over
        // between runs.
        int currentPosition;

        @Override
        public void run() {

            if (mDataManager.isAppInForeground() && mDataManager.isOnline()) {

                if (MainActivity.ISALIVE) {

                    if (mGalleryLayoutManager != null && mGallery != null) {

                        currentPosition = mGalleryLayoutManager.findFirstVisibleItemPosition();
                        // Advances one item and wraps to the start. With 3 items and item 2 first
                        // visible, 3 >= 3 gives 0; with item 0 first visible it gives 1. When
                        // nothing is visible the position is RecyclerView.NO_POSITION (-1), which
                        // also leads to 0.
                        mGallery.scrollToPosition((currentPosition + 1) >= mGalleryLayoutManager.getItemCount() ? 0 : currentPosition + 1);

                        mImageChangeHandler.postDelayed(this, 3000);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupjoinrequest_extended);

        handleIntent();
        // handleIntent has already called finish(), but finish() does not end onCreate, and initUI
        // and initButtons dereference mGroupRequest, so they must be skipped here.
        if (mGroupRequest == null) {
            return;
        }

        initUI();
        initButtons();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh Handler on the main thread each time the screen resumes; the first gallery step
        // comes 3 seconds later.
        mImageChangeHandler = new Handler();
        mImageChangeHandler.postDelayed(imageChangeRunnable, 3000);
    }

    @Override
    protected void onPause() {

        // Removes every pending post of the runnable, which is what stops the auto-scroll loop
        // while the screen is not visible.
        mImageChangeHandler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Finishes without setting a result, so the caller receives the default RESULT_CANCELED and no
     * action.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    private void handleIntent() {

        // The same "GroupRequest" key is used when the request is sent back in finishWithResult.
        mGroupRequest = (GroupRequest) getIntent().getSerializableExtra("GroupRequest");

        if (mGroupRequest == null) {
            finish();
        }
    }

    /**
     * Returns the request to the caller with "Action" true for accept and false for decline, so
     * the caller can tell which request was handled. When this activity is hosted inside a parent
     * activity, the result is set on the parent instead.
     */
    private void finishWithResult(boolean action) {

        Bundle bundle = new Bundle();
        bundle.putBoolean("Action", action);
        bundle.putSerializable("GroupRequest", mGroupRequest);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        if (getParent() == null) {
            setResult(RESULT_OK, intent);
        }
        else {
            getParent().setResult(RESULT_OK, intent);
        }
        finish();
    }

    private void initUI() {

        mUserImage = (ImageView) findViewById(R.id.extendedrequest_user_image);
        mUserFlag = (ImageView) findViewById(R.id.extendedrequest_user_flag);
        mGallery = (RecyclerView) findViewById(R.id.extendedrequest_gallery);
        mUserName = (TextView) findViewById(R.id.extendedrequest_user_name);
        mUserDetails = (TextView) findViewById(R.id.extendedrequest_user_details);
        mUserDistance = (TextView) findViewById(R.id.extendedrequest_user_distance);
        mUserFollow = (TextView) findViewById(R.id.extendedrequest_user_follow);
        mTitle = (TextView) findViewById(R.id.extendedrequest_title);
        mPostsNum = (TextView) findViewById(R.id.extendedrequest_posts_num);
        mPosts = (TextView) findViewById(R.id.extendedrequest_posts);
        mFollowersNum = (TextView) findViewById(R.id.extendedrequest_followers_num);
        mFollowers = (TextView) findViewById(R.id.extendedrequest_followers);
        mFollowingsNum = (TextView) findViewById(R.id.extendedrequest_followings_num);
        mFollowings = (TextView) findViewById(R.id.extendedrequest_followings);
        mDecline = (Button) findViewById(R.id.extendedrequest_decline);
        mAccept = (Button) findViewById(R.id.extendedrequest_accept);

        mUserName.setTypeface(regular);
        mUserDetails.setTypeface(regular);
        mUserDistance.setTypeface(regular);
        mUserFollow.setTypeface(bold);
        mTitle.setTypeface(bold);
        mPostsNum.setTypeface(bold);
        mPosts.setTypeface(bold);
        mFollowersNum.setTypeface(bold);
        mFollowers.setTypeface(bold);
        mFollowingsNum.setTypeface(bold);
        mFollowings.setTypeface(bold);
        mDecline.setTypeface(regular);
        mAccept.setTypeface(regular);

        ActionBar ab = getSupportActionBar();
        // The default title is hidden because the custom view set below shows the group's name,
        // member count and image instead.
        ab.setDisplayShowTitleEnabled(false);
        ab.setElevation(0);

        LayoutInflater inflater = LayoutInflater.from(GroupJoinRequestExtendedActivity.this);
        // Inflated with no parent, so the view's size comes from the layout params passed to
        // setCustomView further down.
        View view = inflater.inflate(R.layout.actionbar_groupchat, null);

        mTitleImage = (ImageView) view.findViewById(R.id.actionbar_group_image);
        mTitleTextView = (TextView) view.findViewById(R.id.actionbar_title);
        mMembers = (TextView) view.findViewById(R.id.actionbar_text);

        mTitleTextView.setTypeface(regular);
        mMembers.setTypeface(regular);

        // Falls back to empty text when the group has no name.
        mTitleTextView.setText((mGroupRequest != null && mGroupRequest.getGroup().getGroupName() != null) ? mGroupRequest.getGroup().getGroupName() : "");

        // Fills the x_members format string with the group's member count.
        mMembers.setText((mGroupRequest != null && mGroupRequest.getGroup() != null) ? String.format(getString(R.string.x_members), mGroupRequest.getGroup().getMembersNum()) : "");

        // Both the group id and the image file name are needed to build the image path; if either
        // is empty a bundled group background is shown and nothing is loaded.
        if (TextUtils.isEmpty(mGroupRequest.getGroup().getGroupId()) || TextUtils.isEmpty(mGroupRequest.getGroup().getImageUrl())) {
            mTitleImage.setImageResource(R.drawable.bg_info_group);
        }
        else {

            // Path is the stored base URL, then the segment from getURLRelParam(4), then
            // groupId/imageName, then the suffix from getURLEnding("image"). The profile icon is
            // shown while loading and on failure, and the result is cropped to a circle.
            GlideApp
                    .with(this)
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_feed)
                    .placeholder(R.drawable.ic_profileimage_feed)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .circleCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + mGroupRequest.getGroup().getGroupId() + "/" + mGroupRequest.getGroup().getImageUrl() + getURLEnding("image"))
                    .into(mTitleImage);
        }

        ab.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        ab.setDisplayShowCustomEnabled(true);

        if (mGroupRequest.getProfile() != null) {

            mUserName.setText(mGroupRequest.getProfile().getNickname());
            // Builds "age, city , country". For example, age 28 with city Lyon gives "28, Lyon , "
            // followed by the country name. With an empty city the city part is dropped, giving
            // "28, " plus the country name.
            mUserDetails.setText(mGroupRequest.getProfile().getAge() + ", " + (TextUtils.isEmpty(mGroupRequest.getProfile().getCityName()) ? "" : (mGroupRequest.getProfile().getCityName() + " , ")) + mDataManager.getCountryName(mGroupRequest.getProfile().getCountryCode()));

            if (!TextUtils.isEmpty(mGroupRequest.getProfile().getDistance())) {
                mUserDistance.setText(mGroupRequest.getProfile().getDistance());
                mUserDistance.setVisibility(View.VISIBLE);
            }
            else {
                mUserDistance.setVisibility(View.GONE);
            }

            // A requester who is already followed gets a disabled button reading "following", so
            // they cannot be followed twice from here.
            mUserFollow.setEnabled(!mGroupRequest.getProfile().isFavorite());
            mUserFollow.setText(getString(!mGroupRequest.getProfile().isFavorite() ? R.string.follow : R.string.following));

            // Looks up a drawable named after the lowercase country code. getIdentifier returns 0
            // when no such resource exists, and then the lgbt drawable is shown instead.
            int drawable = getResources().getIdentifier("drawable/" + mGroupRequest.getProfile().getCountryCodeLower(), null, this.getPackageName());
            mUserFlag.setImageResource(drawable > 0 ? drawable : R.drawable.lgbt);

            // Both the user id and the picture id are needed for the picture path; without them
            // the bundled profile icon is used.
            if (TextUtils.isEmpty(mGroupRequest.getProfile().getUserId()) || TextUtils.isEmpty(mGroupRequest.getProfile().getPictureId())) {
                mUserImage.setImageResource(R.drawable.ic_profileimage_feed);
            }
            else {

                GlideApp
                        .with(this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url", "") + mGroupRequest.getProfile().getUserId() + "/profile/" + mGroupRequest.getProfile().getPictureId() + "_r80.png")
                        .into(mUserImage);
            }

            mPostsNum.setText(String.valueOf(mGroupRequest.getProfile().getPosts()));
            mFollowersNum.setText(String.valueOf(mGroupRequest.getProfile().getFollowers()));
            mFollowingsNum.setText(String.valueOf(mGroupRequest.getProfile().getFollowing()));
        }

        // The adapter and layout manager are created only when the request carries extra images.
        // Otherwise the gallery stays empty, and the auto-scroll runnable stops on its first tick
        // because mGalleryLayoutManager is null.
        if (mGroupRequest.getXtraImages() != null && mGroupRequest.getXtraImages().size() > 0) {

            mGalleryAdapter = new ProfileImageGalleryAdapter();
            mGalleryLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            mGallery.setLayoutManager(mGalleryLayoutManager);
            mGallery.setAdapter(mGalleryAdapter);
        }
    }

    private void initButtons() {

        mUserFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mGroupRequest.getProfile() != null) {

                    // Plays a sound and sends the follow request, then updates the button at once
                    // without waiting for a server reply, so a failed request still shows
                    // "following".
                    mDataManager.playSound(5, 1);

                    mDataManager.requestProfileFollow(mGroupRequest.getProfile().getUserId(), 0);

                    mUserFollow.setEnabled(false);
                    mUserFollow.setText(getString(R.string.following));
                }
            }
        });

        mUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mGroupRequest.getProfile() == null) {
                    return;
                }
                // Opens the viewer's own profile screen when the requester's id matches the stored
                // "uid", and the general profile screen otherwise.
                Class<?> activity = mGroupRequest.getProfile().getUserId().equals(mPreferenceManager.getString("uid", "")) ? ProfileMyActivity.class : ProfileActivity.class;

                Intent subActivity = new Intent(GroupJoinRequestExtendedActivity.this, activity);
                subActivity.putExtra("Profile", mGroupRequest.getProfile());

                // The new screen scales up from the bounds of the tapped image.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                ActivityCompat.startActivity(GroupJoinRequestExtendedActivity.this, subActivity, options.toBundle());
            }
        });

        mDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mGroupRequest.getProfile() == null) {
                    return;
                }
                // Decline passes 0 as the action code, while Accept below passes 1; the result
                // sent back in finishWithResult mirrors this as false or true.
                mDataManager.requestGroupJoinAction(mGroupRequest.getGroup().getGroupId(), 0, mGroupRequest.getProfile().getUserId());
                googleAnalyticsSendEvent("GroupChat", "Request", "Decline");

                finishWithResult(false);
            }
        });

        mAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mGroupRequest.getProfile() == null) {
                    return;
                }
                // The same call as Decline but with action code 1; afterwards the screen closes
                // with a true result.
                mDataManager.requestGroupJoinAction(mGroupRequest.getGroup().getGroupId(), 1, mGroupRequest.getProfile().getUserId());
                googleAnalyticsSendEvent("GroupChat", "Request", "Accept");

                finishWithResult(true);
            }
        });

        // Consume all touches so the gallery only moves through the auto-scroll
        mGallery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Shows one cell per entry in the request's extra-image list and reports 0 items when the
     * request or the list is missing.
     */
    private class ProfileImageGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return (mGroupRequest != null && mGroupRequest.getXtraImages() != null) ? mGroupRequest.getXtraImages().size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflated with no parent, so the image's layout params are set again in
            // onBindViewHolder.
            return new ProfileImageGalleryAdapter.ProfileImagesViewHolder(getLayoutInflater().inflate(R.layout.item_image_grouprequest, null));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

            // A cell is hidden when there is no profile or its image name is empty, because the
            // image path needs the requester's user id.
            if (mGroupRequest.getProfile() != null && !TextUtils.isEmpty(mGroupRequest.getXtraImages().get(position))) {

                ProfileImagesViewHolder imageHolder = (ProfileImagesViewHolder) holder;
                imageHolder.image.setVisibility(View.VISIBLE);
                // Makes the image fill its cell before loading, since the item view was inflated
                // without a parent.
                imageHolder.image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                GlideApp
                        .with(GroupJoinRequestExtendedActivity.this)
                        .asDrawable()
                        .error(R.drawable.bg_placeholder_failed)
                        .placeholder(R.drawable.bg_placeholder_loading)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url", "") + mGroupRequest.getProfile().getUserId() + getURLRelParam(1) + mGroupRequest.getXtraImages().get(position) + ".jpg")
                        .into(imageHolder.image);
            }
            else {
                ((ProfileImagesViewHolder) holder).image.setVisibility(View.GONE);
            }

        }

        @Override
        public long getItemId(int position) {
            // Item ids are simply the positions.
            return position;
        }

        private class ProfileImagesViewHolder extends RecyclerView.ViewHolder {

            ImageView image;

            public ProfileImagesViewHolder(View view) {
                super(view);

                image = (ImageView) view.findViewById(R.id.item_image);
            }
        }
    }
}
