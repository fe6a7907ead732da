/*
 * Shows up to three shares of a post as RecyclerView rows. Each row has the sharer's avatar,
 * country flag, a "shared your post" title, the share text with a translate link, and a relative
 * time. The constructor trims the list, and onBindViewHolder fills a ShareViewHolder and wires
 * three click handlers. The avatar opens a profile, the link switches between original and
 * translated text, and the row opens ExtendedFeedItemActivity for a result. The handlers cast the
 * context to Activity and MoovzBaseActivity, so the adapter must be created with such an activity.
 * Translation state is kept on each FeedItem, so a rebind shows the same text.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.FeedItem;

import java.util.List;
import java.util.TimeZone;

public class PostsShareAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = PostsShareAdapter.class.getSimpleName();
    private Context mContext;
    private List<FeedItem> shares;
    private FeedItem feedItem;

    public PostsShareAdapter(Context context, FeedItem feed_Item, List<FeedItem> data) {
        mContext = context;
        feedItem = feed_Item;
        // subList returns a view backed by the caller's list, not a copy, so only the first three
        // shares are ever shown; a null list stays null.
        if (data != null && data.size() > 3) shares = data.subList(0, 3);
        else shares = data;
    }

    public FeedItem getItem(int position) {
        return shares.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so the RecyclerView never calls getItem or
        // onBindViewHolder on it.
        return (shares != null && shares.size() > 0) ? shares.size() : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is ignored and every row uses this one layout, which is why the cast to
        // ShareViewHolder in onBindViewHolder holds.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_feed_header_share, parent, false);
        return new ShareViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        final FeedItem share = shares.get(position);
        // A null entry skips all binding, so a recycled holder keeps whatever it showed last.
        if (share != null) {

            ShareViewHolder shareHolder = (ShareViewHolder) holder;
            shareHolder.title.setText(String.format(mContext.getString(R.string.user_shared_your_post), share.getUserName()));
            shareHolder.text.setText(share.isTranslated() ? share.getTranslatedDescription() : share.getDescription());
            // The text turns primary-coloured while the translation is shown and grey for the
            // original, matching the translate link below.
            shareHolder.text.setTextColor(ContextCompat.getColor(mContext, share.isTranslated() ? R.color.primary : com.fentenex.core.R.color.grey6));
            // An edited share shows its edit time instead of its creation time; if the chosen time
            // is null the label is cleared.
            String timeEdited = share.isEdited() ? share.getTimeEdited() : share.getTimeCreated();
            if (timeEdited != null) {
                long time = DataManager.FORMATTERX.parseLocalDateTime(timeEdited).toDate().getTime();
                // The parsed time is shifted by the default zone's offset at that instant before
                // comparing. If the shifted time is 30 s before now, the difference is 30000 ms
                // (not over 60000) and "now" is shown. At 5 minutes, it is 300000 ms and DateUtils
                // prints a relative span.
                if (System.currentTimeMillis() - (time + TimeZone.getDefault().getOffset(time)) > 60000) {
                    shareHolder.time.setText(DateUtils.getRelativeTimeSpanString(time + TimeZone.getDefault().getOffset(time)));
                } else shareHolder.time.setText(mContext.getString(R.string.now));
            } else shareHolder.time.setText("");

            // getIdentifier returns 0 when no drawable matches the lowercase country code, and the
            // check below then falls back to the lgbt drawable.
            int flagResource = mContext.getResources().getIdentifier("drawable/" + share.getCountryCodeLower(), null, mContext.getPackageName());
            shareHolder.flag.setImageResource((flagResource > 0) ? flagResource : R.drawable.lgbt);

            // Both ids are needed to build the avatar URL. The URL is the "s3_user_url"
            // preference, then userId + "/profile/" + pictureId + "_r80.png". Without both ids the
            // default avatar is set directly.
            if (!TextUtils.isEmpty(share.getUserId()) && !TextUtils.isEmpty(share.getPictureId()))
                GlideApp.with(mContext)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(MainActivity.mPreferenceManager.getString("s3_user_url", "") + share.getUserId() + "/profile/" + share.getPictureId() + "_r80.png")
                        .into(shareHolder.image);
            else
                shareHolder.image.setImageResource(R.drawable.ic_profileimage_feed);

            shareHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current user's own shares open ProfileMyActivity. A share without a
                    // user id opens ProfileActivity.
                    Intent intent = new Intent(mContext, MoovzBaseActivity.mPreferenceManager.getString("uid", "").equals(share.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class);
                    intent.putExtra("FeedItem", share);
                    // The new screen scales up from the tapped view's own bounds.
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                    ActivityCompat.startActivity(((Activity) mContext), intent, options.toBundle());
                }
            });

            // The link names the other state: "see original" while translated, "see translation"
            // otherwise.
            shareHolder.translate.setText(mContext.getString(share.isTranslated() ? R.string.see_original : R.string.see_translation));
            shareHolder.translate.setTextColor(ContextCompat.getColor(mContext, share.isTranslated() ? R.color.primary : com.fentenex.core.R.color.grey6));
            shareHolder.translate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no description there is nothing to translate, so the tap does nothing,
                    // not even the analytics event.
                    if (TextUtils.isEmpty(share.getDescription()))
                        return;

                    if (share.isTranslated()) { // see original
                        share.setTranslated(false);
                        // Rebinding the row at its bound position reapplies the text, colour and
                        // link label from the flag just changed.
                        notifyItemChanged(position);

                    } else { // see translated
                        // check if we have a translated description available
                        if (TextUtils.isEmpty(share.getTranslatedDescription()))
                            MoovzBaseActivity.mDataManager.requestFeedTranslation(share.getDescription(), share.getId());
                        else {
                            // Only a cached translation flips the flag here; when none is cached,
                            // the branch above only sends a request and the row keeps the original
                            // text.
                            share.setTranslated(true);
                            notifyItemChanged(position);
                        }
                    }

                    ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "translate", "share");
                }
            });

            shareHolder.lo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The share travels as the "FeedItem" extra with "CommentMode" 3, and the
                    // activity is started for a result with request code 9306.
                    Intent intent = new Intent(mContext, ExtendedFeedItemActivity.class).putExtra("FeedItem", share).putExtra("CommentMode", 3);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                    ActivityCompat.startActivityForResult(((Activity) mContext), intent, 9306, options.toBundle());
                }
            });
        }
    }

    /**
     * Holds the row's views, looked up once per inflated layout so binding doesn't search the view
     * tree again.
     */
    public class ShareViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout lo;
        ImageView image;
        ImageView flag;
        TextView title;
        TextView text;
        TextView translate;
        TextView time;

        public ShareViewHolder(View view) {
            super(view);

            lo = view.findViewById(R.id.item_feed_header_share_lo);
            image = view.findViewById(R.id.item_feed_header_share_image);
            flag = view.findViewById(R.id.item_feed_header_share_flag);
            title = view.findViewById(R.id.item_feed_header_share_title);
            text = view.findViewById(R.id.item_feed_header_share_text);
            translate = view.findViewById(R.id.item_feed_header_share_translate);
            time = view.findViewById(R.id.item_feed_header_share_time);

            // Typefaces are set once when the holder is created, not on every bind.
            title.setTypeface(MoovzBaseActivity.regular);
            text.setTypeface(MoovzBaseActivity.regular);
            translate.setTypeface(MoovzBaseActivity.regular);
            time.setTypeface(MoovzBaseActivity.regular);
        }
    }
}
