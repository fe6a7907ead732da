package com.fentenex.moovz.moovz;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.legacy.widget.Space;
import androidx.recyclerview.widget.RecyclerView;

import air.com.interactech.moovz.R;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.moovz.model.Comment;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.MomentItem;
import com.fentenex.moovz.model.UserLink;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.kbeanie.imagechooser.api.VideoChooserManager;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import java.util.ArrayList;
import java.util.List;

public class ExtendedFeedItemActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager{

	private FeedItem mFeedItem;
	private MentionsEditText mComment;
	private ImageButton mCommentSend;
	private CircularProgressBar mAttachmentProgressBar;
	private VideoChooserManager videoChooserManager;
	private ImageChooserManager imageChooserManager;
	private RecyclerView mUserListView;
	private String mFilePath;
	private int chooserType;
	private String mMyUid;
	private List<UserLink> mLinks;

	private void addProfileImage(final ImageView userImage, ImageView flag, final FeedItem feedItem, String size)
	{
		// getIdentifier returns 0 when no drawable matches the lower-case country code, so any
		// unknown or empty code falls back to the lgbt flag.
		int flagId = getResources().getIdentifier("drawable/" + feedItem.getCountryCodeLower(), null, this.getPackageName());
		flag.setImageResource(flagId > 0 ? flagId : R.drawable.lgbt);

		// A picture id holding the literal text "null" is treated the same as a missing one, and
		// no download is attempted.
		if(!TextUtils.isEmpty(feedItem.getUserId()) && !TextUtils.isEmpty(feedItem.getPictureId()) && !feedItem.getPictureId().equalsIgnoreCase("null"))
		{
			GlideApp.with(this)
					.asDrawable()
					.error(R.drawable.ic_profileimage_feed)
					.placeholder(R.drawable.ic_profileimage_feed)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.circleCrop()
					.transition(DrawableTransitionOptions.withCrossFade())
					.load(mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + "/profile/" + feedItem.getPictureId() + size)
					.into(userImage);
		}
		else
		{
			userImage.setImageResource(R.drawable.ic_profileimage_feed);
		}

		userImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the editable own-profile screen when the tapped author is the signed-in
				// user, and the public profile otherwise.
				Intent intent = new Intent(ExtendedFeedItemActivity.this, feedItem.getUserId().equals(mMyUid) ? ProfileMyActivity.class : ProfileActivity.class);
				intent.putExtra("FeedItem", feedItem);
				ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, view.getLeft(), view.getTop(),
						view.getWidth(), view.getHeight());
				ActivityCompat.startActivity(ExtendedFeedItemActivity.this, intent, options.toBundle());
			}
		});
	}

	private void startGalleryVideo(){
		// chooserType stores the request code so that a later reinitialize uses the same one. It
		// must be set before choose() runs.
		chooserType = 295;
		videoChooserManager = new VideoChooserManager(this, 295, true);
		// Only the gallery choosers clear old files. The camera variants keep them.
		videoChooserManager.clearOldFiles();

		videoChooserManager.setVideoChooserListener(videoChooserListener);
		try {
			// The returned path is kept so the chooser can be rebuilt with reinitialize() after
			// the activity is recreated.
			mFilePath = videoChooserManager.choose();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startGalleryPhoto(){
		chooserType = 291;
		imageChooserManager = new ImageChooserManager(this, 291, false);
		imageChooserManager.clearOldFiles();

		imageChooserManager.setImageChooserListener(imageChooserListener);
		try {
			mFilePath = imageChooserManager.choose();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startCameraVideo(){
		chooserType = 292;
		videoChooserManager = new VideoChooserManager(this, 292, true);

		videoChooserManager.setVideoChooserListener(videoChooserListener);
		try {
			mFilePath = videoChooserManager.choose();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startCameraPhoto(){
		chooserType = 294;
		imageChooserManager = new ImageChooserManager(this, 294, false);

		imageChooserManager.setImageChooserListener(imageChooserListener);
		try {
			mFilePath = imageChooserManager.choose();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the image chooser from the last chooserType and mFilePath. The false flag matches
	 * the one used in the photo start methods.
	 */
	private void reinitializeImageChooser(){
		imageChooserManager = new ImageChooserManager(this,
				chooserType, false);
		imageChooserManager.setImageChooserListener(imageChooserListener);
		imageChooserManager.reinitialize(mFilePath);
	}

	/**
	 * Video counterpart of reinitializeImageChooser. The true flag matches the video start
	 * methods.
	 */
	private void reinitializeVideoChooser(){
		videoChooserManager = new VideoChooserManager(this,
				chooserType, true);
		videoChooserManager.setVideoChooserListener(videoChooserListener);
		videoChooserManager.reinitialize(mFilePath);
	}

	/**
	 * Upload errors may be reported off the main thread, so the UI changes are posted to it. Send
	 * is re-enabled and the spinner hidden so the user can retry.
	 */
	private void handleUploadError(final String error) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showShutterMessage(getString(R.string.an_error_occurred),
						error, 0, 0, null, null, null);
				mCommentSend.setEnabled(true);
				mAttachmentProgressBar.setVisibility(View.GONE);
			}
		});
	}

	private void StartPostActivity (View v, FeedItem feedItem, boolean isEditMode){
		// PostActivity and PostShareActivity both use request code 9305, so a result cannot be
		// told apart by code alone.
		ActivityCompat.startActivityForResult(this, new Intent(this, PostActivity.class)
						.putExtra("FeedItem", feedItem)
						.putExtra("isEditMode", isEditMode), 9305,
				ActivityOptionsCompat.makeScaleUpAnimation(v, v.getLeft(), v.getTop(), v.getWidth(), v.getHeight()).toBundle());
	}

	private void StartSharePostActivity (View v, FeedItem feedItem, boolean isEditMode){
		ActivityCompat.startActivityForResult(this, new Intent(this, PostShareActivity.class)
						.putExtra("FeedItem", feedItem)
						.putExtra("isEditMode", isEditMode), 9305,
				ActivityOptionsCompat.makeScaleUpAnimation(v, v.getLeft(), v.getTop(), v.getWidth(), v.getHeight()).toBundle());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so no menu items are added.
		return true;
	}

	private static class HashtagViewHolder extends RecyclerView.ViewHolder {
		TextView hashtag;

		public HashtagViewHolder(View v) {
			super(v);
			hashtag = (TextView) v.findViewById(R.id.item_hashtag_text);
			// The typeface is set once per holder, not on every bind.
			hashtag.setTypeface(regular);
		}
	}

	private class HashtagAdapter extends RecyclerView.Adapter<HashtagViewHolder> {
		private List<? extends Suggestible> suggestions= new ArrayList<>();

		public HashtagAdapter(List<? extends Suggestible> list) {
			suggestions = list;
		}

		@NonNull
		@Override
		public HashtagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hashtag, parent, false);
			return new HashtagViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull HashtagViewHolder holder, int position) {
			final Suggestible hashtagSuggestion = suggestions.get(position);
			// Entries that are not MomentItem bind nothing, and the row keeps whatever it last
			// showed.
			if (!(hashtagSuggestion instanceof MomentItem))
				return;

			final MomentItem hashtag = (MomentItem) hashtagSuggestion;
			holder.hashtag.setText(hashtag.getHashtag());
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// After a pick, the suggestion list is emptied and hidden, and focus returns
					// to the comment box for further typing.
					mComment.insertMention(hashtag);
					mUserListView.setAdapter(null);
					displaySuggestions(false);
					mComment.requestFocus();
				}
			});
		}

		@Override
		public int getItemCount() {
			return suggestions.size();
		}
	}

	private static class PersonViewHolder extends RecyclerView.ViewHolder {
		TextView name, location;
		ImageView userImage, flag;

		public PersonViewHolder(View v) {
			super(v);
			name = (TextView) v.findViewById(R.id.user_link_name);
			location = (TextView) v.findViewById(R.id.user_link_location);
			userImage = (ImageView) v.findViewById(R.id.user_link_image);
			flag = (ImageView) v.findViewById(R.id.user_link_flag);
			name.setTypeface(regular);
			location.setTypeface(regular);
		}
	}

	private class PersonMentionAdapter extends RecyclerView.Adapter<PersonViewHolder> {
		private List<? extends Suggestible> suggestions= new ArrayList<>();

		public PersonMentionAdapter(List<? extends Suggestible> list) {
			suggestions = list;
		}

		@NonNull
		@Override
		public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_link, parent, false);
			return new PersonViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull PersonViewHolder holder, int position) {
			final Suggestible personSuggestion = suggestions.get(position);
			if (!(personSuggestion instanceof UserLink))
				return;
			final UserLink userLink = (UserLink) personSuggestion;
			holder.name. setText(userLink.getNickname());
			holder.location.setText(mDataManager.getCountryName(userLink.getCountryCode()) + ", " + userLink.getCity());

			int flagId = getResources().getIdentifier("drawable/" + userLink.getCountryCodeLower(), null, getPackageName());
			holder.flag.setImageResource(flagId > 0 ? flagId : R.drawable.lgbt);

			if(!TextUtils.isEmpty(userLink.getUserId()) && !TextUtils.isEmpty(userLink.getPictureId()) && !userLink.getPictureId().equalsIgnoreCase("null"))
			{
				GlideApp.with(ExtendedFeedItemActivity.this)
						.asDrawable()
						.error(R.drawable.ic_profileimage_feed)
						.placeholder(R.drawable.ic_profileimage_feed)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.circleCrop()
						.transition(DrawableTransitionOptions.withCrossFade())
						.load(mPreferenceManager.getString("s3_user_url", "") + userLink.getUserId() + "/profile/" + userLink.getPictureId() + "_r120.png")
						.into(holder.userImage);
			}
			else
			{
				holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
			}

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mComment.insertMention(userLink);
					// Indices are read before the trailing space is inserted, so the space lies
					// outside the range. For example, with the cursor at 10 and a nickname of
					// length 3, start is 10 - 1 - 3 = 6 and end is 10.
					userLink.setStartIndex(mComment.getSelectionStart() - 1 - userLink.getNickname().length());
					userLink.setEndIndex(mComment.getSelectionStart());
					mComment.getText().insert(mComment.getSelectionStart(), " ");
					// This keeps a user mentioned twice from being recorded twice. It depends on
					// UserLink equality.
					if (!mLinks.contains(userLink))
						mLinks.add(userLink);
					mUserListView.setAdapter(null);
					displaySuggestions(false);
					mComment.requestFocus();
				}
			});
		}

		@Override
		public int getItemCount() {
			return suggestions.size();
		}
	}

	private static class ViewHolder {
		View divider, translateDiv;
		ImageView imageOverlay, userImage;
		ImageView image;
		ImageView verified;
		TextView name, time, text, like, reply, translate, likeText;
		ImageButton menu;
		Space space;
	}

	private class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A missing feed item or comment list counts as zero rows.
			return (mFeedItem != null && mFeedItem.getComments() != null) ? mFeedItem.getComments().size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end return null rather than throwing.
			return (mFeedItem != null && mFeedItem.getComments() != null && position <
					mFeedItem.getComments().size()) ? mFeedItem.getComments().get(position) : null;
		}

		/**
		 * The comment list is flat, holding replies next to their parents. The comment is first
		 * detached from its parent's replies, then its own replies are dropped from the list, and
		 * finally the comment itself is removed before the view refreshes.
		 */
		public void removeItem(Comment c) {
			if (c.getParentComment() != null)
				c.getParentComment().getCoComments().remove(c);

			if (c.getCoComments() != null){
				for (Comment coComment : c.getCoComments()){
					mFeedItem.getComments().remove(coComment);
				}
			}
			mFeedItem.getComments().remove(c);
			notifyDataSetChanged();
		}
	}
}
