package com.fentenex.moovz.moovz;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import air.com.interactech.moovz.R;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.managers.PreferenceManager;
import com.fentenex.moovz.model.Comment;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.Like;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.utility.FlipImageView;
import com.fentenex.moovz.utility.jazzylistview.JazzyListView;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MoovzBaseActivity extends AppCompatActivity {
    /**
     * Shared by every instance of this activity and used as soon as a dialog opens, so these
     * fields must be set before any show method is called.
     */
    static DataManager mDataManager;
    static PreferenceManager mPreferenceManager;
    static Typeface bold;
    static Typeface regular;
    Dialog mDialog;
    /**
     * Page index shared by all three list dialogs. Each dialog resets it to 0 before its first
     * request, so opening a new dialog restarts paging.
     */
    private short mCurrentPage;
    /**
     * Guards load-more so only one extra page request is sent while it stays true. In this class
     * it is only ever set, never cleared.
     */
    private boolean isLoadingMore;
    /**
     * Holds the adapter of the most recent list dialog. The click and scroll listeners read this
     * field, not a local, so showing another dialog changes what older listeners see.
     */
    private BaseAdapter mDialogAdapter;

    /**
     * Shows who shared a post. It uses the same layout as the likes dialog with the like button
     * hidden, and does nothing when the item is null.
     */
    public void showRepostDialog(FeedItem feedItem) {
        if (feedItem != null) {
            mCurrentPage = 0;
            final String postId = feedItem.getId();
            // The first page is requested before the dialog exists. The page size of 60 is also
            // used by every load-more request.
            mDataManager.requestRepostList(postId, mCurrentPage, 60);
            mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            // Starts with no list, so load-more stays off until a list is given to the adapter.
            mDialogAdapter = new LickAdapter(null, false);
            mDialog.setContentView(R.layout.dialog_licks);
            final TextView title = (TextView)mDialog.findViewById(R.id.dialog_licks_title);
            final FlipImageView lick = (FlipImageView) mDialog.findViewById(R.id.dialog_licks_lick);
            JazzyListView listView = (JazzyListView)mDialog.findViewById(R.id.dialog_licks_listview);
            ImageButton imageButton = (ImageButton)mDialog.findViewById(R.id.dialog_licks_close);

            title.setTypeface(regular);
            title.setText(feedItem.getSharesNumber() + " " + getString(R.string.shared));
            lick.setVisibility(View.GONE);
            listView.setAdapter(mDialogAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped row is cast to Like, so every adapter used here must hold Like
                    // entries.
                    Like item = (Like) mDialogAdapter.getItem(position);
                    // The viewer's own profile opens the own-profile screen; any other user opens
                    // the public profile screen. The stored "uid" defaults to an empty string.
                    Intent intent = new Intent(MoovzBaseActivity.this,
                            item.getUserId().equals(mPreferenceManager.getString("uid", "")) ?
                                    ProfileMyActivity.class : ProfileActivity.class);
                    intent.putExtra("Profile", new ProfileItem(item));

                    // The profile screen scales up from the tapped row's position and size.
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view,
                            view.getLeft(),
                            view.getTop(),
                            view.getWidth(),
                            view.getHeight());
                    ActivityCompat.startActivity(MoovzBaseActivity.this, intent, options.toBundle());
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (mDialogAdapter != null && mDialogAdapter instanceof LickAdapter) {
                        // Load-more fires only when the list holds at least 7 entries and the last
                        // visible row reaches the end. For example, first 10, visible 8, total 18
                        // gives 18 >= 18 and triggers a request. While the adapter list is null,
                        // as it starts here, nothing fires.
                        if (((LickAdapter) mDialogAdapter).getLickList() != null &&
                                ((LickAdapter) mDialogAdapter).getLickList().size() >= 7 &&
                                firstVisibleItem + visibleItemCount >= totalItemCount &&
                                !isLoadingMore) {
                            mDataManager.requestRepostList(postId, mCurrentPage, 60);
                            isLoadingMore = true;
                        }
                    }
                }
            });

            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDialog.dismiss();
                }
            });
            mDialog.show();
        }
    }

    /**
     * Shows who liked a comment and lets the viewer like it from the dialog. The list request is
     * skipped for a null comment.
     */
    public void showCommentLickDialog(final Comment comment, final boolean isPaid, final String classification) {
        mCurrentPage = 0;
        if (comment != null)
            mDataManager.requestCommentLicksList(comment.getPublicId(), mCurrentPage, 60);
        mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        // Starts empty, so load-more cannot fire until at least 7 entries have arrived.
        mDialogAdapter = new LickAdapter(new ArrayList<Like>(), isPaid);
        mDialog.setContentView(R.layout.dialog_licks);
        final TextView title = (TextView)mDialog.findViewById(R.id.dialog_licks_title);
        final FlipImageView lick = (FlipImageView) mDialog.findViewById(R.id.dialog_licks_lick);
        final JazzyListView listView = (JazzyListView)mDialog.findViewById(R.id.dialog_licks_listview);
        final ImageButton imageButton = (ImageButton)mDialog.findViewById(R.id.dialog_licks_close);

        title.setTypeface(regular);
        title.setText(comment.getLikesNum() + " " + getString(R.string.likes));
        listView.setAdapter(mDialogAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Like item = (Like) mDialogAdapter.getItem(position);
                Intent intent = new Intent(MoovzBaseActivity.this,
                        item.getUserId().equals(mPreferenceManager.getString("uid", "")) ?
                                ProfileMyActivity.class : ProfileActivity.class);
                intent.putExtra("Profile", new ProfileItem(item));

                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view,
                        view.getLeft(),
                        view.getTop(),
                        view.getWidth(),
                        view.getHeight());
                ActivityCompat.startActivity(MoovzBaseActivity.this, intent, options.toBundle());
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mDialogAdapter != null && mDialogAdapter instanceof LickAdapter) {
                    if (((LickAdapter) mDialogAdapter).getLickList() != null &&
                            ((LickAdapter) mDialogAdapter).getLickList().size() >= 7 &&
                            firstVisibleItem + visibleItemCount >= totalItemCount &&
                            !isLoadingMore) {
                        mDataManager.requestLicksList(comment.getPublicId(), mCurrentPage, 60);
                        isLoadingMore = true;
                    }
                }
            }
        });

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });

        // The viewer cannot like their own comment, so the button shows the disabled icon. An item
        // already liked shows the pressed icon and stays disabled.
        if (comment.getUserId().equals(mPreferenceManager.getString("uid", ""))) {
            lick.setEnabled(false);
            lick.setAnimated(false);
            lick.setImageResource(R.drawable.ic_lick_disabled);
        } else {
            if (comment.isLiked()) {
                lick.setEnabled(false);
                lick.setAnimated(false);
                lick.setImageResource(R.drawable.ic_post_like_pressed);
            } else {
                lick.setEnabled(true);
                lick.setAnimated(true);
                lick.setImageResource(R.drawable.ic_post_like);
                lick.setOnFlipListener(new FlipImageView.OnFlipListener() {
                    @Override
                    public void onFlipStart(FlipImageView view) {
                        if (!comment.isLiked()) {
                            // Disabling clicks and dropping the listener before anything else
                            // means a second flip can't send a second like request or count the
                            // like twice.
                            lick.setClickable(false);
                            lick.setOnFlipListener(null);
                            // The comment is marked liked and its count raised locally, without
                            // waiting for the server reply.
                            comment.setLiked(true);
                            mDataManager.requestLike(comment, comment.getParentId(), classification);
                            mDataManager.playSound(6, 1);
                            comment.setLikesNum(comment.getLikesNum() + 1);
                            // The title and list are updated one second after the flip starts, not
                            // immediately.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    title.setText(comment.getLikesNum() + " " + getString(R.string.likes));

                                    // Builds the viewer's own entry from stored preferences, with
                                    // empty strings for any missing key.
                                    Like like = new Like(mPreferenceManager.getString("user_nickname", ""),
                                            mPreferenceManager.getString("uid", ""),
                                            mPreferenceManager.getString("picture_id", ""),
                                            mPreferenceManager.getString("country_code", ""),
                                            null);

                                    // The current list is copied before the new entry is put at
                                    // the top, so the adapter receives a new list object rather
                                    // than its own list changed in place.
                                    List<Like> lickList = new ArrayList<>(((LickAdapter) mDialogAdapter).getLickList());
                                    lickList.add(0, like);
                                    ((LickAdapter) mDialogAdapter).updateLickList(lickList);
                                }
                            }, 1000);
                        }
                    }

                    @Override
                    public void onFlipEnd(FlipImageView view) {
                        // Once the flip ends, the pressed icon stays in place.
                        lick.setDrawable(getResources().getDrawable(R.drawable.ic_post_like_pressed));
                    }

                    @Override
                    public void onClick(FlipImageView view) {

                    }
                });
            }
        }
        mDialog.show();
    }

    /**
     * Shows the likes of a post, seeded from the likes it already holds. requestList decides
     * whether the first page is fetched from the server.
     */
    public void showLickDialog(final FeedItem feedItem, boolean isPaid, boolean requestList) {
        if (feedItem != null) {
            mCurrentPage = 0;
            if (requestList)
                mDataManager.requestLicksList(feedItem.getId(), mCurrentPage, 60);
            mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            // The adapter is built from the item's own likes list, which may be null.
            mDialogAdapter = new LickAdapter(feedItem.getLikes(), isPaid);
            mDialog.setContentView(R.layout.dialog_licks);
            final TextView title = (TextView)mDialog.findViewById(R.id.dialog_licks_title);
            final FlipImageView lick = (FlipImageView) mDialog.findViewById(R.id.dialog_licks_lick);
            final JazzyListView listView = (JazzyListView)mDialog.findViewById(R.id.dialog_licks_listview);
            final ImageButton imageButton = (ImageButton)mDialog.findViewById(R.id.dialog_licks_close);

            title.setTypeface(regular);
            title.setText(feedItem.getLicksNumber() + " " + getString(R.string.likes));
            listView.setAdapter(mDialogAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Like item = (Like) mDialogAdapter.getItem(position);
                    Intent intent = new Intent(MoovzBaseActivity.this,
                            item.getUserId().equals(mPreferenceManager.getString("uid", "")) ?
                                    ProfileMyActivity.class : ProfileActivity.class);
                    intent.putExtra("Profile", new ProfileItem(item));

                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view,
                            view.getLeft(),
                            view.getTop(),
                            view.getWidth(),
                            view.getHeight());
                    ActivityCompat.startActivity(MoovzBaseActivity.this, intent, options.toBundle());
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (mDialogAdapter != null && mDialogAdapter instanceof LickAdapter) {
                        if (((LickAdapter) mDialogAdapter).getLickList() != null &&
                                ((LickAdapter) mDialogAdapter).getLickList().size() >= 7 &&
                                firstVisibleItem + visibleItemCount >= totalItemCount &&
                                !isLoadingMore) {
                            mDataManager.requestLicksList(feedItem.getId(), mCurrentPage, 60);
                            isLoadingMore = true;
                        }
                    }
                }
            });

            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDialog.dismiss();
                }
            });
            // Same three states as for comments: the viewer's own post, already liked, or likeable
            // with a flip listener.
            if (feedItem.getUserId().equals(mPreferenceManager.getString("uid", ""))) {
                lick.setEnabled(false);
                lick.setAnimated(false);
                lick.setImageResource(R.drawable.ic_lick_disabled);
            } else {
                if (feedItem.isLicked()) {
                    lick.setEnabled(false);
                    lick.setAnimated(false);
                    lick.setImageResource(R.drawable.ic_post_like_pressed);
                } else {
                    lick.setEnabled(true);
                    lick.setAnimated(true);
                    lick.setDrawable(getResources().getDrawable(R.drawable.ic_post_like));
                    lick.setOnFlipListener(new FlipImageView.OnFlipListener() {
                        @Override
                        public void onFlipStart(FlipImageView view) {
                            if (!feedItem.isLicked()) {
                                lick.setClickable(false);
                                lick.setOnFlipListener(null);
                                feedItem.setLiked((true));
                                mDataManager.requestLike(feedItem);
                                mDataManager.playSound(6, 1);
                                // A feed item without likes gets a new list here. Otherwise the
                                // new entry is inserted into the same list the adapter was built
                                // from.
                                if (feedItem.getLikes() == null)
                                    feedItem.setLikes(new ArrayList<Like>());
                                feedItem.getLikes().add(0,new Like(mPreferenceManager.getString("user_nickname", ""),
                                        mPreferenceManager.getString("uid", ""),
                                        mPreferenceManager.getString("picture_id", ""),
                                        mPreferenceManager.getString("country_code", ""),
                                        null));
                                // The count is raised locally right after the request, ahead of
                                // any server reply.
                                feedItem.setLicksNumber(feedItem.getLicksNumber() + 1);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((LickAdapter)mDialogAdapter).updateLickList(feedItem.getLikes());
                                        title.setText(feedItem.getLicksNumber() + " " + getString(R.string.likes));
                                        // Publishes the changed item so other subscribers can show
                                        // the new like state and count.
                                        EventBus.getDefault().post(feedItem);
                                    }
                                }, 1000);
                            }
                        }

                        @Override
                        public void onFlipEnd(FlipImageView view) {
                            lick.setImageResource(R.drawable.ic_post_like_pressed);
                        }

                        @Override
                        public void onClick(FlipImageView view) {

                        }
                    });
                }
            }
            mDialog.show();
        }
    }

    /**
     * Builds a report dialog about a user. typeReport is passed through unchanged alongside the
     * reason type chosen here.
     */
    public void showReportUserDialog(final String userId, final int typeReport) {
        mDialog = new Dialog(this, R.style.DialogTheme);
        final View view = getLayoutInflater().inflate(R.layout.dialog_reportabuse, null);
        TextView title = (TextView)view.findViewById(R.id.reportabuse_title);
        TextView subTitle = (TextView)view.findViewById(R.id.reportabuse_text);
        ImageButton close = (ImageButton)view.findViewById(R.id.reportabuse_close);
        final RadioGroup radioGroup = (RadioGroup)view.findViewById(R.id.reportabuse_radiogroup);
        RadioButton radioButton1 = (RadioButton)view.findViewById(R.id.reportabuse_radiobutton1);
        RadioButton radioButton2 = (RadioButton)view.findViewById(R.id.reportabuse_radiobutton2);
        RadioButton radioButton3 = (RadioButton)view.findViewById(R.id.reportabuse_radiobutton3);
        RadioButton radioButton4 = (RadioButton)view.findViewById(R.id.reportabuse_radiobutton4);
        RadioButton radioButton5 = (RadioButton)view.findViewById(R.id.reportabuse_radiobutton5);
        RadioButton radioButton6 = (RadioButton)view.findViewById(R.id.reportabuse_radiobutton6);
        RadioButton radioButton7 = (RadioButton)view.findViewById(R.id.reportabuse_radiobutton7);
        final EditText editText = (EditText)view.findViewById(R.id.reportabuse_tellusmore);
        final Button button = (Button)view.findViewById(R.id.reportabuse_report);

        title.setTypeface(bold);
        subTitle.setTypeface(regular);
        editText.setTypeface(regular);
        button.setTypeface(bold);
        radioButton1.setTypeface(regular);
        radioButton2.setTypeface(regular);
        radioButton3.setTypeface(regular);
        radioButton4.setTypeface(regular);
        radioButton5.setTypeface(regular);
        radioButton6.setTypeface(regular);
        radioButton7.setTypeface(regular);
        title.setText(R.string.report);
        subTitle.setText(R.string.user_should_not_be_because);
        radioButton1.setText(R.string.this_user_committing_fraud);
        radioButton2.setText(R.string.this_user_harmful);
        radioButton3.setText(R.string.this_user_uploading_inappropriate);
        radioButton4.setText(R.string.this_user_stolen);
        radioButton5.setText(R.string.this_user_involved_in_illegal);
        radioButton5.setText(R.string.this_user_is_minor);
        radioButton6.setText(R.string.other_reason_1);
        // Only six reasons are offered, so the seventh button is hidden.
        radioButton7.setVisibility(View.GONE);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The report button is enabled as soon as any option is checked and is never
                // disabled again here.
                button.setEnabled(true);
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                /* type of report */
                int type;
                // The index is counted over all children of the radio group, so the mapping below
                // follows the child order in the layout.
                int radioId = radioGroup.indexOfChild(view.findViewById(radioGroup.getCheckedRadioButtonId()));
                // Indexes 0 to 5 map to report types 8 to 13. Any other index, including the
                // hidden seventh button, maps to 999.
                switch (radioId) {
                    case 0:
                        type = 8;
                        break;
                    case 1:
                        type = 9;
                        break;
                    case 2:
                        type = 10;
                        break;
                    case 3:
                        type = 11;
                        break;
                    case 4:
                        type = 12;
                        break;
                    case 5:
                        type = 13;
                        break;
                    default:
                        type = 999;
                        break;
                }

                /* free text type */
                String text = editText.getText().toString();

                /* REQUEST REPORT ABUSE */
                mDataManager.requestReportAbuse(userId, null, text, typeReport, type);
                Toast.makeText(MoovzBaseActivity.this, getString(R.string.thanks), Toast.LENGTH_LONG).show();
                mDialog.dismiss();
            }
        });

        // The content view is set only after every listener is attached, and then the dialog is
        // shown.
        mDialog.setContentView(view);
        mDialog.show();
    }



}
