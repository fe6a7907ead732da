package com.fentenex.moovz.moovz;

import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import air.com.interactech.moovz.R;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.FeedItem;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Screen that shows a single feed item at full size, plus a shared item when there is one. It
 * implements the spyglass mention interfaces for its text input.
 */
public class ExtendedFeedItemActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private FeedItem mFeedItem;
    private boolean mIsMine;

    /**
     * Container for the views of this screen's own feed item. sharedCenterLo holds the views of
     * the item it shares.
     */
    private LinearLayout centerLo;
    private LinearLayout sharedCenterLo;
    /**
     * Holds the edited time if the item was edited, otherwise the created time, for the last
     * welcome card built.
     */
    private String timeString;

    private void buildSharedWelcome(final FeedItem feedItem) {
        // Because a root is passed, View.inflate attaches the layout to sharedCenterLo and returns
        // sharedCenterLo itself. The lookups below therefore search the whole container, and the
        // background colour set later applies to the container.
        View inflate = View.inflate(this, R.layout.item_feed_welcome, sharedCenterLo);
        TextView name = (TextView) inflate.findViewById(R.id.feeditem_name);
        ImageView nameIcon = (ImageView) inflate.findViewById(R.id.feeditem_name_icon);
        TextView text = (TextView) inflate.findViewById(R.id.feeditem_text);
        TextView textBelow = (TextView) inflate.findViewById(R.id.feeditem_text_secondary);
        TextView time = (TextView) inflate.findViewById(R.id.feeditem_time);
        TextView distance = (TextView) inflate.findViewById(R.id.feeditem_distance);
        ImageView picture = (ImageView) inflate.findViewById(R.id.feeditem_user_image);
        ImageView flag = (ImageView) inflate.findViewById(R.id.feeditem_flag);
        ImageButton follow = (ImageButton) inflate.findViewById(R.id.feeditem_follow);
        ImageButton message = (ImageButton) inflate.findViewById(R.id.feeditem_chat);
        ImageButton options = (ImageButton) inflate.findViewById(R.id.feeditem_menu);

        name.setTypeface(regular);
        text.setTypeface(regular);
        textBelow.setTypeface(ublack);
        distance.setTypeface(regular);

        inflate.setBackgroundColor(ContextCompat.getColor(this, com.fentenex.core.R.color.white));
        // INVISIBLE rather than GONE, so the menu button still takes up space in the header row.
        options.setVisibility(View.INVISIBLE);
        distance.setVisibility(View.GONE);
        name.setText(feedItem.getUserName());
        if (feedItem.isVerified()) {
            nameIcon.setVisibility(View.VISIBLE);
            nameIcon.setImageResource(R.drawable.icon_verified);
        }
        else if (feedItem.isInfluencer()) {
            nameIcon.setVisibility(View.VISIBLE);
            nameIcon.setImageResource(R.drawable.icon_influencer);
        }
        else {
            nameIcon.setVisibility(View.GONE);
        }
        // Tapping the badge explains what it means. Only verified and influencer accounts show the
        // icon, so the two branches match the icon choice above.
        nameIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Feed", "verified", null);
                if (feedItem.isVerified()) {
                    showGeneralDialog(getString(R.string.verified_account_for_well_known), getString(R.string.authentic_accounts), "OK", null, null, null, false);
                }
                else if (feedItem.isInfluencer()) {
                    showGeneralDialog(getString(R.string.verified_account_for_influencers), getString(R.string.authentic_accounts), "OK", null, null, null, false);
                }
            }
        });
        // This reads mFeedItem, not the feedItem parameter, so the time shown comes from this
        // screen's item.
        timeString = mFeedItem.isEdited() ? mFeedItem.getTimeEdited() : mFeedItem.getTimeCreated();
        if (!TextUtils.isEmpty(timeString)) {
            // Joda's LocalDateTime.toDate() reads the wall-clock value in the device's default
            // zone. The offset is added afterwards so the comparison and the displayed value use
            // the same shifted instant.
            long millisCreated = DataManager.FORMATTERX.parseLocalDateTime(timeString).toDate().getTime();
            long currentTime = System.currentTimeMillis();
            long millisUtc = (millisCreated + TimeZone.getDefault().getOffset(millisCreated)); // this is to compensate for utc time
            // Example: with an offset of +3600000 ms, a parsed value T is compared as T + 3600000.
            // If now minus that value is 60000 ms or less, the card shows "now" instead of a
            // relative span.
            long delta = currentTime - millisUtc;
            if (delta > 60 * 1000) {
                // Applies the same shift used in the comparison, so the relative span agrees with
                // the now/older decision.
                millisCreated += TimeZone.getDefault().getOffset(millisCreated);
                time.setText(DateUtils.getRelativeTimeSpanString(millisCreated));
            }
            else {
                time.setText(getString(R.string.now));
            }
        }
        message.setVisibility(View.GONE);
        follow.setVisibility(View.GONE);

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the name does whatever a tap on the profile picture does.
                picture.performClick();
            }
        });
        addProfileImage(picture, flag, feedItem, "_r80.png");
    }

    private void buildBirthday() {
        // As in the shared card, the returned view is centerLo itself, not the new child.
        View inflate = View.inflate(this, R.layout.item_feed_birthday, centerLo);
        TextView text = (TextView) inflate.findViewById(R.id.feeditem_text);
        TextView textBelow = (TextView) inflate.findViewById(R.id.feeditem_text_secondary);
        TextView time = (TextView) inflate.findViewById(R.id.feeditem_time);
        TextView distance = (TextView) inflate.findViewById(R.id.feeditem_distance);
        ImageView picture = (ImageView) inflate.findViewById(R.id.feeditem_user_image);
        ImageView flag = (ImageView) inflate.findViewById(R.id.feeditem_flag);
        ImageView birthdayGif = (ImageView) inflate.findViewById(R.id.feeditem_birthday_gif);

        text.setTypeface(regular);
        textBelow.setTypeface(regular);
        time.setTypeface(regular);
        distance.setTypeface(regular);

        GlideApp.with(this).asGif().load(R.drawable.bg_birthday_animition).into(birthdayGif);
        distance.setVisibility(View.GONE);
        inflate.setBackgroundColor(ContextCompat.getColor(this, com.fentenex.core.R.color.white));
        addProfileImage(picture, flag, mFeedItem, "_r160.png");
        text.setText(String.format(getString(R.string.its_username_birthday), mFeedItem.getUserName()));

        // Defaults to 1 when xData has no "gender" entry or the value fails to parse. Values other
        // than 1, 2 or 3 leave textBelow with its layout text.
        int gender = 1;
        if (mFeedItem.getxData() != null && mFeedItem.getxData().containsKey("gender") && mFeedItem.getxData().get("gender") != null) {
            try {
                gender = Integer.parseInt((String) mFeedItem.getxData().get("gender"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        switch (gender) {
            case 1:
                textBelow.setText(getString(R.string.wish_him));
                break;
            case 2:
                textBelow.setText(getString(R.string.wish_her));
                break;
            case 3:
                textBelow.setText(getString(R.string.wish_them));
                break;
        }

        if (!TextUtils.isEmpty(mFeedItem.getBirthdate())) {
            try {
                // This uses DataManager.FORMATTER. The shared birthday card parses with
                // FORMATTERUTC. A birthdate that fails to parse leaves the time view unchanged.
                Date date = DataManager.FORMATTER.parse(mFeedItem.getBirthdate());
                // The "MMM dd" month name follows the device's default locale.
                time.setText(new SimpleDateFormat("MMM dd").format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private void buildSharedBirthday(final FeedItem feedItem) {
        View inflate = View.inflate(this, R.layout.item_feed_birthday, sharedCenterLo);
        TextView text = (TextView) inflate.findViewById(R.id.feeditem_text);
        TextView textBelow = (TextView) inflate.findViewById(R.id.feeditem_text_secondary);
        TextView time = (TextView) inflate.findViewById(R.id.feeditem_time);
        TextView distance = (TextView) inflate.findViewById(R.id.feeditem_distance);
        ImageView picture = (ImageView) inflate.findViewById(R.id.feeditem_user_image);
        ImageView flag = (ImageView) inflate.findViewById(R.id.feeditem_flag);
        ImageView birthdayGif = (ImageView) inflate.findViewById(R.id.feeditem_birthday_gif);

        text.setTypeface(regular);
        textBelow.setTypeface(regular);
        time.setTypeface(regular);
        distance.setTypeface(regular);

        GlideApp.with(this).asGif().load(R.drawable.bg_birthday_animition).into(birthdayGif);
        distance.setVisibility(View.GONE);
        inflate.setBackgroundColor(ContextCompat.getColor(this, com.fentenex.core.R.color.white));
        addProfileImage(picture, flag, feedItem, "_r160.png");
        text.setText(String.format(getString(R.string.its_username_birthday), feedItem.getUserName()));

        int gender = 1;
        if (feedItem.getxData() != null && feedItem.getxData().containsKey("gender") && feedItem.getxData().get("gender") != null) {
            try {
                gender = Integer.parseInt((String) feedItem.getxData().get("gender"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        switch (gender) {
            case 1:
                textBelow.setText(getString(R.string.wish_him));
                break;
            case 2:
                textBelow.setText(getString(R.string.wish_her));
                break;
            case 3:
                textBelow.setText(getString(R.string.wish_them));
                break;
        }

        if (!TextUtils.isEmpty(feedItem.getBirthdate())) {
            try {
                // This parses with FORMATTERUTC, unlike buildBirthday, which uses FORMATTER.
                Date date = DataManager.FORMATTERUTC.parse(feedItem.getBirthdate());
                time.setText(new SimpleDateFormat("MMM dd").format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private void buildQuiz() {
        View inflate = View.inflate(this, R.layout.item_feed_quiz, centerLo);
        ImageView image = (ImageView) inflate.findViewById(R.id.feeditem_image);
        RecyclerView recyclerView = (RecyclerView) inflate.findViewById(R.id.feeditem_quiz_recyclerview);
        TextView quizText = (TextView) inflate.findViewById(R.id.feeditem_quiz_text);

        quizText.setTypeface(regular);

        QuizAnswerAdapter mAdapter = new QuizAnswerAdapter(mFeedItem.getQuizXtraData(), mFeedItem.getUserId(), new QuizAnswerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The local voted flag blocks repeat taps. It is set right after the request is
                // sent, without waiting for a response.
                if (!mFeedItem.getQuizXtraData().isVoted()) {
                    googleAnalyticsSendEvent("Quiz", mFeedItem.getId(), String.valueOf(position));
                    mDataManager.requestQuizVote(mFeedItem, position);
                    mFeedItem.getQuizXtraData().setVoted(true);
                }
            }
        });
        // Exactly three answers get three columns. Anything else, including missing quiz data or
        // answers, gets two.
        StaggeredGridLayoutManager mLayoutManager = new StaggeredGridLayoutManager(mFeedItem.getQuizXtraData() == null || mFeedItem.getQuizXtraData().getAnswers() == null || mFeedItem.getQuizXtraData().getAnswers().length != 3 ? 2 : 3 , StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);

        // The user id and the media name both form part of the URL path, so the image is shown
        // only when both are present.
        if (!TextUtils.isEmpty(mFeedItem.getUserId()) && !TextUtils.isEmpty(mFeedItem.getMediaUrl())) {
            image.setVisibility(View.VISIBLE);
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.bg_placeholder_failed)
                    .placeholder(R.drawable.bg_placeholder_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop().transition(DrawableTransitionOptions.withCrossFade())
                    .load(mPreferenceManager.getString("s3_user_url", "") + mFeedItem.getUserId() + getURLRelParam(mFeedItem.getRelevance()) + mFeedItem.getMediaUrl() + getURLEnding(mFeedItem, true))
                    .into(image);
        }
        else {
            image.setVisibility(View.GONE);
        }

        // Above 99 votes the text includes a count. That count is the total minus one, which
        // leaves out the viewer, so 150 votes gives 149. At 99 or fewer a fixed thank-you string
        // is used. Expiry switches between the ongoing and the over wording in both cases.
        quizText.setText(mFeedItem.getQuizXtraData().getTotalVotes() > 99 ? String.format(getString(mFeedItem.getQuizXtraData().isExpired() ? R.string.the_voting_is_over : R.string.you_and_x_have_voted), (mFeedItem.getQuizXtraData().getTotalVotes()- 1)) : getString(mFeedItem.getQuizXtraData().isExpired() ? R.string.the_voting_is_over_thank_to_all : R.string.thanks_for_voting));
        // The result text appears only after the user has voted or once voting has ended.
        quizText.setVisibility(mFeedItem.getQuizXtraData().isVoted() || mFeedItem.getQuizXtraData().isExpired() ? View.VISIBLE : View.GONE);
    }

    private void buildGroupInvite() {
        View inflate = View.inflate(this, R.layout.item_feed_group_expose, centerLo);
        TextView text = (TextView) inflate.findViewById(R.id.feeditem_text);
        ImageView picture = (ImageView) inflate.findViewById(R.id.feeditem_image);
        TextView averageRank = (TextView) inflate.findViewById(R.id.feeditem_image_overlay);
        Button join = (Button) inflate.findViewById(R.id.feeditem_join);

        // Nothing below is filled in when the item has no group info, so the layout keeps its
        // defaults.
        text.setTypeface(bold);
        join.setTypeface(regular);

        if (mFeedItem.getGroupInfo() != null) {
            text.setText(mFeedItem.getGroupInfo().getGroupName());
            if (!TextUtils.isEmpty(mFeedItem.getGroupInfo().getGroupId()) && !TextUtils.isEmpty(mFeedItem.getGroupInfo().getImageUrl())) {
                GlideApp.with(this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop().transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + mFeedItem.getGroupInfo().getGroupId() + "/" + mFeedItem.getGroupInfo().getImageUrl() + ".jpg")
                        .into(picture);
            }
            else {
                picture.setImageResource(R.drawable.bg_info_group);
            }
            // After a join request, the picture is tinted, the overlay is shown and the button is
            // disabled with the sent-request text.
            if (mFeedItem.getGroupInfo().isAskedToJoin()) {
                picture.setColorFilter(ContextCompat.getColor(this, R.color.primary), PorterDuff.Mode.MULTIPLY);
                averageRank.setVisibility(View.VISIBLE);
                join.setEnabled(false);
                join.setText(getString(R.string.you_sent_request));
            }
            else {
                picture.clearColorFilter();
                averageRank.setVisibility(View.GONE);
                join.setEnabled(true);
                join.setText(getString(R.string.join_group));
            }
            // The join button is hidden on the user's own item.
            join.setVisibility(mIsMine ? View.GONE : View.VISIBLE);
            join.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDataManager.requestGroupJoin(mFeedItem.getGroupInfo().getGroupId(), mFeedItem.getId());
                    // Marks the request locally so the sent-request state is used the next time
                    // this card is built.
                    mFeedItem.getGroupInfo().setAskedToJoin(true);
                }
            });
        }
    }

    /**
     * Same as buildGroupInvite, but for the shared item. Ownership is passed in rather than taken
     * from mIsMine, and the image uses a circle crop with the dark tint.
     */
    private void buildSharedGroupInvite(final FeedItem feedItem, boolean mIsMineThisFeedItem) {
        View inflate = View.inflate(this, R.layout.item_feed_group_expose, sharedCenterLo);
        TextView text = (TextView) inflate.findViewById(R.id.feeditem_text);
        ImageView picture = (ImageView) inflate.findViewById(R.id.feeditem_image);
        TextView averageRank = (TextView) inflate.findViewById(R.id.feeditem_image_overlay);
        Button join = (Button) inflate.findViewById(R.id.feeditem_join);

        text.setTypeface(bold);
        join.setTypeface(regular);

        if (feedItem.getGroupInfo() != null) {
            text.setText(feedItem.getGroupInfo().getGroupName());
            if (!TextUtils.isEmpty(feedItem.getGroupInfo().getGroupId()) && !TextUtils.isEmpty(feedItem.getGroupInfo().getImageUrl())) {
                GlideApp.with(this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop().transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + feedItem.getGroupInfo().getGroupId() + "/" + feedItem.getGroupInfo().getImageUrl() + ".jpg")
                        .into(picture);
            }
            else {
                picture.setImageResource(R.drawable.bg_info_group);
            }
            if (feedItem.getGroupInfo().isAskedToJoin()) {
                picture.setColorFilter(ContextCompat.getColor(this, com.fentenex.core.R.color.dark), PorterDuff.Mode.MULTIPLY);
                averageRank.setVisibility(View.VISIBLE);
                join.setEnabled(false);
                join.setText(getString(R.string.you_sent_request));
            }
            else {
                picture.clearColorFilter();
                averageRank.setVisibility(View.GONE);
                join.setEnabled(true);
                join.setText(getString(R.string.join_group));
            }
            join.setVisibility(mIsMineThisFeedItem ? View.GONE : View.VISIBLE);
            join.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDataManager.requestGroupJoin(feedItem.getGroupInfo().getGroupId(), feedItem.getId());
                    feedItem.getGroupInfo().setAskedToJoin(true);
                }
            });
        }
    }

}
