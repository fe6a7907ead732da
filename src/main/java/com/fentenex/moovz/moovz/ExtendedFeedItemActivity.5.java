package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.Like;
import com.fentenex.moovz.utility.FlipImageView;
import com.fentenex.moovz.utility.FlipImageView.OnFlipListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import org.joda.time.LocalDateTime;

/**
 * Shows a single feed post in full: its shared header, the like grid and the like, comment and
 * share bar.
 */
public class ExtendedFeedItemActivity extends MoovzBaseActivity implements
		QueryTokenReceiver, SuggestionsResultListener,
		SuggestionsVisibilityManager {

	/**
	 * Overwritten by every call to buildSharedTop, so it holds only the most recent header's time.
	 */
	private String timeString;
	
	private FeedItem mFeedItem;
	private boolean mIsMine;
	private int mGender;
	private ViewGroup sharedTopLo;
	private ViewGroup bottomLo;
	private GridView likeGrid;
	private TextView likeOverflow;
	private TextView likeEmpty;
	private LickAdapter mLickAdapter;
	private RelativeLayout likeLo;

	/**
	 * Fills in the header of a shared post: author name, time, badges,
	 * verified/influencer icon and the follow button.
	 */
	private void buildSharedTop(final FeedItem sharedFeedItem, boolean isChild) {
		final TextView mCacheName = (TextView) sharedTopLo
				.findViewById(R.id.feeditem_name);
		final ImageView mUserImage = (ImageView) sharedTopLo
				.findViewById(R.id.feeditem_user_image);
		final ImageView mFlagImageView = (ImageView) sharedTopLo
				.findViewById(R.id.feeditem_flag);
		final TextView mFollow = (TextView) sharedTopLo
				.findViewById(R.id.feeditem_follow);
		final ImageButton mOverflow = (ImageButton) sharedTopLo
				.findViewById(R.id.feeditem_menu);
		final TextView mEdited = (TextView) sharedTopLo
				.findViewById(R.id.feeditem_edited);
		final TextView mTime = (TextView) sharedTopLo
				.findViewById(R.id.feeditem_time);
		final TextView distanceTv = (TextView) sharedTopLo
				.findViewById(R.id.feeditem_distance);
		final ImageView nameIcon = (ImageView) sharedTopLo
				.findViewById(R.id.feeditem_name_icon);
		FrameLayout badgesLo = (FrameLayout) sharedTopLo
				.findViewById(R.id.feeditem_badges_lo);
		final ImageView badge1 = (ImageView) sharedTopLo
				.findViewById(R.id.feeditem_badge1);
		final ImageView badge2 = (ImageView) sharedTopLo
				.findViewById(R.id.feeditem_badge2);
		final ImageView badge3 = (ImageView) sharedTopLo
				.findViewById(R.id.feeditem_badge3);
		final ImageView badge4 = (ImageView) sharedTopLo
				.findViewById(R.id.feeditem_badge4);

		mCacheName.setTypeface(MoovzBaseActivity.regular);
		mEdited.setTypeface(MoovzBaseActivity.regular);
		mTime.setTypeface(MoovzBaseActivity.regular);
		mFollow.setTypeface(MoovzBaseActivity.bold);
		distanceTv.setTypeface(MoovzBaseActivity.regular);

		mOverflow.setVisibility(View.GONE);
		distanceTv.setVisibility(View.GONE);
		
		mCacheName.setText(sharedFeedItem.getUserName());

		// Edited posts show their edit time instead of their creation time.
		timeString = sharedFeedItem.isEdited() ? sharedFeedItem.getTimeEdited() : sharedFeedItem
				.getTimeCreated();

		// If the post has no time string, mTime keeps whatever text it already had.
		if (!TextUtils.isEmpty(timeString)) {
			LocalDateTime jodatime = DataManager.FORMATTERX.parseLocalDateTime(timeString);

			Date date = jodatime.toDate();
			long timeInMilliseconds = date.getTime();
			// The parsed instant is shifted by the device zone's offset at that moment. The same
			// shifted value drives both the one-minute check and the relative text, so they always
			// agree. With an offset of +3600000 ms, a string that parses to 12:00 counts as 13:00.
			long curTimeInMillisecs = System.currentTimeMillis()
					- (timeInMilliseconds + TimeZone.getDefault().getOffset(
							timeInMilliseconds));
			// Anything up to 60000 ms old shows "now". A time in the future gives a negative
			// difference and also shows "now".
			if (curTimeInMillisecs > 60000) {
				mTime.setText(DateUtils.getRelativeTimeSpanString(timeInMilliseconds
						+ TimeZone.getDefault().getOffset(timeInMilliseconds)));
			} else {
				mTime.setText(getString(R.string.now));
			}
		}
		mEdited.setVisibility(sharedFeedItem.isEdited() ? View.VISIBLE
				: View.GONE);
		// Verified takes precedence over influencer. Badges and the badge click handler are set up
		// only when the author is neither.
		if (sharedFeedItem.isVerified()) {
			nameIcon.setVisibility(View.VISIBLE);
			nameIcon.setImageResource(R.drawable.icon_verified);
		} else if (sharedFeedItem.isInfluencer()) {
			nameIcon.setVisibility(View.VISIBLE);
			nameIcon.setImageResource(R.drawable.icon_influencer);
		} else {
			nameIcon.setVisibility(View.GONE);
			// When getBadges() is null, the four badge views keep their previous visibility.
			if (sharedFeedItem.getBadges() != null) {
				badge1.setVisibility(View.GONE);
				badge2.setVisibility(View.GONE);
				badge3.setVisibility(View.GONE);
				badge4.setVisibility(View.GONE);
				// Only the first four badges get a view. Any further entries fall to the default
				// case and are ignored.
				for (int i = 0; i < sharedFeedItem.getBadges().length; i++) {
					switch (i) {
					case 0:
						badge1.setVisibility(View.VISIBLE);
						badge1.setImageResource(getFeedBadgeRes(sharedFeedItem
								.getBadges()[i]));
						break;
					case 1:
						badge2.setVisibility(View.VISIBLE);
						badge2.setImageResource(getFeedBadgeRes(sharedFeedItem
								.getBadges()[i]));
						break;
					case 2:
						badge3.setVisibility(View.VISIBLE);
						badge3.setImageResource(getFeedBadgeRes(sharedFeedItem
								.getBadges()[i]));
						break;
					case 3:
						badge4.setVisibility(View.VISIBLE);
						badge4.setImageResource(getFeedBadgeRes(sharedFeedItem
								.getBadges()[i]));
						break;
					default:
						break;
					}
				}
			}

			badgesLo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					googleAnalyticsSendEvent("Feed", "Badges", null);
					Intent intent = new Intent(ExtendedFeedItemActivity.this,
							BadgeActivity.class);
					ActivityOptionsCompat animationBundle = ActivityOptionsCompat
							.makeScaleUpAnimation(view, view.getLeft(),
									view.getTop(), view.getWidth(),
									view.getHeight());
					ActivityCompat.startActivity(ExtendedFeedItemActivity.this, intent,
							animationBundle.toBundle());
				}
			});
		}

		nameIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				googleAnalyticsSendEvent("Feed", "verified", null);
				if (sharedFeedItem.isVerified()) {
					showGeneralDialog(
							getString(R.string.verified_account_for_well_known),
							getString(R.string.authentic_accounts), "OK", null,
							null, null, false);
				} else if (sharedFeedItem.isInfluencer()) {
					showGeneralDialog(
							getString(R.string.verified_account_for_influencers),
							getString(R.string.authentic_accounts), "OK", null,
							null, null, false);
				}
			}
		});

		// Follow is offered only on pinned posts shown at top level, never on a child. It stays
		// disabled once the author is a favorite.
		if (sharedFeedItem.isPinned() && !isChild) {
			mFollow.setVisibility(View.VISIBLE);
			mFollow.setEnabled(!sharedFeedItem.isFavorite());
			mFollow.setText(getString(mFollow.isEnabled() ? R.string.follow
					: R.string.following_lowercase));
			mFollow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					googleAnalyticsSendEvent("Feed", "Follow", "post");
					mDataManager.facebookAnalyticsSendEvent("Follow-Feed");
					// The favorite flag is set before the button is refreshed, so the text
					// switches to "following" and further taps are blocked.
					sharedFeedItem.setFavorite(true);
					mFollow.setEnabled(!sharedFeedItem.isFavorite());
					mFollow.setText(getString(mFollow.isEnabled() ? R.string.follow
							: R.string.following_lowercase));
					mDataManager.requestProfileFollow(
							sharedFeedItem.getUserId(), 0,
							sharedFeedItem.getClassification());
					mDataManager.playSound(5, 1);
					Toast.makeText(
							ExtendedFeedItemActivity.this,
							getString(R.string.started_following),
							Toast.LENGTH_LONG).show();
				}
			});
		} else {
			mFollow.setVisibility(View.GONE);
			mFollow.setOnClickListener(null);
		}

		mCacheName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the name behaves exactly like tapping the profile image.
				mUserImage.performClick();
			}
		});

		addProfileImage(mUserImage, mFlagImageView, sharedFeedItem, "_r80.png");

	}

	/**
	 * Fills in the bottom action bar with the like, comment and share controls
	 * and their counters.
	 */
	private void buildBottom() {
		final FlipImageView likeBtn = (FlipImageView) bottomLo
				.findViewById(R.id.feeditem_like);
		final ImageButton commentBtn = (ImageButton) bottomLo
				.findViewById(R.id.feeditem_commentbottom_icon);
		final ImageButton shareBtn = (ImageButton) bottomLo
				.findViewById(R.id.feeditem_repostbottom_icon);
		final TextView likeNumberTv = (TextView) bottomLo
				.findViewById(R.id.feeditem_like_text);
		final TextView commentNumberTv = (TextView) bottomLo
				.findViewById(R.id.feeditem_comment_text);
		final TextView shareNumberTv = (TextView) bottomLo
				.findViewById(R.id.feeditem_repost_text);
		final View dividerRepost = (View) bottomLo
				.findViewById(R.id.feeditem_repost_divider);



		likeNumberTv.setTypeface(MoovzBaseActivity.regular);
		commentNumberTv.setTypeface(MoovzBaseActivity.regular);
		shareNumberTv.setTypeface(MoovzBaseActivity.regular);

		dividerRepost.setVisibility(View.VISIBLE);
		
		// Each counter is shown only when it is above zero, and hidden otherwise.
		if (mFeedItem.getLicksNumber() > 0) {
			likeNumberTv.setText(String.valueOf(mFeedItem.getLicksNumber()));
			likeNumberTv.setVisibility(View.VISIBLE);
		} else {
			likeNumberTv.setVisibility(View.GONE);
		}
		if (mFeedItem.getCommentNumber() > 0) {
			commentNumberTv.setText(String.valueOf(mFeedItem
					.getCommentNumber()));
			commentNumberTv.setVisibility(View.VISIBLE);
		} else {
			commentNumberTv.setVisibility(View.GONE);
		}
		if (mFeedItem.getSharesNumber() > 0) {
			shareNumberTv
					.setText(String.valueOf(mFeedItem.getSharesNumber()));
			shareNumberTv.setVisibility(View.VISIBLE);
		} else {
			shareNumberTv.setVisibility(View.GONE);
		}
		// The like button is locked on one's own post and on a post already liked. Only the
		// remaining case installs a flip listener.
		if (mIsMine) {
			likeBtn.setEnabled(false);
			likeBtn.setClickable(false);
			likeBtn.setAnimated(false);
			likeBtn.setOnFlipListener(null);
			likeBtn.setImageResource(R.drawable.ic_post_like_disable);
		} else if (mFeedItem.isLicked()) {
			likeBtn.setImageResource(R.drawable.ic_post_like_pressed);
			likeBtn.setEnabled(false);
			likeBtn.setClickable(false);
			likeBtn.setAnimated(false);
			likeBtn.setOnFlipListener(null);
		} else {
			likeBtn.setImageResource(R.drawable.ic_post_like);
			likeBtn.setEnabled(true);
			likeBtn.setClickable(true);
			likeBtn.setAnimated(true);
			likeBtn.setOnFlipListener(new OnFlipListener() {
				@Override
				public void onFlipStart(FlipImageView view) {
					// The listener removes itself and makes the button unclickable on the first
					// flip. This ensures one post is counted and requested only once.
					if (!mFeedItem.isLicked()) {
						likeBtn.setClickable(false);
						likeBtn.setOnFlipListener(null);
						// The count and the like list are updated locally before requestLike is
						// sent. The grid therefore shows the new like straight away.
						mFeedItem.setLicksNumber(mFeedItem
								.getLicksNumber() + 1);
						mFeedItem.setLiked(true);
						// Creates the like list on demand so the current user can be added to a
						// post with no likes yet.
						if (mFeedItem.getLikes() == null) {
							mFeedItem.setLikes(new ArrayList<Like>());
						}
						// Missing preference values fall back to empty strings rather than null.
						mFeedItem.getLikes().add(new Like(mPreferenceManager.getString("user_nickname",""), mPreferenceManager.getString("uid",""), mPreferenceManager.getString("picture_id",""), mPreferenceManager.getString("country_code",""), null));
						googleAnalyticsSendEvent("Feed",
								"LikeBtn", "post");
						mDataManager
								.facebookAnalyticsSendEvent("like");
						mDataManager.requestLike(mFeedItem);
						mDataManager.playSound(6, 1);
						// A fresh adapter is created so the grid rebuilds from the updated like
						// list.
						mLickAdapter = new LickAdapter();
						if (mIsMine && mFeedItem.getLicksNumber() <= 0) {
							likeLo.setVisibility(View.GONE);
						} else {
							likeLo.setVisibility(View.VISIBLE);
							likeGrid.setAdapter(mLickAdapter);
							likeEmpty
									.setVisibility(mFeedItem
											.getLicksNumber() <= 0 && !mIsMine ? View.VISIBLE
											: View.GONE);
							switch (mGender) {
							case 1:
								likeEmpty
										.setText(R.string.be_the_first_one_male);
								break;
							case 2:
								likeEmpty
										.setText(R.string.be_the_first_one_female);
								break;
							case 3:
								likeEmpty
										.setText(R.string.be_the_first_one_non_binary);
								break;
							default:
								break;
							}
							// The overflow label appears only above six likes and shows how many
							// are beyond the first six. For example, nine likes gives "+3". The
							// text is set even while the label is hidden.
							likeOverflow
									.setVisibility(mFeedItem
											.getLicksNumber() > 6 ? View.VISIBLE
											: View.GONE);
							likeOverflow.setText("+"
									+ (mFeedItem.getLicksNumber() - 6));
							likeOverflow
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View view) {
											showLickDialog(
													mFeedItem,
													true,
													true);
										}
									});
						}

					}
				}

				@Override
				public void onFlipEnd(FlipImageView view) {
					// Once the flip finishes, the button keeps the pressed image to match the
					// liked state.
					likeBtn.setDrawable(ContextCompat.getDrawable(ExtendedFeedItemActivity.this,
							R.drawable.ic_post_like_pressed));
				}

				@Override
				public void onClick(FlipImageView view) {
				}
			});
		}
		// Sharing is enabled only for the listed media types. Type 2 qualifies only when its
		// relevance is not 1.
		shareBtn.setEnabled(mFeedItem.getMediaType() == 1
				|| mFeedItem.getMediaType() == 11
				|| mFeedItem.getMediaType() == 5
				|| mFeedItem.getMediaType() == 15
				|| mFeedItem.getMediaType() == 3
				|| mFeedItem.getMediaType() == 13
				|| mFeedItem.getMediaType() == 12
				|| (mFeedItem.getMediaType() == 2 && mFeedItem.getRelevance() != 1)
				|| mFeedItem.getMediaType() == 4
				|| mFeedItem.getMediaType() == 14
				|| mFeedItem.getMediaType() == 17
				|| mFeedItem.getMediaType() == 18
				|| mFeedItem.getMediaType() == 8
				|| mFeedItem.getMediaType() == 22
				|| mFeedItem.getMediaType() == 20
				|| mFeedItem.getMediaType() == 21);
		// The icon follows the enabled state, so a disabled share button looks disabled.
		shareBtn.setImageResource(shareBtn.isEnabled() ? R.drawable.ic_post_share
				: R.drawable.ic_post_share_disable);

		likeNumberTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The like list dialog opens only when there is at least one like.
				if (mFeedItem.getLicksNumber() > 0) {
					showLickDialog(mFeedItem, true, true);
					googleAnalyticsSendEvent(
							"Feed", "LikePopup",
							null);
				}
			}
		});
		commentNumberTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		commentBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		shareBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sharing a repost shares the post it wraps rather than the repost itself.
				if (mFeedItem.getSharedFeedItem() != null) {
					StartSharePostActivity(view, mFeedItem.getSharedFeedItem(), false);
				} else {
					StartSharePostActivity(view, mFeedItem, false);
				}
				googleAnalyticsSendEvent("Feed", "Share", null);
				mDataManager.facebookAnalyticsSendEvent("share");
			}
		});
		shareNumberTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRepostDialog(mFeedItem);
				googleAnalyticsSendEvent(
						"Feed", "SharePopup",
						null);
			}
		});
	}
}
