/*
 * Shows a two-column staggered grid of suggested hashtags, with one full-width footer that holds a
 * horizontal list of trending items and a tappable row of last-used hashtags. Each time the
 * fragment becomes visible it asks the data manager for hashtag lists. The lists arrive as a
 * HashtagLists event on the main thread while the fragment is registered, between onStart and
 * onStop. onMessageEvent stores them in mHashtagLists and updateUI rebinds the grid. The footer
 * reads the same field when it is bound. Tapping any grid cell, trending item or last-used hashtag
 * opens MomentActivity with a scale-up animation from the tapped view, passing either the
 * MomentItem or the hashtag text.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.moovz.model.HashtagLists;
import com.fentenex.moovz.model.MomentItem;
import com.karumi.headerrecyclerview.HeaderRecyclerViewAdapter;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MomentsFragment extends Fragment {

    /**
     * Tag for the log line written when loading a trending row's image runs out of memory.
     */
    private static final String TAG = MomentsFragment.class.getSimpleName();

    private Toast mToast;

    /**
     * Latest lists received from the event bus, null until the first event. Its suggested list
     * fills the grid and its trending list fills the footer.
     */
    private HashtagLists mHashtagLists;

    private static final int MINIMUM_SEARCH_LENGTH = 1;

    private RecyclerView mMainList;

    private HashtagRecyclerViewAdapter mHashtagAdapter;

    private StaggeredGridLayoutManager staggeredGridLayoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container passed in is not used here.
        View rootView = inflater.inflate(R.layout.fragment_moments, null);
        // initUI must run before the view is returned, because it creates mHashtagAdapter, which
        // updateUI later depends on.
        initUI(rootView);
        initButtons();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // HashtagLists events reach onMessageEvent only while the fragment is registered, from
        // here until onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop, pairing with the register call in onStart so no event
        // is delivered to a stopped fragment.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The request is made on every change to visible, not only the first, so the lists are
        // asked for again each time the user returns to this page. In the shown code, HashtagLists
        // are received only in onMessageEvent.
        if(isVisibleToUser) {
            MoovzBaseActivity.mDataManager.requestHashtagList();
        }
    }

    /**
     * EventBus calls this on the main thread for each posted HashtagLists. The main thread is
     * required because updateUI changes the adapter and notifies the RecyclerView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(HashtagLists hashtagList) {
        // A null event is ignored, so the lists already shown stay in place.
        if(hashtagList != null) {
            mHashtagLists = hashtagList;
            updateUI();
        }
    }

    private void initUI(View rootView) {
        mMainList = rootView.findViewById(R.id.hashtag_main_list);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip a
        // relayout of itself.
        mMainList.setHasFixedSize(true);
        // Uses two vertical columns. The footer is made to span both columns in
        // onCreateFooterViewHolder.
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mMainList.setLayoutManager(staggeredGridLayoutManager);
        mHashtagAdapter = new HashtagRecyclerViewAdapter();
        // A non-null footer object makes the header adapter add one footer row after the items.
        // Its contents are never read, because onBindFooterViewHolder takes its data from
        // mHashtagLists.
        final Object footer = new Object();
        mHashtagAdapter.setFooter(footer);
        // Uses the suggested list if an event already arrived before this view was created, and
        // otherwise an empty list, so the adapter is never given null.
        mHashtagAdapter.setItems(mHashtagLists != null && mHashtagLists.getSuggested() != null ? mHashtagLists.getSuggested() : new ArrayList<>());
        mMainList.setAdapter(mHashtagAdapter);
    }

    private void updateUI() {
        mHashtagAdapter.setItems(mHashtagLists != null && mHashtagLists.getSuggested() != null ? mHashtagLists.getSuggested() : new ArrayList<>());
        // Rebinds every row, including the footer, so the trending and last-used sections refresh
        // together with the grid.
        mHashtagAdapter.notifyDataSetChanged();
    }

    private void initButtons() {

    }

    /** MOMENT ADAPTER **/
    private class MomentsAdapter extends BaseAdapter {

        /**
         * Backing list, which is never null: the constructor substitutes an empty list for null,
         * so getCount returns 0 instead of throwing. A non-null list passed in is held as is.
         */
        private List<MomentItem> hashtags;

        public MomentsAdapter(List<MomentItem> listItems) {
            if(listItems != null) {
                hashtags = listItems;
            } else {
                hashtags = new ArrayList<>();
            }
        }

        @Override
        public int getCount() {
            return hashtags.size();
        }

        @Override
        public Object getItem(int position) {
            return hashtags.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids are not stable when the list changes.
            return position;
        }

        @NonNull
        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            MomentsViewHolder holder;

            MomentItem entry = (MomentItem)getItem(position);

            // Only a new row is inflated and given a holder, and its typeface is set once at that
            // point. A recycled row keeps the holder stored in its tag.
            if (rowView == null) {

                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                rowView = inflater.inflate(R.layout.item_moment, parent, false);

                holder = new MomentsViewHolder();
                holder.image = rowView.findViewById(R.id.item_moment_image);
                holder.textOverlay = rowView.findViewById(R.id.item_moment_overlay);
                holder.textOverlay.setTypeface(MoovzBaseActivity.ublack);
                rowView.setTag(holder);
            }

            // Read back from the tag for both new and recycled rows, so the lines below rebind
            // every field of a recycled row.
            holder = (MomentsViewHolder) rowView.getTag();
            holder.textOverlay.setText(entry.getName());
            holder.textOverlay.setVisibility(entry.isShowTextOverlay() ? View.VISIBLE : View.GONE);

            try {
                // With a small picture name, the URL is the asset base stored in preferences, then
                // "img/misc/", then the name. If the preference is missing, the URL starts
                // directly with "img/misc/".
                if(!TextUtils.isEmpty(entry.getPicturesUrlSmall())) {
                    String imageUrl =  MainActivity.mPreferenceManager.getString("s3_asset_url", "") + "img/misc/" + entry.getPicturesUrlSmall();
                    // Glide shows a grey placeholder while loading and a randomly chosen
                    // background on error. It caches both the source and the transformed image on
                    // disk, centre-crops the image and cross-fades it in.
                    GlideApp.with(getContext())
                            .asDrawable()
                            .error(generateDefaultHashtagPic())
                            .placeholder(com.fentenex.core.R.color.grey3)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .load(imageUrl)
                            .into(holder.image);
                } else {
                    // Without a picture name, the data manager chooses a drawable from the row
                    // position.
                    holder.image.setImageResource(MoovzBaseActivity.mDataManager.generateHashtagPic(position));
                }
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "getView OutOfMemoryError on " + entry.toString());
                e.printStackTrace();
            }

            return rowView;
        }
    }

    /**
     * Picks a random default background for a trending row. nextInt(4) + 1 yields 1 to 4: 2, 3 and
     * 4 select the matching background and 1 falls through to bg_hashtag_1. A new Random is
     * created on each call.
     */
    private int generateDefaultHashtagPic() {
        Random random = new Random();
        int randomInt = random.nextInt(4) + 1;
        switch (randomInt) {
            case 2:
                return R.drawable.bg_hashtag_2;
            case 3:
                return R.drawable.bg_hashtag_3;
            case 4:
                return R.drawable.bg_hashtag_4;
            case 5:
                return R.drawable.bg_hashtag_5;
            default:
                return R.drawable.bg_hashtag_1;
        }
    }

    /**
     * Caches the two views of a trending row so getView looks them up only once per inflated row.
     */
    private static class MomentsViewHolder {
        ImageView image;
        TextView textOverlay;
    }

    /**
     * Drives the main grid. Suggested MomentItems become item cells, followed by one footer row.
     * initUI sets only a footer, so the header methods do nothing.
     */
    public class HashtagRecyclerViewAdapter extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, Object, MomentItem, Object>  {

        @Override
        protected RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hashtag_image, null);
            return new HashtagImageViewHolders(layoutView);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_hashtag, null);
            // Copies the main list's layout params into staggered-grid params, which is what
            // allows the footer to be marked full-span.
            StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(mMainList.getLayoutParams());
            // Without this, the footer would fill only one of the two columns.
            layoutParams.setFullSpan(true);
            layoutView.setLayoutParams(layoutParams);
            return new HashtagFooterViewHolder(layoutView);
        }

        @Override
        protected void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final MomentItem momentItem = (MomentItem) getItem(position);
            final HashtagImageViewHolders imageViewHolders = (HashtagImageViewHolders) holder;
            // Sets a position-based default image first. A recycled holder then never shows the
            // previous item's picture while Glide loads, and items without a picture keep this
            // image.
            imageViewHolders.hashtagImage.setImageResource(MoovzBaseActivity.mDataManager.generateHashtagPic(position));
            if(!TextUtils.isEmpty(momentItem.getSystemPicturesUrlSmall())) {
                // Sponsored items load the large system picture and others the small one. Only the
                // small name is checked for emptiness, in the condition above.
                final String imageUrl = MainActivity.mPreferenceManager.getString("s3_asset_url", "") + "img/misc/" + (momentItem.isSponsored() ? momentItem.getSystemPictureUrlLarge() : momentItem.getSystemPicturesUrlSmall());
                GlideApp.with(getContext())
                        .asDrawable()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(imageUrl)
                        .into(imageViewHolders.hashtagImage);
            }
            // The listener is set again on each bind so that it captures this cell's item rather
            // than a recycled one.
            imageViewHolders.hashtagImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the item to MomentActivity under the "MomentItem" key, so MomentItem
                    // must be Serializable at runtime. The animation scales up from the tapped
                    // view's full bounds.
                    Intent intent = new Intent(getActivity(), MomentActivity.class);
                    intent.putExtra("MomentItem", (Serializable) momentItem);
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                }
            });
            imageViewHolders.hashtagName.setText(momentItem.getHashtag());
            // Background colours repeat every six positions. For example, position 7 gives 1 and
            // the primary colour, while 0, 6 and 12 give the default, secondary.
            int index = position % 6;
            switch (index) {
                case 1:
                    imageViewHolders.hashtagName.setBackgroundResource(R.drawable.bg_button_primary_rounded);
                    break;
                case 2:
                    imageViewHolders.hashtagName.setBackgroundResource(R.drawable.bg_button_green_rounded);
                    break;
                case 3:
                    imageViewHolders.hashtagName.setBackgroundResource(R.drawable.bg_button_orange_rounded);
                    break;
                case 4:
                    imageViewHolders.hashtagName.setBackgroundResource(R.drawable.bg_button_purple_rounded);
                    break;
                case 5:
                    imageViewHolders.hashtagName.setBackgroundResource(R.drawable.bg_button_red_rounded);
                    break;
                default:
                    imageViewHolders.hashtagName.setBackgroundResource(R.drawable.bg_button_secondary_rounded);
                    break;
            }
        }

        @Override
        protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Creates a new trending adapter on each bind. Without trending data the list keeps
            // whatever adapter it had before.
            if(mHashtagLists != null && mHashtagLists.getTrending() != null) {
                ((HashtagFooterViewHolder)holder).mPopularGlobalListView.setAdapter(new MomentsAdapter(mHashtagLists.getTrending()));
            }

            // The last-used section is shown only when the list has at least one entry and the
            // first entry is non-empty. Otherwise the text is removed and the title hidden, but
            // the title keeps its space.
            List<String> lastHashtags = MoovzBaseActivity.mDataManager.generateLastHashtags();
            if(lastHashtags != null && lastHashtags.size() > 0 && !TextUtils.isEmpty(lastHashtags.get(0))) {
                ((HashtagFooterViewHolder)holder).mLastUsedText.setVisibility(View.VISIBLE);
                ((HashtagFooterViewHolder)holder).mLastUsedTitle.setVisibility(View.VISIBLE);
                // Built up here and then set as spannable text with LinkMovementMethod, which is
                // what lets the ClickableSpans respond to taps.
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                for (final String hashtag : lastHashtags) {
                    // Each hashtag is followed by three spaces, and both spans cover only the
                    // hashtag. For example, appending "ab" to an empty builder gives length 5, so
                    // the span runs from 5 - (2 + 3) = 0 to 5 - 3 = 2, which is exactly "ab".
                    ssb.append(hashtag + "   ");
                    // Tapping a hashtag opens MomentActivity with the raw text under "HashTag",
                    // not a MomentItem.
                    ssb.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(final View view) {
                            Intent intent = new Intent(getActivity(), MomentActivity.class);
                            intent.putExtra("HashTag", hashtag);
                            ActivityOptionsCompat options = ActivityOptionsCompat.
                                    makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                            ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                        }
                    }, ssb.length() - (hashtag.length() + 3), ssb.length() - 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    try {
                        new SpannableStringBuilder();
                        // Over the same range, an ImageSpan draws the hashtag as a rendered pill
                        // view instead of plain text. The ClickableSpan stays underneath, so taps
                        // still work.
                        TextView textView = createContactTextView(hashtag);
                        BitmapDrawable bmpDrawable = (BitmapDrawable) convertViewToDrawable(textView);
                        bmpDrawable.setBounds(0, 0, bmpDrawable.getIntrinsicWidth(), bmpDrawable.getIntrinsicHeight());
                        ssb.setSpan(new ImageSpan(bmpDrawable), ssb.length() - (hashtag.length() + 3), ssb.length() - 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        // If rendering fails, that hashtag stays as plain clickable text and the
                        // loop moves on to the next one.
                        Toast.makeText(getActivity(), "THROWN", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
                ((HashtagFooterViewHolder)holder).mLastUsedText.setText(ssb, TextView.BufferType.SPANNABLE);
                ((HashtagFooterViewHolder)holder).mLastUsedText.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                ((HashtagFooterViewHolder)holder).mLastUsedText.setVisibility(View.GONE);
                ((HashtagFooterViewHolder)holder).mLastUsedTitle.setVisibility(View.INVISIBLE);
            }
            ((HashtagFooterViewHolder)holder).mPopularGlobalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int idx, long l) {
                    // The item is looked up at click time from the list's current adapter, so it
                    // follows the latest trending adapter set by a bind.
                    final MomentItem clickedObj = ((MomentItem) ((HashtagFooterViewHolder)holder).mPopularGlobalListView.getAdapter().getItem(idx));
                    Intent intent = new Intent(getActivity(), MomentActivity.class);
                    intent.putExtra("MomentItem", (Serializable) clickedObj);
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                }
            });
        }
    }

    /**
     * Lists Suggestible entries as text rows. Only MomentItem entries are filled in and made
     * tappable.
     */
    private class HashtagAdapter extends RecyclerView.Adapter<HashtagViewHolder> {

        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public HashtagAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @NonNull
        @Override
        public HashtagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View rowView = inflater.inflate(R.layout.item_hashtag, parent, false);
            HashtagViewHolder hashtagViewHolder = new HashtagViewHolder(rowView);
            return hashtagViewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull HashtagViewHolder holder, int position) {
            Suggestible suggestible = suggestions.get(position);
            // Any non-MomentItem entry returns here without setting text or a click handler.
            if(!(suggestible instanceof MomentItem)) {
                return;
            }
            final MomentItem hashtag = (MomentItem) suggestible;
            holder.hashtag.setText(hashtag.getHashtag());

            // The click handler casts the host activity to MoovzBaseActivity to hide the keyboard,
            // so this adapter needs to be hosted by one.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MoovzBaseActivity)getActivity()).hideSoftKeyboard();
                    Intent intent = new Intent(getActivity(), MomentActivity.class);
                    intent.putExtra("MomentItem", (Serializable) hashtag);
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }

    }

    /**
     * Finds the text view once per row and sets its typeface at creation.
     */
    private static class HashtagViewHolder extends RecyclerView.ViewHolder {

        TextView hashtag;

        public HashtagViewHolder(View itemView) {
            super(itemView);

            hashtag = itemView.findViewById(R.id.item_hashtag_text);
            hashtag.setTypeface(MoovzBaseActivity.regular);
        }

    }

    private class HashtagHeaderViewHolder extends RecyclerView.ViewHolder {
        public HashtagHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for one grid cell, made of the picture and the coloured hashtag label. Its typeface
     * is set once at creation.
     */
    private class HashtagImageViewHolders extends RecyclerView.ViewHolder {

        public ImageView hashtagImage;
        public TextView hashtagName;

        public HashtagImageViewHolders(View itemView) {
            super(itemView);
            hashtagImage = itemView.findViewById(R.id.hashtag_image);
            hashtagName = itemView.findViewById(R.id.hashtag_name);
            hashtagName.setTypeface(MoovzBaseActivity.ublack);
        }

    }

    /**
     * Holds the footer's trending list, last-used text and both titles, all bound in
     * onBindFooterViewHolder. Fonts are set once at creation.
     */
    private class HashtagFooterViewHolder extends RecyclerView.ViewHolder {

        public HListView mPopularGlobalListView;
        public TextView mLastUsedText;
        public TextView mPopularGlobalTitle;
        public TextView mLastUsedTitle;

        public HashtagFooterViewHolder(View itemView) {
            super(itemView);

            mPopularGlobalListView = itemView.findViewById(R.id.hashtag_popular_global_list);
            mLastUsedText = itemView.findViewById(R.id.hashtag_used_text);
            mPopularGlobalTitle = itemView.findViewById(R.id.hashtag_popular_global_title);
            mLastUsedTitle = itemView.findViewById(R.id.hashtag_used_title);

            mLastUsedText.setTypeface(MoovzBaseActivity.regular);
            mPopularGlobalTitle.setTypeface(MoovzBaseActivity.bold);
            mLastUsedTitle.setTypeface(MoovzBaseActivity.bold);
        }

    }

    /**
     * Builds a detached TextView styled as a pill for rendering into a bitmap. getDimension
     * already returns pixels, so the size is applied in pixel units to avoid scaling it twice.
     */
    private TextView createContactTextView(String name) {
        TextView textView = new TextView(getActivity());
        textView.setText(name);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.hashtag_last_used_sp));
        textView.setBackgroundResource(R.drawable.my_hashtags);
        return textView;
    }

    // Measures and lays out the view, then wraps its drawing cache in a drawable
    private Object convertViewToDrawable(View view) throws Exception {
        // A zero size with UNSPECIFIED lets the view take its natural size. The same spec is used
        // for both width and height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, widthSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // The cache is enabled only after measure and layout, so the bitmap has the measured size.
        // The result is typed as Object, and the caller casts it to BitmapDrawable.
        view.setDrawingCacheEnabled(true);
        return new BitmapDrawable(view.getDrawingCache());
    }


}
