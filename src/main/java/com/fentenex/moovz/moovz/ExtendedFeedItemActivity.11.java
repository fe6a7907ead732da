package com.fentenex.moovz.moovz;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.Like;
import com.fentenex.moovz.model.ProfileItem;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;

import java.util.List;

import air.com.interactech.moovz.R;

public class ExtendedFeedItemActivity extends MoovzBaseActivity implements QueryTokenReceiver,
        SuggestionsResultListener, SuggestionsVisibilityManager {


    private FeedItem mFeedItem;

    private String mMyUid;

    private class CommentAdapter extends BaseAdapter {

        @Override
        public long getItemId(int i) {
            return i;
        }
    }

    // Shows at most the first six likes of the feed item as profile thumbnails.
    private class LickAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if(mFeedItem != null && mFeedItem.getLikes() != null) {
                // Lists of six or more are cut to a view of the first six; shorter lists are used
                // as is.
                List<Like> likes = mFeedItem.getLikes().size() >= 6 ? mFeedItem.getLikes().subList(0, 6) : mFeedItem.getLikes();
                return likes.size();
            }
            else
                return 0;
        }

        @Override
        public Object getItem(int i) {
            // Applies the same six-item cap as getCount so every position the adapter asks for is
            // in range. There is no null check here; a null like list yields a count of zero, so
            // this is not reached for it.
            List<Like> likes = mFeedItem.getLikes().size() >= 6 ? mFeedItem.getLikes().subList(0, 6) : mFeedItem.getLikes();
            return likes.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final Like lick = (Like) getItem(i);

            View rootView = view;
            if(rootView == null)
                rootView = LayoutInflater.from(ExtendedFeedItemActivity.this).inflate(R.layout.item_lick_image, viewGroup, false);

            ImageView lickImage = (ImageView) rootView.findViewById(R.id.item_lick_image);

            // Without both ids no URL can be formed, so the default image is shown and nothing is
            // loaded.
            if(TextUtils.isEmpty(lick.getUserId()) || TextUtils.isEmpty(lick.getPictureId()))
                lickImage.setImageResource(R.drawable.ic_profileimage_feed);
            else {
                GlideApp.with(ExtendedFeedItemActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load( MainActivity.mPreferenceManager.getString(
                                "s3_user_url", "") + lick.getUserId() + "/profile/" + lick.getPictureId() + "_t2.jpg")
                        .into(lickImage);
            }

            // The listener is set again on every bind, so a recycled row never opens the profile
            // of the like it showed before.
            rootView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View itemView) {
                    // Your own like opens your own profile screen instead of the public one.
                    Intent intent = new Intent(ExtendedFeedItemActivity.this, lick.getUserId().equals(mMyUid) ? ProfileMyActivity.class : ProfileActivity.class);
                    intent.putExtra("Profile", new ProfileItem(lick));
                    // The new screen scales up from the bounds of the tapped thumbnail.
                    ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(itemView, itemView.getLeft(), itemView.getTop(), itemView.getWidth(), itemView.getHeight());
                    ActivityCompat.startActivity(ExtendedFeedItemActivity.this, intent, activityOptionsCompat.toBundle());
                }
            });

            return rootView;
        }
    }
}
