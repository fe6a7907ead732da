/*
 * Binds a horizontal strip of suggested profiles from a shared Profiles model into recycled item
 * views, each showing nickname, distance, an online dot, a suggestion reason, a country flag and a
 * picture. getView binds one ProfileItem per position through a view holder cached in the view's
 * tag. Its click listeners write back: follow goes to the data manager and flips the item's
 * favorite flag, and dismiss asks the data manager to drop the suggestion, then removes the item
 * from the model and redraws. The context must be a MoovzBaseActivity, because the follow and
 * dismiss handlers cast it to one.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Profiles;

public class ProfileSuggestionHorizontalAdapter extends BaseAdapter {

    /**
     * Used for inflation, resource lookups, Glide and starting activities; it must also be an
     * Activity for the row tap to work.
     */
    private Context mContext;
    /**
     * The same Profiles instance the caller passed in; dismissing a card removes the item from it,
     * so the caller's model shrinks as well.
     */
    private Profiles mProfiles;

    public ProfileSuggestionHorizontalAdapter(Context context, Profiles profiles) {
        this.mContext=context;
        this.mProfiles = profiles;
    }

    @Override
    public int getCount() {
        // A null model or a null list gives zero rows instead of failing.
        return mProfiles != null && mProfiles.getProfiles()!=null ? mProfiles.getProfiles().size() :0;
    }

    @Override
    public Object getItem(int position) {
        return mProfiles.getProfiles().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id only holds until an earlier item is dismissed
        // and later items shift down.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ProfileItem profile=mProfiles.getProfiles().get(position);
        ProfileSuggestionsViewHolder viewHolder;
        // Views are looked up and given their typeface once per inflated view; a recycled view
        // gets its holder back from the tag and skips findViewById.
        if (convertView == null) {
            viewHolder=new ProfileSuggestionsViewHolder();
            convertView= LayoutInflater.from(mContext).inflate(R.layout.item_profilesuggestion_list_thumb,null);

            viewHolder.profileImage=(ImageView)convertView.findViewById(R.id.profilesuggestion_thumb_image);
            viewHolder.flag=(ImageView)convertView.findViewById(R.id.profilesuggestion_thumb_flag);
            viewHolder.profileName= (TextView)convertView.findViewById(R.id.profilesuggestion_thumb_name);
            viewHolder.distance= (TextView)convertView.findViewById(R.id.profilesuggestion_thumb_distance);
            viewHolder.reason= (TextView)convertView.findViewById(R.id.profilesuggestion_thumb_reason);
            viewHolder.follow= (TextView)convertView.findViewById(R.id.profilesuggestion_thumb_follow);
            viewHolder.online= convertView.findViewById(R.id.profilesuggestion_thumb_online);
            viewHolder.cancel= (ImageButton)convertView.findViewById(R.id.profilesuggestion_thumb_cancel);

            viewHolder.profileName.setTypeface(MoovzBaseActivity.regular);
            viewHolder.distance.setTypeface(MoovzBaseActivity.regular);
            viewHolder.reason.setTypeface(MoovzBaseActivity.regular);
            viewHolder.follow.setTypeface(MoovzBaseActivity.regular);

            convertView.setTag(viewHolder);
        } else {
            viewHolder=(ProfileSuggestionsViewHolder)convertView.getTag();
        }
        viewHolder.profileName.setText(profile.getNickname());
        // Distance is both set and hidden explicitly so a recycled view never keeps the previous
        // profile's distance.
        if (!TextUtils.isEmpty(profile.getDistance())) {
            viewHolder.distance.setText(profile.getDistance());
            viewHolder.distance.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.distance.setVisibility(View.GONE);
        }
        // The dot shows when either the online or the mobile status equals 1.
        viewHolder.online.setVisibility(profile.getOnlineStatus()==1 || profile.getMobileStatus()==1 ? View.VISIBLE :View.GONE);
        // Reason codes 1 to 9 pick fixed strings, except 7, which shows the profile's own reason
        // text. Any other code clears the text so a recycled view does not keep a stale reason.
        switch(profile.getReasonType()) {
            case 1:
                viewHolder.reason.setText(R.string.popular_on_moovz);
                break;
            case 2:
                viewHolder.reason.setText(R.string.popular_country);
                break;
            case 3:
                viewHolder.reason.setText(R.string.popular_globally);
                break;
            case 4:
                viewHolder.reason.setText(R.string.wrote_interesting_posts);
                break;
            case 5:
                viewHolder.reason.setText(R.string.well_known);
                break;
            case 6:
                viewHolder.reason.setText(R.string.my_friend_on_facebook);
                break;
            case 7:
                viewHolder.reason.setText(profile.getReasonText());
                break;
            case 8:
                viewHolder.reason.setText(R.string.has_joined_moovz_recently);
                break;
            case 9:
                viewHolder.reason.setText(R.string.your_followings_connection);
                break;
            default:
                viewHolder.reason.setText("");
                break;
        }
        boolean isFavorite;
        // A change recorded in the data manager wins over the model: 1 means following and 2 means
        // not following. Any other value falls back to profile.isFavorite(). For example, a model
        // flag of false with a recorded change of 1 shows "following" and a disabled button.
        if (MoovzBaseActivity.mDataManager.getProfileChange(profile.getUserId()) > 0) {
            if (MoovzBaseActivity.mDataManager.getProfileChange(profile.getUserId())==1)
                isFavorite=true;
            else if (MoovzBaseActivity.mDataManager.getProfileChange(profile.getUserId())==2)
                isFavorite=false;
            else
                isFavorite=profile.isFavorite();
        }
        else
            isFavorite=profile.isFavorite();
        viewHolder.follow.setText(isFavorite ? R.string.following_lowercase : R.string.follow);
        // The button is disabled while following, so a tap normally reaches only the follow
        // branch.
        viewHolder.follow.setEnabled(!isFavorite);
        final ProfileSuggestionsViewHolder holder = viewHolder;
        // A new listener is attached on every bind so it captures this position's profile. The
        // branch is chosen by isFavorite as computed at bind time, and the label is then refreshed
        // from the model flag just set.
        holder.follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFavorite) {
                    ((MoovzBaseActivity) mContext).mDataManager.requestProfileUnFollow(profile.getUserId());
                    profile.setFavorite(false);
                    ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Profile", "UnFollow", null);
                } else {
                    ((MoovzBaseActivity) mContext).mDataManager.playSound(5, 1);
                    ((MoovzBaseActivity) mContext).mDataManager.requestProfileFollow(profile.getUserId(), 0);
                    profile.setFavorite(true);
                    ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Profile", "Follow",null);
                    ((MoovzBaseActivity) mContext).mDataManager.facebookAnalyticsSendEvent("invite");
                }
                // Reads the flag back from the model so the button reflects the request just made,
                // not the bind-time value.
                holder.follow.setEnabled(!profile.isFavorite());
                holder.follow.setText(profile.isFavorite() ? R.string.following_lowercase : R.string.follow);
            }
        });
        viewHolder.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MoovzBaseActivity)mContext).mDataManager.requestRemoveProfileSuggested(profile.getUserId());
                // Removing the item from the shared model and calling notifyDataSetChanged makes
                // getCount shrink and every later card shift one position left.
                mProfiles.removeProfileItem(profile);
                notifyDataSetChanged();
            }
        });
        // Looks for a drawable named after the lower-case country code. getIdentifier returns 0
        // when no such drawable exists, which selects the lgbt drawable instead.
        int identifier = mContext.getResources().getIdentifier("drawable/" + profile.getCountryCodeLower(), null, mContext.getPackageName());
        viewHolder.flag.setImageResource(identifier > 0 ? identifier : (R.drawable.lgbt));
        // A picture is loaded only when both ids are non-empty and the picture id is not the
        // literal text "null". Otherwise the default avatar is set explicitly so a recycled view
        // does not show someone else's picture.
        if (!TextUtils.isEmpty(profile.getUserId()) && !TextUtils.isEmpty(profile.getPictureId()) && !profile.getPictureId().equalsIgnoreCase("null")) {
            GlideApp.with(mContext)
                    .asDrawable()
                    .error(R.drawable.ic_default_user)
                    .placeholder(com.fentenex.core.R.color.grey3)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url","")+profile.getUserId()+"/profile/"+profile.getPictureId()+".jpg")
                    .into(viewHolder.profileImage);
        }
        else {
            viewHolder.profileImage.setImageResource(R.drawable.ic_default_user);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole ProfileItem is put in the intent under "Profile", so ProfileActivity
                // receives it without another lookup.
                Intent intent = new Intent(mContext, ProfileActivity.class);
                intent.putExtra("Profile",profile);
                // The new screen scales up from the tapped card's own bounds.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0,
                        0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivity((Activity) mContext, intent, options.toBundle());
            }
        });

        return convertView;
    }

    private static class ProfileSuggestionsViewHolder {
        ImageView profileImage;
        ImageView flag;
        TextView profileName;
        TextView distance;
        TextView follow;
        TextView reason;
        View online;
        ImageButton cancel;
    }
}
