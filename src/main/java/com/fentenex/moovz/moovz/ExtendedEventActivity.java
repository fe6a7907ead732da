/*
 * Shows the details of one event passed to the activity in the "Event" intent extra. handleIntent
 * reads that event, asks mDataManager for a fresh copy by id, and finishes when the event or its
 * id is missing; onCreate inflates the layout only when an event is present. initUI binds the
 * views and runs updateUI, which fills every section from mEvent. When an Event arrives on the bus
 * it replaces mEvent and updateUI runs again. Translation results, join results and group-chat
 * returns update isTranslated and the group's member flag, which the click listeners from
 * initButtons read at tap time.
 */
package com.fentenex.moovz.moovz;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import air.com.interactech.moovz.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.snackbar.Snackbar;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ChatConversationItem;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.Event;
import com.fentenex.moovz.model.GroupItem;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.model.Translation;
import com.fentenex.moovz.utility.ILinkifyHashListener;
import com.fentenex.moovz.utility.LinkifyHash;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExtendedEventActivity extends MoovzBaseActivity {

    private TextView mName;
    private TextView mDate;
    private TextView mVenue;
    private TextView mAddress;
    private TextView mDistance;
    private TextView mTime;
    private TextView mBuyText;
    private TextView mGroupChatButton;
    private TextView mGroupChatText1;
    private TextView mGroupChatText2;
    private TextView mViewsText;
    private TextView mViewsOverflow;
    private TextView mDetailsTitle;
    private TextView mDetailsText;
    private TextView mDetailsTranslate;
    private TextView mMapTitle;
    private ImageView mEventImage;
    private ImageView mGroupChatImage;
    private ImageView mMap;
    private Button mBuyButton;
    private GridView mViewsGrid;
    /**
     * Feeds the viewer grid. It reads mEvent on every call, so notifyDataSetChanged after a
     * refresh is enough to show the new list.
     */
    private ViewsAdapter mViewsAdapter;
    /**
     * Visible until the first refreshed Event arrives on the bus.
     */
    private CircularProgressBar mProgressBar;
    private View mViewsDivider;
    private View mTimeDivider;
    private View mViewerInnerDivider;

    /**
     * Event on screen. It starts as the intent's copy and is replaced by each Event posted on the
     * bus. Every section and most click listeners read it at the moment they run.
     */
    private Event mEvent;
    /**
     * Cached translation of the description. Once it is filled, the translate link switches text
     * locally instead of requesting a new translation.
     */
    private String mTranslatedDescription;
    /**
     * True while mDetailsText shows the translation. The translate listener uses it to choose
     * which way to switch.
     */
    private boolean isTranslated;

    private static final String TAG = ExtendedEventActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent();
        // With no event there is nothing to show, so the layout is never inflated. handleIntent
        // has already called finish() in that case.
        if (mEvent == null) return;
        setContentView(R.layout.activity_extended_event);
        // initUI must run before initButtons, and before any bus Event is handled, because both
        // use the views it binds.
        initUI();
        initButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends the screen to analytics on every resume, not only on the first creation.
        googleAnalyticsSendScreen("/m/Event");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar up arrow behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event != null) {
            this.mEvent = event;
            updateUI();
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Translation translation) {
        // Caches the text so that later taps on the translate link switch without a new request.
        // It then marks the state as translated, which the translate listener reads.
        mTranslatedDescription = translation.getText();
        mDetailsText.setText(mTranslatedDescription);
        mDetailsTranslate.setText(getString(R.string.see_original));
        mDetailsTranslate.setTextColor(ContextCompat.getColor(this, R.color.primary));
        mDetailsText.setTextColor(ContextCompat.getColor(this, R.color.primary));
        isTranslated = true;
    }

    /**
     * POSTING mode runs this on whatever thread posts the event, not necessarily the main thread.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(final SystemEvent systemEvent) {
        Log.w(TAG, "onEvent " + systemEvent);
        // Only codes 170 and 171 are handled. Any other code is only logged.
        switch (systemEvent.getEvent()) {
            case 171:
                // Code 171 only shows the generic error snackbar, anchored to the group chat
                // button.
                Snackbar.make(mGroupChatButton, getString(R.string.oops_something_went_wrong), Snackbar.LENGTH_LONG).show();
                break;
            case 170:
                // Result of a join request: 0 = error, 1 = joined, 2 = group full
                final int enumValue = systemEvent.getEnumValue();
                // On success the local group is marked as a member, so later button taps open the
                // chat directly. Because the flag was just set, the label below resolves to go_to,
                // and the chat opens at once.
                if (enumValue == 1) {
                    mEvent.getGroup().setMember(true);
                    mGroupChatText1.setText(getString(mEvent.getGroup() != null && mEvent.getGroup().isMember() ? R.string.go_to : R.string.join_go_to));
                    startGroupChat();
                } else if (enumValue == 0) {
                    Snackbar.make(mGroupChatButton, getString(R.string.oops_something_went_wrong), Snackbar.LENGTH_LONG).show();
                } else if (enumValue == 2) {
                    mGroupChatText2.setText(getString(R.string.too_many_people_are_chatting));
                    Snackbar.make(mGroupChatButton, getString(R.string.too_many_people_are_chatting), Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 581 is the request code that startGroupChat uses, so only a return from the group chat
        // reaches this branch. If the returned conversation id matches this event's group,
        // membership is cleared, and the next tap sends a join request instead of opening the
        // chat.
        if (requestCode == 581 && resultCode == Activity.RESULT_OK && data.hasExtra("conversationDeleteId")) {
            String id = data.getStringExtra("conversationDeleteId");
            if (id != null && id.equals(mEvent.getGroup().getGroupId()))
                mEvent.getGroup().setMember(false);
        }

        // The parent handler runs after the local check, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adapter for the grid of viewer avatars, limited to the first six profiles of mEvent's views.
     */
    private class ViewsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 when the event, its views or the profile list is missing, so the grid
            // stays empty instead of failing.
            if (mEvent == null || mEvent.getViews() == null || mEvent.getViews().getProfiles() == null)
                return 0;

            // Caps the count at six. For example, 9 profiles gives subList(0, 6) and 6 cells, and
            // 4 profiles gives 4 cells. This matches the overflow badge threshold in updateUI.
            List<ProfileItem> profiles = mEvent.getViews().getProfiles().size() >= 6 ? mEvent.getViews().getProfiles().subList(0, 6) : mEvent.getViews().getProfiles();
            return profiles.size();
        }

        @Override
        public Object getItem(int i) {
            // Positions come from getCount, so they stay below six and index the full list
            // directly.
            return mEvent.getViews().getProfiles().get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup viewGroup) {
            ProfileItem profile = (ProfileItem) getItem(position);
            View view = contentView;
            // Reuses the recycled view when the grid supplies one, and inflates only when it does
            // not.
            if (contentView == null) {
                view = LayoutInflater.from(ExtendedEventActivity.this).inflate(R.layout.item_lick_image, viewGroup, false);
            }
            ImageView image = (ImageView) view.findViewById(R.id.item_lick_image);
            // Without both a user id and a picture id no URL can be built, so the default profile
            // drawable is shown.
            if (TextUtils.isEmpty(profile.getUserId()) || TextUtils.isEmpty(profile.getPictureId())) {
                image.setImageResource(R.drawable.ic_profileimage_feed);
            } else {
                // The URL is the "s3_user_url" preference, then userId, then "/profile/", then
                // pictureId plus "_t2.jpg". For example, user "u1" with picture "p9" gives base +
                // "u1/profile/p9_t2.jpg". The image is circle-cropped and cached on disk.
                GlideApp.with(ExtendedEventActivity.this)
                        .asDrawable()
                        .error(R.drawable.bg_placeholder_failed)
                        .placeholder(com.fentenex.core.R.color.transparent)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(MainActivity.mPreferenceManager.getString("s3_user_url", "") + profile.getUserId() + "/profile/" + profile.getPictureId() + "_t2.jpg")
                        .into(image);
            }
            return view;
        }
    }

    /**
     * Binds every view, sets the typeface fields on the text views, attaches the adapter, and then
     * fills the screen once from the intent's event.
     */
    private void initUI() {
        mName = (TextView) findViewById(R.id.extended_event_name);
        mDate = (TextView) findViewById(R.id.extended_event_date);
        mVenue = (TextView) findViewById(R.id.extended_event_venue);
        mAddress = (TextView) findViewById(R.id.extended_event_address);
        mDistance = (TextView) findViewById(R.id.extended_event_distance);
        mTime = (TextView) findViewById(R.id.extended_event_time);
        mBuyText = (TextView) findViewById(R.id.extended_event_buy);
        mGroupChatButton = (TextView) findViewById(R.id.extended_event_groupchat_button);
        mGroupChatText1 = (TextView) findViewById(R.id.extended_event_groupchat_text1);
        mGroupChatText2 = (TextView) findViewById(R.id.extended_event_groupchat_text2);
        mViewsText = (TextView) findViewById(R.id.extended_event_views_text);
        mViewsOverflow = (TextView) findViewById(R.id.extended_event_views_grid_overflow);
        mDetailsTitle = (TextView) findViewById(R.id.extended_event_description_title);
        mDetailsText = (TextView) findViewById(R.id.extended_event_description_text);
        mDetailsTranslate = (TextView) findViewById(R.id.extended_event_description_translate);
        mMapTitle = (TextView) findViewById(R.id.extended_event_map_title);
        mEventImage = (ImageView) findViewById(R.id.extended_event_image);
        mGroupChatImage = (ImageView) findViewById(R.id.extended_event_groupchat_icon);
        mMap = (ImageView) findViewById(R.id.extended_event_map);
        mBuyButton = (Button) findViewById(R.id.extended_event_buy_button);
        mViewsGrid = (GridView) findViewById(R.id.extended_event_views_grid);
        mProgressBar = (CircularProgressBar) findViewById(R.id.extended_event_progressbar);
        mViewsDivider = findViewById(R.id.extended_event_views_divider);
        mViewerInnerDivider = findViewById(R.id.extended_event_views_text_divider);
        mTimeDivider = findViewById(R.id.extended_event_time_divider);

        mName.setTypeface(bold_robo);
        mDate.setTypeface(bold);
        mVenue.setTypeface(bold);
        mAddress.setTypeface(bold);
        mDistance.setTypeface(bold);
        mTime.setTypeface(bold);
        mBuyText.setTypeface(bold_robo);
        mGroupChatButton.setTypeface(bold_robo);
        mGroupChatText1.setTypeface(regular);
        mGroupChatText2.setTypeface(regular);
        mViewsText.setTypeface(regular_robo);
        mViewsOverflow.setTypeface(bold_robo);
        mDetailsTitle.setTypeface(bold_robo);
        mDetailsText.setTypeface(regular_robo);
        mDetailsTranslate.setTypeface(regular);
        mMapTitle.setTypeface(bold_robo);
        mBuyButton.setTypeface(bold_robo);

        // The adapter must be attached before updateUI, which calls notifyDataSetChanged on it.
        mViewsAdapter = new ViewsAdapter();
        mViewsGrid.setAdapter(mViewsAdapter);

        updateUI();
    }

    /**
     * Rewrites every section from mEvent. It runs once from initUI and again for each refreshed
     * Event, so each step sets both the shown and the hidden state rather than relying on the
     * layout's defaults.
     */
    private void updateUI() {

        mName.setText(mEvent.getName());
        mTime.setText(mEvent.getTimeText());
        mVenue.setText(mEvent.getVenue());
        mAddress.setText(mEvent.getAddress());
        mDistance.setText(mEvent.getDistance());

        // Purchase Button & Price
        mBuyButton.setVisibility(!TextUtils.isEmpty(mEvent.getPrice()) && !TextUtils.isEmpty(mEvent.getPurchaseUrl()) ? View.VISIBLE : View.GONE);
        // The price text and its divider appear whenever a price exists. The buy button also needs
        // a purchase URL. For example, a price with no URL shows the price but hides the button.
        mBuyText.setVisibility(TextUtils.isEmpty(mEvent.getPrice()) ? View.GONE : View.VISIBLE);
        mTimeDivider.setVisibility(TextUtils.isEmpty(mEvent.getPrice()) ? View.GONE : View.VISIBLE);
        mBuyText.setText(mEvent.getPrice());

        // Description & Hashtags
        mDetailsText.setText(mEvent.getDescription());
        // Links are added in two passes over the same text: first with Linkify.ALL, then with the
        // DataManager.mTagMatcher hashtag pattern.
        LinkifyHash.addLinks(mDetailsText, Linkify.ALL);
        LinkifyHash.addLinks(mDetailsText, DataManager.mTagMatcher, null);
        // Registered through a static call on LinkifyHash, and registered again on every updateUI.
        // A tapped hashtag opens MomentActivity with the tag in the "HashTag" extra.
        LinkifyHash.setListener(new ILinkifyHashListener() {
            @Override
            public void onHashClicked(String hashTag) {
                googleAnalyticsSendEvent("Feed", "hashtag", null);
                Intent intent = new Intent(ExtendedEventActivity.this, MomentActivity.class);
                intent.putExtra("HashTag", hashTag);
                startActivity(intent);
            }
        });

        // Views
        if (mEvent.getViews() == null || mEvent.getViews().getProfiles() == null || mEvent.getViews().getProfiles().size() <= 0) {
            // With no viewer profiles, the grid, the count text, the badge and both dividers are
            // hidden together.
            mViewsGrid.setVisibility(View.GONE);
            mViewsText.setVisibility(View.GONE);
            mViewsOverflow.setVisibility(View.GONE);
            mViewsDivider.setVisibility(View.GONE);
            mViewerInnerDivider.setVisibility(View.GONE);
        } else {
            // The text uses getCount(), the total number of viewers, which can be larger than the
            // profile list the grid shows.
            String viewText = String.format(getString(R.string.x_viewed_this_event), mEvent.getViews().getCount());
            mViewsText.setText(viewText);
            // The badge shows how many viewers the six-cell grid leaves out. For example, a count
            // of 10 shows "+4". Its text is set even when it is hidden.
            mViewsOverflow.setVisibility(mEvent.getViews().getCount() > 6 ? View.VISIBLE : View.GONE);

            mViewsOverflow.setText("+" + (mEvent.getViews().getCount() - 6));
            mViewsText.setVisibility(View.VISIBLE);
            mViewsGrid.setVisibility(View.VISIBLE);
            mViewsDivider.setVisibility(View.VISIBLE);
            mViewerInnerDivider.setVisibility(View.VISIBLE);
            // Makes the grid re-read the current mEvent through the adapter.
            mViewsAdapter.notifyDataSetChanged();
        }

        // Parsing Date & Times
        if (mEvent.getStart() != null) {
            try {
                Date start = DataManager.FORMATTERUTC.parse(mEvent.getStart());
                if (DateUtils.isToday(start.getTime())) {
                    mDate.setText(getString(R.string.today));
                } else if (DateUtils.isToday(start.getTime() - DateUtils.DAY_IN_MILLIS)) {
                    mDate.setText(getString(R.string.tomorrow));
                } else {
                    Date end = DataManager.FORMATTERUTC.parse(mEvent.getEnd());
                    long diff = end.getTime() - start.getTime();
                    // Integer division by 86,400,000 ms counts whole days only. For example, a
                    // 36-hour span gives 1 and shows a range, and a 23-hour span gives 0 and shows
                    // "weekday, date".
                    long days = (diff / (1000 * 60 * 60 * 24));

                    if (days >= 1) {
                        // These formatters have no zone set, so they use the device's default time
                        // zone and locale.
                        mDate.setText(new SimpleDateFormat("dd.MM.yy").format(start)
                                + " - "
                                + new SimpleDateFormat("dd.MM.yy").format(end));
                    } else {
                        mDate.setText(new SimpleDateFormat("EEEE, dd.MM.yy").format(start));
                    }
                }
            } catch (ParseException e) {
                // On a parse failure the date text keeps whatever it showed before.
                e.printStackTrace();
            }
        }

        // Groups
        mGroupChatText1.setText(getString(mEvent.getGroup() != null && mEvent.getGroup().isMember() ? R.string.go_to : R.string.join_go_to));
        // The button is disabled when there is no group or it is not joinable. The icon and the
        // two text listeners check isEnabled, so all of them go inactive together.
        mGroupChatButton.setEnabled(mEvent.getGroup() == null ? false : mEvent.getGroup().isJoinable());
        // Explains the disabled state: a group that cannot be joined shows the "too many people"
        // message.
        mGroupChatText2.setText(getString(mEvent.getGroup() != null && mEvent.getGroup().isJoinable() ? R.string.talk_to_people_interested : R.string.too_many_people_are_chatting));


        // Image height for a 1920x1080 aspect ratio at full screen width
        ViewGroup.LayoutParams params = mEventImage.getLayoutParams();
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int screenWidth = displaymetrics.widthPixels;
        // Height for a 1920 by 1080 ratio at full width. For example, a width of 1080 px gives
        // 1080 / 1920 × 1080 = 607.5, truncated to 607.
        params.height = (int) (screenWidth / (double) 1920 * 1080);

        mEventImage.setLayoutParams(params);

        // Loading Event Pictures
        GlideApp.with(this)
                .asDrawable()
                .error(R.drawable.bg_placeholder_failed)
                .placeholder(com.fentenex.core.R.color.transparent)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerInside()
                .transition(DrawableTransitionOptions.withCrossFade())
                .load(mPreferenceManager.getString("s3_asset_url", "") + "events/" + mEvent.getImageId() + ".png")
                .into(mEventImage);

        // The static map is shown only when a location exists. Its click listener repeats the null
        // check.
        if (mEvent.getLocation() != null) {
            mMap.setVisibility(View.VISIBLE);
            // The same latitude and longitude are placed twice, once as the map centre and once as
            // the marker position.
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.bg_placeholder_failed)
                    .placeholder(com.fentenex.core.R.color.transparent)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load("https://maps.googleapis.com/maps/api/staticmap?center=" + mEvent.getLocation().getLatitude()
                            + "," + mEvent.getLocation().getLongitude()
                            + "&zoom=17&size=400x400&sensor=false&markers=color:red%7Clabel:M%7C"
                            + mEvent.getLocation().getLatitude() + "," + mEvent.getLocation().getLongitude() + "&key=YOUR_GOOGLE_MAPS_API_KEY")
                    .into(mMap);
        } else {
            mMap.setVisibility(View.GONE);
        }

    }

    /**
     * Wires every tap target. Most listeners read mEvent when tapped, so they act on the latest
     * refreshed event.
     */
    private void initButtons() {

        // Start Google Maps Navigation
        mMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Events", "Map", null);
                // Without a location only the analytics event is sent, and nothing opens.
                if (mEvent.getLocation() == null) {
                    return;
                }
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + mEvent.getLocation().getLatitude() + "," + mEvent.getLocation().getLongitude());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Restricted to the Google Maps package. The resolveActivity check makes the tap
                // do nothing, rather than throw, when no matching app is installed.
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        });

        mAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the address reuses the map's navigation handler, including its analytics
                // event.
                mMap.performClick();
            }
        });

        mViewsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                googleAnalyticsSendEvent("Events", "Profile", null);
                // The grid shows the first six profiles in order, so the tapped position indexes
                // the full list directly.
                if (mEvent != null && mEvent.getViews() != null && mEvent.getViews().getProfiles() != null && mEvent.getViews().getProfiles().get(position) != null) {
                    Intent intent = new Intent(ExtendedEventActivity.this, ProfileActivity.class);
                    intent.putExtra("Profile", (Serializable) mEvent.getViews().getProfiles().get(position));
                    // The profile screen scales up from the tapped avatar's bounds.
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                    ActivityCompat.startActivity(ExtendedEventActivity.this, intent, options.toBundle());
                }
            }
        });

        mViewsOverflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Events", "User List", null);
                // The whole event is passed on, so the full viewer list does not need to be looked
                // up again.
                Intent intent = new Intent(ExtendedEventActivity.this, EventProfileViewsActivity.class);
                intent.putExtra("Event", mEvent);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(ExtendedEventActivity.this, intent, options.toBundle());
            }
        });

        mDetailsTranslate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Events", "Translation", null);
                // Three states. If the translation is showing, switch back to the original. If a
                // translation is cached, show it. Otherwise request one, which the Translation bus
                // handler then displays.
                if (isTranslated) {
                    mDetailsText.setText(mEvent.getDescription());
                    mDetailsTranslate.setText(getString(R.string.see_translation));
                    mDetailsTranslate.setTextColor(ContextCompat.getColor(ExtendedEventActivity.this, com.fentenex.core.R.color.grey5));
                    mDetailsText.setTextColor(ContextCompat.getColor(ExtendedEventActivity.this, com.fentenex.core.R.color.dark));
                    isTranslated = false;
                } else if (!TextUtils.isEmpty(mTranslatedDescription)) {
                    mDetailsText.setText(mTranslatedDescription);
                    mDetailsTranslate.setText(getString(R.string.see_original));
                    mDetailsTranslate.setTextColor(ContextCompat.getColor(ExtendedEventActivity.this, R.color.primary));
                    mDetailsText.setTextColor(ContextCompat.getColor(ExtendedEventActivity.this, R.color.primary));
                    isTranslated = true;
                } else {
                    mDataManager.requestTranslation(mEvent.getDescription());
                }
            }
        });

        mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ActivityNotFoundException is thrown when no installed app handles the purchase
                // URL. It is only logged, and the screen stays as it is.
                try {
                    googleAnalyticsSendEvent("Events", "Buy", null);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mEvent.getPurchaseUrl()));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "ERROR OPENING PURCHASE URL " + e);
                }
            }
        });

        mGroupChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Events", "Event Group Chat", null);
                // Members open the chat straight away. Others send a join request, and the
                // SystemEvent handler's code-170 branch, marked as a join result, opens the chat
                // on success.
                if (mEvent.getGroup().isMember())
                    startGroupChat();
                else
                    mDataManager.requestJoinEventGroup(mEvent.getGroup().getGroupId());
            }
        });

        mGroupChatImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon and both text lines forward taps to the button only while it is
                // enabled, so they follow its disabled state.
                if (mGroupChatButton.isEnabled())
                    mGroupChatButton.performClick();
            }
        });

        mGroupChatText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGroupChatButton.isEnabled())
                    mGroupChatButton.performClick();
            }
        });

        mGroupChatText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGroupChatButton.isEnabled())
                    mGroupChatButton.performClick();
            }
        });
    }

    /**
     * Opens the group chat with a minimal group item and conversation item that carry only this
     * event's group id. SINGLE_TOP reuses an existing chat instance on top of the stack. Request
     * code 581 ties the return to onActivityResult, which can clear membership.
     */
    private void startGroupChat() {
        Intent intent = new Intent(ExtendedEventActivity.this, GroupChatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        GroupItem groupItem = new GroupItem(mEvent.getGroup().getGroupId(), null, null, 0, 0, null, "", "", null, null, false, null, null, null, null);
        ConversationItem conversationItem = new ConversationItem(mEvent.getGroup().getGroupId(), null, null, null, null, null, null, 0, false, null, null);
        ChatConversationItem groupConversationItem = new ChatConversationItem(2, groupItem, conversationItem, null);
        intent.putExtra("GroupConversation", groupConversationItem);
        intent.putExtra("LoadGroup", true);
        startActivityForResult(intent, 581);
    }

    private void handleIntent() {
        // The event comes from the "Event" extra. An event with an id triggers a refresh request
        // to mDataManager. A missing event or a missing id finishes the activity instead.
        mEvent = (Event) getIntent().getSerializableExtra("Event");
        if (mEvent != null && mEvent.getId() != null)
            mDataManager.requestEvent(mEvent.getId(), null);
        else
            finish();
    }


}
