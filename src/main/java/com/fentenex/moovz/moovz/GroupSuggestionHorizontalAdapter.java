/*
 * Supplies group suggestion rows to an AdapterView from a GroupSuggestions list given by the
 * caller. getView reuses recycled rows through a holder kept in the view tag. It fills in the name
 * and member count, loads the group image or a default icon, and tints groups already asked to
 * join. A tap hands the suggestion to the hosting activity. The context must be a
 * MoovzBaseActivity, since the image URL and the click both go through it by cast.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.moovz.model.GroupSuggestion;
import com.fentenex.moovz.model.GroupSuggestions;

public class GroupSuggestionHorizontalAdapter extends BaseAdapter {

    private Context mContext;
    private GroupSuggestions mGroupSuggestions;


    /**
     * The list is kept by reference, so items the caller adds to it later show up once the adapter
     * is notified of the change.
     */
    public GroupSuggestionHorizontalAdapter(Context pcontext, GroupSuggestions pgroupSuggestions) {
        mContext = pcontext;
        mGroupSuggestions = pgroupSuggestions;
    }

    @Override
    public int getCount() {

        // A null holder or a null inner list counts as zero rows.
        return mGroupSuggestions != null && mGroupSuggestions.getGroupSuggestions() != null ? mGroupSuggestions.getGroupSuggestions().size() : 0;
    }

    @Override
    public Object getItem(int i) {

        return mGroupSuggestions.getGroupSuggestions().get(i);
    }

    @Override
    public long getItemId(int i) {

        return i;
    }

    // Builds or reuses the view for each item referenced by the Adapter
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GroupSuggestionsViewHolder viewHolder;
        final GroupSuggestion groupSuggest = mGroupSuggestions.getGroupSuggestions().get(position);

        View thumbView;

        // Only a new row inflates the layout and looks up its views; a recycled one gets its
        // holder back from the tag set here.
        if (convertView == null) {

            viewHolder = new GroupSuggestionsViewHolder();
            thumbView = LayoutInflater.from(mContext).inflate(R.layout.item_groupsuggestion_list_thumb, null);
            viewHolder.groupImage = thumbView.findViewById(R.id.groupsuggestion_thumb_image);
            viewHolder.groupName = thumbView.findViewById(R.id.groupsuggestion_thumb_name);
            viewHolder.groupMembers = thumbView.findViewById(R.id.groupsuggestion_thumb_members);

            viewHolder.groupName.setTypeface(MoovzBaseActivity.regular);
            viewHolder.groupMembers.setTypeface(MoovzBaseActivity.regular);

            thumbView.setTag(viewHolder);

        } else {
            thumbView = convertView;
            viewHolder = (GroupSuggestionsViewHolder) thumbView.getTag();
        }

        viewHolder.groupName.setText(groupSuggest.getGroup().getGroupName());
        viewHolder.groupMembers.setText(String.format(mContext.getString(R.string.x_members),groupSuggest.getGroup().getMembersNum()));

        // Without an id or image name no URL can be built, so the default group icon is used.
        // Unlike the grid, the load has no placeholder or error drawable.
        if (TextUtils.isEmpty(groupSuggest.getGroup().getGroupId()) || TextUtils.isEmpty(groupSuggest.getGroup().getImageUrl())) {
            viewHolder.groupImage.setImageResource(R.drawable.ic_group_default);
        }
        else {
            GlideApp.with(mContext)
                    .asDrawable()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(((MoovzBaseActivity) mContext).mPreferenceManager.getString("s3_user_url", "") +
                                ((MoovzBaseActivity) mContext).getURLRelParam(4) +
                                groupSuggest.getGroup().getGroupId() + "/" +
                                groupSuggest.getGroup().getImageUrl() +
                                ((MoovzBaseActivity) mContext).getURLEnding("image"))
                    .into(viewHolder.groupImage);
        }

        // The filter is cleared in the else branch because a recycled row would otherwise keep the
        // tint of the item it showed before.
        if(groupSuggest.getGroup().isAskedToJoin()) {
            viewHolder.groupImage.setColorFilter(ContextCompat.getColor(mContext, R.color.blacktransparent55), PorterDuff.Mode.SRC_ATOP);
        }
        else {
            viewHolder.groupImage.setColorFilter(null);
        }

        // Set on every call so that a recycled row's listener refers to the suggestion now bound,
        // not the old one.
        thumbView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View setView) {

                ((MoovzBaseActivity) mContext).showGroupSuggestion(groupSuggest);
            }
        });

        return thumbView;
    }

    /**
     * Holds a row's views so that recycled rows skip findViewById.
     */
    private static class GroupSuggestionsViewHolder {

        TextView groupName;
        TextView groupMembers;
        ImageView groupImage;
    }
}
