package com.fentenex.moovz.moovz;
import air.com.interactech.moovz.R;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.FeedItem;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import java.util.TimeZone;

/**
 * Shows one feed item expanded. The layout is assembled from shared sections according to the
 * item's media type.
 */
public class ExtendedFeedItemActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

	private boolean mIsMine;
	private int mGender;

	private String mMyUid;
	private FeedItem mFeedItem;

	private ViewGroup headerLo, topLo, sharedTopLo, sharedTextLo;
	private View textLo;
	private TextView sharedTitleText, headerTitle;
	private String timeString;

	private RelativeLayout likeLo;
	private GridView likeGrid;
	private TextView likeEmpty, likeOverflow;

	private LinearLayout centerLo;
	private ViewGroup sharedHeaderLo;
	private LinearLayout sharedCenterLo;

	private LickAdapter mLickAdapter;

	private void createSharedLo() {
		// The layout is attached into centerLo, and the returned root is searched for the
		// shared-post sub-containers. The cleared sharedCenterLo from a previous call is replaced
		// here.
		View view = getLayoutInflater().inflate(R.layout.item_feed_share_base, centerLo);
		sharedHeaderLo = view.findViewById(R.id.feed_repost_header);
		sharedTopLo = view.findViewById(R.id.feed_repost_top);
		sharedTextLo = view.findViewById(R.id.feed_repost_text);
		sharedCenterLo = view.findViewById(R.id.feed_repost_center);
	}

	private void updateHeaderView() {
		// With no item loaded, nothing is changed.
		if (mFeedItem == null) {
			return;
		}
		short mediaType = mFeedItem.getMediaType();
		// Both centre containers are emptied first so that a repeated call does not stack freshly
		// inflated views on the old ones.
		if (centerLo != null) {
			centerLo.removeAllViews();
		}
		if (sharedCenterLo != null) {
			sharedCenterLo.removeAllViews();
		}
		switch (mediaType) {
		case 1:
			buildTop();
			buildBottom();
			buildText();
			break;
		case 2:
			buildTop();
			buildBottom();
			buildText();
			if (!TextUtils.isEmpty(mFeedItem.getUserId()) && !TextUtils.isEmpty(mFeedItem.getMediaUrl())) {
				// With a root given, inflate attaches the layout and returns the root itself. The
				// lookup therefore searches all of centerLo, which is why it was cleared above.
				View view = View.inflate(this, R.layout.item_feed_image, centerLo);
				ImageView iv = view.findViewById(R.id.feeditem_image);
				buildImage(iv, mFeedItem);
			}
			break;
		case 5:
			buildTop();
			buildBottom();
			buildText();
			buildVideo();
			break;
		case 3:
		case 4:
			buildTop();
			buildBottom();
			buildText();
			buildUrl();
			break;
		case 9:
		case 10:
			buildTop();
			buildBottom();
			textLo.setVisibility(View.GONE);
			View view = View.inflate(this, R.layout.item_feed_user_newimage, centerLo);
			TextView text = view.findViewById(R.id.feeditem_text);
			ImageView iv = view.findViewById(R.id.feeditem_image);
			text.setTypeface(bold);
			buildImage(iv, mFeedItem);
			// Gender defaults to 1 when xData has no usable value or it fails to parse. A parsed
			// value outside 1–3 leaves the caption unset.
			int gender = 1;
			if (mFeedItem.getxData() != null && mFeedItem.getxData().containsKey("gender") && mFeedItem.getxData().get("gender") != null) {
				try {
					gender = Integer.parseInt(mFeedItem.getxData().get("gender"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			if (mediaType == 9) {
				switch (gender) {
				case 1:
					text.setText(getString(R.string.changed_his_profile_picture));
					break;
				case 2:
					text.setText(getString(R.string.changed_her_profile_picture));
					break;
				case 3:
					text.setText(getString(R.string.changed_their_profile_picture));
					break;
				}
			} else if (mediaType == 10) {
				switch (gender) {
				case 1:
					text.setText(getString(R.string.added_new_image_to_his_profile));
					break;
				case 2:
					text.setText(getString(R.string.added_new_image_to_her_profile));
					break;
				case 3:
					text.setText(getString(R.string.added_new_image_to_their_profile));
					break;
				}
			}

			break;
		case 11:
			buildTop();
			buildBottom();
			buildText();
			if (mFeedItem.getSharedFeedItem() != null) {
				createSharedLo();
				// The shared item must carry a user id, since equals is called on it. "Mine" means
				// the shared post's author is the current user.
				final boolean isMine = mFeedItem.getSharedFeedItem().getUserId().equals(mMyUid);
				buildSharedTop(mFeedItem.getSharedFeedItem(), isMine);
				buildSharedText(mFeedItem.getSharedFeedItem(), isMine);
			}
			break;
		case 12:
			buildTop();
			buildBottom();
			buildText();
			if (mFeedItem.getSharedFeedItem() != null) {
				createSharedLo();
				final boolean isMine = mFeedItem.getSharedFeedItem().getUserId().equals(mMyUid);
				buildSharedTop(mFeedItem.getSharedFeedItem(), isMine);
				buildSharedText(mFeedItem.getSharedFeedItem(), isMine);
				if (!TextUtils.isEmpty(mFeedItem.getSharedFeedItem().getUserId()) && !TextUtils.isEmpty(mFeedItem.getSharedFeedItem().getMediaUrl())) {
					View view2 = View.inflate(this, R.layout.item_feed_image, sharedCenterLo);
					ImageView iv2 = view2.findViewById(R.id.feeditem_image);
					buildImage(iv2, mFeedItem.getSharedFeedItem());
				}
			}
			break;
		case 13:
		case 14:
			buildTop();
			buildBottom();
			buildText();
			if (mFeedItem.getSharedFeedItem() != null) {
				createSharedLo();
				final boolean isMine = mFeedItem.getSharedFeedItem().getUserId().equals(mMyUid);
				buildSharedTop(mFeedItem.getSharedFeedItem(), isMine);
				buildSharedText(mFeedItem.getSharedFeedItem(), isMine);
				buildSharedUrl(mFeedItem.getSharedFeedItem());
			}
			break;
		case 15:
			buildTop();
			buildBottom();
			buildText();
			if (mFeedItem.getSharedFeedItem() != null) {
				createSharedLo();
				final boolean isMine = mFeedItem.getSharedFeedItem().getUserId().equals(mMyUid);
				buildSharedTop(mFeedItem.getSharedFeedItem(), isMine);
				buildSharedText(mFeedItem.getSharedFeedItem(), isMine);
				if (!TextUtils.isEmpty(mFeedItem.getSharedFeedItem().getUserId()) && !TextUtils.isEmpty(mFeedItem.getSharedFeedItem().getMediaUrl())) {
					buildSharedVideo(mFeedItem.getSharedFeedItem());
				}
			}
			break;
		case 8:
			// Welcome and birthday cards have no author bar or text block.
			topLo.setVisibility(View.GONE);
			textLo.setVisibility(View.GONE);
			buildBottom();
			buildWelcome();
			break;
		case 17:
			buildTop();
			buildBottom();
			buildText();
			buildGroupInvite();
			break;
		case 18:
			buildTop();
			buildBottom();
			buildText();
			if (mFeedItem.getSharedFeedItem() != null) {
				createSharedLo();
				final boolean isMine = mFeedItem.getSharedFeedItem().getUserId().equals(mMyUid);
				buildSharedTop(mFeedItem.getSharedFeedItem(), isMine);
				buildSharedText(mFeedItem.getSharedFeedItem(), isMine);
				buildSharedGroupInvite(mFeedItem.getSharedFeedItem(), isMine);
			}
			break;
		case 19:
			buildTop();
			buildBottom();
			buildText();
			if (mFeedItem.getQuizXtraData() != null) {
				buildQuiz();
			}
			// Quiz items use a dark background on every section. buildTop switches its text to
			// white for the same type.
			headerLo.setBackgroundColor(ContextCompat.getColor(this, com.fentenex.core.R.color.dark));
			topLo.setBackgroundColor(ContextCompat.getColor(this, com.fentenex.core.R.color.dark));
			textLo.setBackgroundColor(ContextCompat.getColor(this, com.fentenex.core.R.color.dark));
			centerLo.setBackgroundColor(ContextCompat.getColor(this, com.fentenex.core.R.color.dark));
			break;
		case 20:
			topLo.setVisibility(View.GONE);
			textLo.setVisibility(View.GONE);
			buildBottom();
			buildBirthday();
			break;
		case 21:
			buildTop();
			buildBottom();
			buildText();
			if (mFeedItem.getSharedFeedItem() != null) {
				createSharedLo();
				// Birthday and welcome reposts show only the embedded card, without the original's
				// top bar and text.
				sharedTopLo.setVisibility(View.GONE);
				sharedTextLo.setVisibility(View.GONE);
				buildSharedBirthday(mFeedItem.getSharedFeedItem());
			}
			break;
		case 22:
			buildTop();
			buildBottom();
			buildText();
			if (mFeedItem.getSharedFeedItem() != null) {
				createSharedLo();
				sharedTopLo.setVisibility(View.GONE);
				sharedTextLo.setVisibility(View.GONE);
				buildSharedWelcome(mFeedItem.getSharedFeedItem());
			}
			break;
		}
		// Keep this list in step with the switch cases that call createSharedLo. The shared title
		// shows only for these types.
		final boolean isShared = (mediaType == 11 ||
				mediaType == 12 ||
				mediaType == 15 ||
				mediaType == 13 ||
				mediaType == 14 ||
				mediaType == 18 ||
				mediaType == 21 ||
				mediaType == 22);

		sharedTitleText.setVisibility(isShared ? View.VISIBLE : View.GONE);

		// Only pinned items get the header, and it is labelled as trending.
		headerLo.setVisibility(mFeedItem.isPinned() ? View.VISIBLE : View.GONE);
		if (mFeedItem.isPinned()) {
			headerTitle.setText(getString(R.string.trending));
		}

		mLickAdapter = new LickAdapter();

		// The owner sees no lick section while the item has no licks. Other users see the section
		// with a gender-specific "be the first" prompt instead.
		if (mIsMine && mFeedItem.getLicksNumber() <= 0) {
			likeLo.setVisibility(View.GONE);
		} else {
			likeLo.setVisibility(View.VISIBLE);
			likeGrid.setAdapter(mLickAdapter);
			likeEmpty.setVisibility(mFeedItem.getLicksNumber() <= 0 && !mIsMine ? View.VISIBLE : View.GONE);
			// A gender outside 1–3 leaves the prompt text as it already was.
			switch (mGender) {
			case 1: // Male
				likeEmpty.setText(R.string.be_the_first_one_male);
				break;
			case 2: // Female
				likeEmpty.setText(R.string.be_the_first_one_female);
				break;
			case 3: // Non-binary
				likeEmpty.setText(R.string.be_the_first_one_non_binary);
				break;
			}
			likeOverflow.setVisibility(mFeedItem.getLicksNumber() > 6 ? View.VISIBLE : View.GONE);
			// The text is set even when the counter is hidden, where it may read zero or negative.
			// With 10 licks the grid holds six and this shows "+4".
			likeOverflow.setText("+" + (mFeedItem.getLicksNumber() - 6));
			likeOverflow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showLickDialog(mFeedItem, true, true);
				}
			});
		}

	}

	private void buildTop() {
		TextView name = topLo.findViewById(R.id.feeditem_name);
		ImageView userImage = topLo.findViewById(R.id.feeditem_user_image);
		final ImageView flag = topLo.findViewById(R.id.feeditem_flag);
		final TextView follow = topLo.findViewById(R.id.feeditem_follow);
		ImageButton menu = topLo.findViewById(R.id.feeditem_menu);
		TextView edited = topLo.findViewById(R.id.feeditem_edited);
		TextView time = topLo.findViewById(R.id.feeditem_time);
		TextView distance = topLo.findViewById(R.id.feeditem_distance);
		final ImageView name_icon = topLo.findViewById(R.id.feeditem_name_icon);
		FrameLayout badgesLo = topLo.findViewById(R.id.feeditem_badges_lo);
		ImageView badge1 = topLo.findViewById(R.id.feeditem_badge1);
		ImageView badge2 = topLo.findViewById(R.id.feeditem_badge2);
		ImageView badge3 = topLo.findViewById(R.id.feeditem_badge3);
		ImageView badge4 = topLo.findViewById(R.id.feeditem_badge4);

		name.setTypeface(regular);
		edited.setTypeface(regular);
		time.setTypeface(regular);
		follow.setTypeface(bold);
		distance.setTypeface(regular);

		// Menu and distance are never shown on this screen.
		menu.setVisibility(View.GONE);
		distance.setVisibility(View.GONE);
		if (mFeedItem.getMediaType() == 19) {
			name.setTextColor(ContextCompat.getColor(this, com.fentenex.core.R.color.white));
			edited.setTextColor(ContextCompat.getColor(this, com.fentenex.core.R.color.white));
			time.setTextColor(ContextCompat.getColor(this, com.fentenex.core.R.color.white));
		}
		name.setText(mFeedItem.getUserName());
		// Edited items show the edit time rather than the creation time. An empty time leaves the
		// label untouched.
		timeString = mFeedItem.isEdited() ? mFeedItem.getTimeEdited() : mFeedItem.getTimeCreated();
		if (!TextUtils.isEmpty(timeString)) {
			long timestampCreate = DataManager.FORMATTERX.parseLocalDateTime(timeString).toDate().getTime();
			// The parsed time is shifted by the default zone's offset at that instant, and the
			// same shifted value feeds both the one-minute check and the relative label. With a
			// +1h zone, 3600000 ms is added. Anything under 60000 ms old shows "now".
			if (System.currentTimeMillis() - (timestampCreate + TimeZone.getDefault().getOffset(timestampCreate)) > 60000) {
				time.setText(DateUtils.getRelativeTimeSpanString(timestampCreate + TimeZone.getDefault().getOffset(timestampCreate)));
			} else {
				time.setText(getString(R.string.now));
			}
		}
		edited.setVisibility(mFeedItem.isEdited() ? View.VISIBLE : View.GONE);
		// Badges are hidden up front and appear only when the author is neither verified nor an
		// influencer.
		badgesLo.setVisibility(View.GONE);
		if (mFeedItem.isVerified()) {
			name_icon.setImageResource(R.drawable.icon_verified);
		} else if (mFeedItem.isInfluencer()) {
			name_icon.setImageResource(R.drawable.icon_influencer);
		} else {
			name_icon.setImageDrawable(null);
			if (mFeedItem.getBadges() != null && mFeedItem.getBadges().length > 0) {
				badgesLo.setVisibility(View.VISIBLE);
				// All four slots are reset so badges from an earlier build do not linger. Only the
				// first four badges can be shown, and any more are ignored.
				badge1.setVisibility(View.GONE);
				badge2.setVisibility(View.GONE);
				badge3.setVisibility(View.GONE);
				badge4.setVisibility(View.GONE);
				for (int i = 0; i < mFeedItem.getBadges().length; i++) {
					switch (i) {
					case 0:
						badge1.setVisibility(View.VISIBLE);
						badge1.setImageResource(getFeedBadgeRes(mFeedItem.getBadges()[i]));
						break;
					case 1:
						badge2.setVisibility(View.VISIBLE);
						badge2.setImageResource(getFeedBadgeRes(mFeedItem.getBadges()[i]));
						break;
					case 2:
						badge3.setVisibility(View.VISIBLE);
						badge3.setImageResource(getFeedBadgeRes(mFeedItem.getBadges()[i]));
						break;
					case 3:
						badge4.setVisibility(View.VISIBLE);
						badge4.setImageResource(getFeedBadgeRes(mFeedItem.getBadges()[i]));
						break;
					}
				}
				badgesLo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						googleAnalyticsSendEvent("Feed", "Badges", null);
						Intent i = new Intent(ExtendedFeedItemActivity.this, BadgeActivity.class);
						ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, v.getLeft(), v.getTop(), v.getWidth(), v.getHeight());
						ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());
					}
				});
			}
		}
		name_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				googleAnalyticsSendEvent("Feed", "verified", null);
				if (mFeedItem.isVerified()) {
					showGeneralDialog(getString(R.string.verified_account_for_well_known),
							getString(R.string.authentic_accounts),
							"OK", null, null, null, false);
				} else if (mFeedItem.isInfluencer()) {
					showGeneralDialog(getString(R.string.verified_account_for_influencers),
							getString(R.string.authentic_accounts),
							"OK", null, null, null, false);
				}
			}
		});
		// Following is offered only on pinned posts by other users. After one tap the button is
		// disabled, so each display sends at most one follow request.
		if (mFeedItem.isPinned() && !mIsMine) {
			follow.setVisibility(View.VISIBLE);
			follow.setEnabled(!(mFeedItem.isFavorite()));
			follow.setText(getString(follow.isEnabled() ? R.string.follow : R.string.following_lowercase));
			follow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					googleAnalyticsSendEvent("Feed", "Follow", "post");
					mDataManager.facebookAnalyticsSendEvent("Follow-Feed");
					mFeedItem.setFavorite(true);
					follow.setEnabled(!(mFeedItem.isFavorite()));
					follow.setText(getString(follow.isEnabled() ? R.string.follow : R.string.following_lowercase));
					mDataManager.requestProfileFollow(mFeedItem.getUserId(), 0, mFeedItem.getClassification());
					mDataManager.playSound(5, 1);
					Toast.makeText(ExtendedFeedItemActivity.this, getString(R.string.started_following), Toast.LENGTH_LONG).show();
				}
			});
		} else {
			follow.setVisibility(View.GONE);
			// The listener is cleared so a hidden button cannot act on an earlier binding.
			follow.setOnClickListener(null);
		}

		final ImageView image = userImage;
		// Tapping the name forwards to the user image, so both share the image's click behaviour.
		name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				image.performClick();
			}
		});
		addProfileImage(image, flag, mFeedItem, "_r80.png");
	}
}
