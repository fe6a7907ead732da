package com.fentenex.moovz.moovz;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import air.com.interactech.moovz.R;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.managers.PreferenceManager;
import com.fentenex.moovz.model.Like;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.utility.jazzylistview.JazzyListView;
import java.util.ArrayList;
import java.util.List;

/**
 * Base activity that builds the profile-list dialogs (following, followers, story viewers, group
 * members, blocked). The managers and typefaces are static, so every instance shares them. mDialog
 * and mDialogAdapter hold only the most recently opened dialog; opening another replaces both
 * references.
 */
public class MoovzBaseActivity extends AppCompatActivity {
    // Managers
    static DataManager mDataManager;
    static PreferenceManager mPreferenceManager;


    // For the profile list dialogs
    Dialog mDialog;
    private BaseAdapter mDialogAdapter;
    /**
     * Page index and loading flag are shared by all list dialogs. Each paged dialog resets them
     * when it opens, so two paged dialogs must not be active at the same time.
     */
    private short mCurrentPage;
    /**
     * Set to true by the scroll listeners right after they request more items, so later scroll
     * events send no duplicate request while it stays true. In this class only the show methods
     * clear it.
     */
    private boolean isLoadingMore;
    static Typeface bold;
    static Typeface regular;

    /**
     * A null or empty userId opens nothing. The first page is requested before the dialog exists.
     * The adapter starts empty, so the list stays blank until profiles are added through
     * updateProfileList.
     */
    public void showFollowingDialog (final String userId, int followingCount) {
        if (!TextUtils.isEmpty(userId)) {
            mCurrentPage = 0;
            isLoadingMore = false;
            googleAnalyticsSendEvent("Profile", "FollowingsPopup", null);

            mDataManager.requestProfilesFollowings(mCurrentPage, userId);

            mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            // No unblock button, no distance, no favourite marker.
            mDialogAdapter = new FollowAdapter(false, false, false);

            mDialog.setContentView(R.layout.dialog_follow);
            TextView title = (TextView) mDialog.findViewById(R.id.dialog_follow_title);
            JazzyListView followingsLv = (JazzyListView) mDialog.findViewById(R.id.dialog_follow_listview);
            ImageButton close = (ImageButton) mDialog.findViewById(R.id.dialog_follow_close);

            title.setTypeface(regular);
            title.setText(followingCount + " " + getString(R.string.following));

            followingsLv.setAdapter(mDialogAdapter);
            followingsLv.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                // onScroll fires on every scroll and layout pass. More is requested only when at
                // least 3 profiles are loaded and the last row is visible. For example, first 5 +
                // visible 5 >= total 10 triggers a request. The size check stops an empty or very
                // short list from requesting again at once.
                @Override
                public void onScroll(AbsListView view,
                                     int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    //last item visible and more load
                    if (mDialogAdapter != null &&
                            mDialogAdapter instanceof FollowAdapter &&
                            ((FollowAdapter) mDialogAdapter).getProfiles() != null &&
                            ((FollowAdapter) mDialogAdapter).getProfiles().size() >= 3 &&
                            (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        // Check if dialog is not already trying for more elements
                        if (!isLoadingMore) {
                            // Uses the shared mCurrentPage as it currently stands.
                            mDataManager.requestProfilesFollowings(mCurrentPage, userId);
                            isLoadingMore = true;
                        }
                    }
                }
            });

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });

            mDialog.show();
        }
    }

    public void showFollowersDialog (final String userId, int followersCount) {
        if (!TextUtils.isEmpty(userId)) {
            mCurrentPage = 0;
            isLoadingMore = false;
            googleAnalyticsSendEvent("Profile", "FollowersPopup", null);

            mDataManager.requestProfilesFollowers(mCurrentPage, userId);

            mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            mDialogAdapter = new FollowAdapter(false, false, false);

            mDialog.setContentView(R.layout.dialog_follow);
            TextView title = (TextView) mDialog.findViewById(R.id.dialog_follow_title);
            JazzyListView followingsLv = (JazzyListView) mDialog.findViewById(R.id.dialog_follow_listview);
            ImageButton close = (ImageButton) mDialog.findViewById(R.id.dialog_follow_close);

            title.setTypeface(regular);
            title.setText(followersCount + " " + getString(R.string.followers));

            followingsLv.setAdapter(mDialogAdapter);
            followingsLv.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view,
                                     int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    //last item visible and more load
                    if (mDialogAdapter != null &&
                            mDialogAdapter instanceof FollowAdapter &&
                            ((FollowAdapter) mDialogAdapter).getProfiles() != null &&
                            ((FollowAdapter) mDialogAdapter).getProfiles().size() >= 3 &&
                            (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        // Check if dialog is not already trying for more elements
                        if (!isLoadingMore) {
                            mDataManager.requestProfilesFollowers(mCurrentPage, userId);
                            isLoadingMore = true;
                        }
                    }
                }
            });

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });

            mDialog.show();
        }
    }

    /**
     * Only a null profileItems is rejected; storyId is not checked. The given profiles are shown
     * at once, and page 0 is requested as well. updateProfileList appends without removing
     * duplicates, so the same viewers can appear twice.
     */
    public void showStoryViewersDialog (final String storyId, List<ProfileItem> profileItems, int viewCount) {
        if (profileItems != null) {
            mCurrentPage = 0;
            isLoadingMore = false;

            // request the first page of viewers
            mDataManager.requestStoryViewers(storyId, 0);

            mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            mDialogAdapter = new FollowAdapter(false, false, false);

            mDialog.setContentView(R.layout.dialog_follow);
            TextView title = (TextView) mDialog.findViewById(R.id.dialog_follow_title);
            JazzyListView followingsLv = (JazzyListView) mDialog.findViewById(R.id.dialog_follow_listview);
            ImageButton close = (ImageButton) mDialog.findViewById(R.id.dialog_follow_close);

            title.setTypeface(regular);
            // R.string.x_views must contain one integer format specifier for viewCount.
            // String.format uses the default locale.
            title.setText(String.format(getString(R.string.x_views), viewCount));

            followingsLv.setAdapter(mDialogAdapter);
            ((FollowAdapter) mDialogAdapter).updateProfileList(profileItems);
            followingsLv.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    //last item visible and more load
                    if (mDialogAdapter != null &&
                            mDialogAdapter instanceof FollowAdapter &&
                            ((FollowAdapter) mDialogAdapter).getProfiles() != null &&
                            ((FollowAdapter) mDialogAdapter).getProfiles().size() >= 3 &&
                            (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        // Check if dialog is not already trying for more elements
                        if (!isLoadingMore) {
                            mDataManager.requestStoryViewers(storyId, mCurrentPage);
                            isLoadingMore = true;
                        }
                    }
                }
            });

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });

            mDialog.show();
        }
    }

    /**
     * Members come from a single request, and there is no scroll listener, so this list is never
     * paged. mCurrentPage is not touched here. Rows show distance and the favourite/action button.
     */
    public void showGroupMemberDialog (final String groupId, int memberCount) {
        if (!TextUtils.isEmpty(groupId)) {
            isLoadingMore = false;

            mDataManager.requestGroupMemberList(groupId);

            mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            mDialogAdapter = new FollowAdapter(false, true, true);
            mDialog.setContentView(R.layout.dialog_follow);
            TextView title = (TextView) mDialog.findViewById(R.id.dialog_follow_title);
            JazzyListView groupMembersLv = (JazzyListView) mDialog.findViewById(R.id.dialog_follow_listview);
            ImageButton close = (ImageButton) mDialog.findViewById(R.id.dialog_follow_close);

            title.setTypeface(regular);
            title.setText(memberCount + " " + getString(R.string.members));

            groupMembersLv.setAdapter(mDialogAdapter);

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });

            mDialog.show();
        }
    }

    /**
     * No id is needed because the list is fetched through requestProfilesBlocked with just a page
     * index. This is the only dialog that shows the header icon.
     */
    public void showBlockedDialog (int blockedCount) {
        mCurrentPage = 0;
        isLoadingMore = false;

        mDataManager.requestProfilesBlocked(mCurrentPage);

        mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        // showBlock gives each row an Unblock button.
        mDialogAdapter = new FollowAdapter(true, false, false);
        mDialog.setContentView(R.layout.dialog_follow);
        TextView title = (TextView) mDialog.findViewById(R.id.dialog_follow_title);
        ImageView icon = (ImageView) mDialog.findViewById(R.id.dialog_follow_icon);
        JazzyListView blockedListView = (JazzyListView) mDialog.findViewById(R.id.dialog_follow_listview);
        ImageButton close = (ImageButton) mDialog.findViewById(R.id.dialog_follow_close);

        title.setTypeface(regular);
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(R.drawable.ic_unblock_popup);
        title.setText(getString(R.string.blocked));

        blockedListView.setAdapter(mDialogAdapter);
        blockedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Last item visible and more to be loaded
                if (mDialogAdapter != null &&
                        mDialogAdapter instanceof FollowAdapter &&
                        ((FollowAdapter) mDialogAdapter).getProfiles() != null &&
                        ((FollowAdapter) mDialogAdapter).getProfiles().size() >= 3 &&
                        (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                    // Check if dialog is not already trying for more elements
                    if (!isLoadingMore) {
                        mDataManager.requestProfilesBlocked(mCurrentPage);
                        isLoadingMore = true;
                    }
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        mDialog.show();
    }

    // Relative URL path for the given content type
    public static String getURLRelParam(int type) {
        switch (type) {
            case 1:
                return "/profile/";

            case 4:
                return "groups/";

            case 3:
                return "/chat/";

            default:
                return "/feed/";
        }
    }

    /**
     * Holder shared by both adapters. Only FollowAdapter fills distance, action and lo; in
     * LickAdapter rows they stay null.
     */
    private static class LickViewHolder {
        ImageView userImage;
        ImageView flag;
        TextView name;
        TextView location;
        TextView distance;
        Button action;
        LinearLayout lo;
    }

    private class LickAdapter extends BaseAdapter {
        List<Like> licks;
        boolean showFollow;

        public LickAdapter(List<Like> licks, boolean showFollow) {
            // A null list is replaced with an empty one, so getItem, getView and updateLickList
            // can index it directly.
            this.licks = licks == null ? new ArrayList<Like>() : licks;
            this.showFollow = showFollow;
        }

        @Override
        public int getCount() {
            return licks == null ? 0 : licks.size();
        }

        @Override
        public Object getItem(int position) {
            return licks.get(position);
        }

        /**
         * Appends only likes not already present, compared by equals, and returns how many were
         * added. For example, 5 held plus 4 incoming with 2 already present gives 7 held and
         * returns 2. A null argument throws in the loop. contains is a linear scan, so a merge
         * costs held × incoming comparisons.
         */
        public int updateLickList(List<Like> licks) {
            int count = 0;
            if (this.licks != null) {
                count = this.licks.size();
            }
            for (Like like : licks) {
                if (!this.licks.contains(like)) {
                    this.licks.add(like);
                }
            }
            notifyDataSetChanged();
            return (this.licks != null ? this.licks.size() : 0) - count;
        }

        public List<Like> getLickList() {
            return this.licks == null ? new ArrayList<Like>() : this.licks;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Like like = licks.get(position);
            LickViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_lick, parent, false);

                holder = new LickViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.lick_name);
                holder.location = (TextView) convertView.findViewById(R.id.lick_location_text);
                holder.userImage = (ImageView) convertView.findViewById(R.id.lick_user_image);
                holder.flag = (ImageView) convertView.findViewById(R.id.lick_flag);

                holder.name.setTypeface(bold);
                holder.location.setTypeface(regular);

                convertView.setTag(holder);
            } else {
                holder = (LickViewHolder) convertView.getTag();
            }

            holder.name.setText(like.getUserName());
            // Shows "City , Country", or just the country name when the city is empty.
            holder.location.setText((TextUtils.isEmpty(like.getCity()) ? "" : like.getCity() + " , ") + mDataManager.getCountryName(like.getCountryCode()));

            // The flag drawable is named after the lowercase country code. getIdentifier returns 0
            // when no such drawable exists, and that selects the lgbt fallback.
            int flag = getResources().getIdentifier("drawable/" + like.getCountryCodeLower(), null, getPackageName());
            holder.flag.setImageResource(flag > 0 ? flag : R.drawable.lgbt);

            if (!TextUtils.isEmpty(like.getUserId()) && !TextUtils.isEmpty(like.getPictureId())) {
                // Avatar URL is the "s3_user_url" preference + userId + "/profile/" + pictureId +
                // "_r80.png". For example, a user u1 with picture p9 gives
                // <base>u1/profile/p9_r80.png. If the preference is unset, the base is an empty
                // string.
                GlideApp.with(MoovzBaseActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url", "") +
                                like.getUserId() + "/profile/" + like.getPictureId() + "_r80.png")
                        .into(holder.userImage);
            } else {
                // Must be set explicitly: a recycled row would otherwise keep the previous user's
                // image.
                holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
            }

            return convertView;
        }
    }

    private class FollowAdapter extends BaseAdapter {
        boolean showFollow;
        /**
         * Initialised here and never reassigned in this class, so getProfiles never returns null.
         * updateProfileList appends as-is; a null argument throws from addAll.
         */
        List<ProfileItem> profiles = new ArrayList<>();
        boolean showBlock;
        boolean showDistance;
        boolean showIsFavorite;

        public FollowAdapter(boolean showBlock, boolean showDistance, boolean showIsFavorite) {
            this.showBlock = showBlock;
            this.showDistance = showDistance;
            this.showIsFavorite = showIsFavorite;
        }

        public List<ProfileItem> getProfiles() {
            return this.profiles;
        }

        @Override
        public int getCount() {
            return profiles == null ? 0 : profiles.size();
        }

        @Override
        public Object getItem(int position) {
            return profiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void updateProfileList(List<ProfileItem> profiles) {
            this.profiles.addAll(profiles);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ProfileItem profile = profiles.get(position);
            LickViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_follower, parent, false);

                holder = new LickViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.lick_name);
                holder.lo = (LinearLayout) convertView.findViewById(R.id.item_lick_lo);
                holder.location = (TextView) convertView.findViewById(R.id.lick_location_text);
                holder.distance = (TextView) convertView.findViewById(R.id.lick_distance_text);
                holder.userImage = (ImageView) convertView.findViewById(R.id.lick_user_image);
                holder.flag = (ImageView) convertView.findViewById(R.id.lick_flag);
                holder.action = (Button) convertView.findViewById(R.id.lick_action);

                holder.name.setTypeface(bold);
                holder.location.setTypeface(regular);
                holder.distance.setTypeface(regular);
                holder.action.setTypeface(regular);

                convertView.setTag(holder);
            } else {
                holder = (LickViewHolder) convertView.getTag();
            }

            holder.name.setText(profile.getNickname());
            holder.location.setText((TextUtils.isEmpty(profile.getCityName()) ? "" : profile.getCityName() + " , ") + mDataManager.getCountryName(profile.getCountryCode()));

            // Shown only when distance is enabled and non-empty. Otherwise the view is set to
            // GONE, so a recycled row never shows a stale distance.
            if (showDistance && !TextUtils.isEmpty(profile.getDistance())) {
                holder.distance.setVisibility(View.VISIBLE);
                holder.distance.setText(profile.getDistance());
            } else {
                holder.distance.setVisibility(View.GONE);
            }

            int flag = getResources().getIdentifier("drawable/" + profile.getCountryCodeLower(), null, getPackageName());
            holder.flag.setImageResource(flag > 0 ? flag : R.drawable.lgbt);

            if (!TextUtils.isEmpty(profile.getUserId()) && !TextUtils.isEmpty(profile.getPictureId())) {
                GlideApp.with(MoovzBaseActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url", "") +
                                profile.getUserId() + "/profile/" + profile.getPictureId() + "_r80.png")
                        .into(holder.userImage);
            } else {
                holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
            }

            // Re-bound on every getView because rows are recycled. Opens the own-profile screen
            // when the row's userId equals the stored "uid", otherwise the public profile screen.
            holder.lo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent pIntent = new Intent(MoovzBaseActivity.this,
                            profile.getUserId().equals(mPreferenceManager.getString("uid", "")) ?
                                    ProfileMyActivity.class : ProfileActivity.class);
                    // ProfileItem goes into the Intent as an extra, so it must stay Parcelable or
                    // Serializable.
                    pIntent.putExtra("Profile", profile);
                    // The new screen scales up from the tapped row's bounds.
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, v.getLeft(),
                            v.getTop(), v.getWidth(), v.getHeight());
                    ActivityCompat.startActivity(MoovzBaseActivity.this, pIntent, options.toBundle());
                }
            });

            // The button is visible only in block mode or favourite mode.
            holder.action.setVisibility(!showBlock && !showIsFavorite ? View.GONE : View.VISIBLE);

            // The favourite style takes precedence: a favourite profile in block mode gets no
            // Unblock text or listener.
            if (profile.isFavorite()) {
                holder.action.setBackgroundResource(R.drawable.ic_popup_members_followme);
            } else if (showBlock) {
                holder.action.setBackgroundColor(ContextCompat.getColor(MoovzBaseActivity.this, R.color.secondary));
                holder.action.setText(getString(R.string.unblock));
                holder.action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is removed locally straight after the request is sent, without
                        // waiting for a server response. remove(Object) drops the first equal
                        // profile.
                        mDataManager.requestProfileUnBlock(profile.getUserId());
                        profile.setBlocked(false);
                        profiles.remove(profile);
                        notifyDataSetChanged();
                    }
                });
            }



            return convertView;
        }
    }

    private void initButtons() {

    }

    /**
     * 2 maps to active, 3 to posts, 4 to friends; any other value falls back to followers.
     * getFeedBadgeRes uses the same codes for the post-sized badges.
     */
    int getProfileBadgeRes(int badge) {
        switch (badge) {
            case 3:
                return R.drawable.profile_badge_posts;
            case 4:
                return R.drawable.profile_badge_friends;
            case 2:
                return R.drawable.profile_badge_active;
            default:
                return R.drawable.profile_badge_followers;
        }
    }

    int getFeedBadgeRes(int badge) {
        switch (badge) {
            case 3:
                return R.drawable.post_badge_posts;
            case 4:
                return R.drawable.post_badge_friends;
            case 2:
                return R.drawable.post_badge_active;
            default:
                return R.drawable.post_badge_followers;
        }
    }
}
