/*
 * Gathers a new group's name, description, optional cropped picture and chosen followers, then
 * hands a GroupItem to GroupCreatePostActivity and closes. The follower list is requested at start
 * and again on each search edit, and every Profiles reply replaces mProfiles in place.
 * MembersAdapter holds the same mProfiles list and mSelectedIds set, so a tap on a row changes the
 * set that the Next button later reads. With no one picked the group is built locally at once.
 * Otherwise a create request is sent and the GroupItem event that answers it leads to the same
 * openPostStep call.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fentenex.moovz.model.GroupItem;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Profiles;
import com.fentenex.moovz.model.SystemEvent;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ChosenImages;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * First step of a new group: picture, name, description and the followers to add. The picture is picked
 * from the gallery and cropped square; its local path goes on the group, which GroupCreatePostActivity
 * uploads (rel=group-image) once it has created the group. A group with members is
 * created here (CreateGroup) and GroupCreatePostActivity then offers to expose it; a group without
 * members is created by GroupCreatePostActivity together with its post.
 */
public class GroupCreateMainActivity extends MoovzBaseActivity {

    private static final String TAG = GroupCreateMainActivity.class.getSimpleName();

    private ImageView mImage;
    private EditText mName;
    private EditText mDescription;
    private EditText mSearch;
    private RecyclerView mRecycler;
    private Button mNext;
    private CircularProgressBar mProgressBar;
    private MembersAdapter mAdapter;

    /**
     * The adapter holds this same list, so it is only ever cleared and refilled, never reassigned.
     */
    private final List<ProfileItem> mProfiles = new ArrayList<>();
    /**
     * User ids picked in MembersAdapter. Being a set, an id counts once however often it is
     * tapped. It is copied before going into a request or a group, so later taps cannot change
     * what was sent.
     */
    private final HashSet<String> mSelectedIds = new HashSet<>();
    /**
     * Stays null until a crop succeeds. It is passed as it is, so a group can go on with no
     * picture.
     */
    private String mImagePath;

    /**
     * Made anew on each picture tap. Until then it is null, which onActivityResult checks before
     * submitting.
     */
    private ImageChooserManager imageChooserManager;
    /**
     * Only onImageChosen acts. Errors and multi-image results are ignored, so the picture simply
     * stays as it was.
     */
    private final ImageChooserListener imageChooserListener = new ImageChooserListener() {
        @Override
        public void onImageChosen(final ChosenImage image) {
            // The cropper's result comes back to onActivityResult, as in UserImageActivity.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The 1:1 ratio with an oval guide gives a square file, shown round on screen.
                    CropImage.activity(Uri.fromFile(new File(image.getFilePathOriginal())))
                            .setCropShape(CropImageView.CropShape.OVAL).setAspectRatio(1, 1).start(GroupCreateMainActivity.this);
                }
            });
        }

        @Override
        public void onError(String reason) {
        }

        @Override
        public void onImagesChosen(ChosenImages images) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupcreate_main);
        initUI();
        initButtons();
        // An empty query with the initial arguments fetches the follower list. It comes back as
        // the filter-12 Profiles event.
        mDataManager.requestGroupCreateFollowList("", null, 0, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/NewGroup");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 291: the gallery chooser; then the cropper, whose file becomes the group's picture.
        if (resultCode == RESULT_OK && requestCode == 291 && imageChooserManager != null) {
            // Hands the gallery result to the chooser, which then calls
            // imageChooserListener.onImageChosen.
            imageChooserManager.submit(requestCode, data);
        } else if (resultCode == RESULT_OK && requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // A later crop overwrites an earlier one, so the last picture picked is the one used.
            mImagePath = CropImage.getActivityResult(data).getUri().getPath();
            mImage.setImageURI(Uri.fromFile(new File(mImagePath)));
        }
        // Runs for every result, so the base class still sees request codes this screen does not
        // handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Profiles profiles) {
        super.onMessageEvent(profiles);
        // Filter 12 is the list of followers that can be added to a group.
        if (profiles == null || profiles.getFilter() != 12 || profiles.getProfiles() == null) return;
        mProgressBar.setVisibility(View.GONE);
        // Each search reply replaces the list but leaves mSelectedIds alone. Picks therefore
        // survive a search that hides them and are still sent on Next.
        mProfiles.clear();
        mProfiles.addAll(profiles.getProfiles());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The group created with its members.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupItem group) {
        if (group == null) return;
        mProgressBar.setVisibility(View.GONE);
        // When the reply carries no member ids, the local selection is filled in. For example,
        // picks {a, b} and an empty reply list give the group {a, b}.
        if (group.getGroupUserIdList() == null || group.getGroupUserIdList().isEmpty())
            group.setGroupUserIdList(new HashSet<>(mSelectedIds));
        // Any picture url in the reply is replaced with the local crop path, or null if none was
        // picked.
        group.setImageUrl(mImagePath);
        openPostStep(group);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent event) {
        if (event.getEvent() == 131) { // the group was not created
            mProgressBar.setVisibility(View.GONE);
            // Next is enabled again so the user can retry after the dialog.
            mNext.setEnabled(true);
            showGeneralDialog(getString(R.string.an_error_occurred), null, getString(R.string.dialog_ok), null, null, null, false);
        } else {
            // Every other system event is left to the base class.
            super.onMessageEvent(event);
        }
    }

    private void initUI() {
        mImage = (ImageView) findViewById(R.id.groupcreatemain_image);
        mName = (EditText) findViewById(R.id.groupcreatemain_name);
        mDescription = (EditText) findViewById(R.id.groupcreatemain_description);
        mSearch = (EditText) findViewById(R.id.groupcreatemain_search);
        mRecycler = (RecyclerView) findViewById(R.id.groupcreatemain_recycler);
        mNext = (Button) findViewById(R.id.groupcreatemain_next);
        mProgressBar = (CircularProgressBar) findViewById(R.id.groupcreatemain_progressbar);

        mName.setTypeface(bold);
        mDescription.setTypeface(regular);
        mSearch.setTypeface(regular);
        mNext.setTypeface(bold);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.group_create_title);
        }

        mRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets this screen's own list and set, not copies, so notifyDataSetChanged is
        // enough after a refill.
        mAdapter = new MembersAdapter(mProfiles, mSelectedIds);
        mRecycler.setAdapter(mAdapter);
    }

    private void initButtons() {
        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing opens unless checkMediaPermission returns true.
                if (checkMediaPermission()) {
                    // The request code given here is the one onActivityResult matches to route the
                    // result back to this manager.
                    imageChooserManager = new ImageChooserManager(GroupCreateMainActivity.this, 291, false);
                    imageChooserManager.setImageChooserListener(imageChooserListener);
                    imageChooserManager.choose();
                }
            }
        });

        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit sends its own trimmed query, and the list shows whichever filter-12
                // reply was handled last.
                mDataManager.requestGroupCreateFollowList(s.toString().trim(), null, 0, false);
            }
        });

        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = mName.getText().toString().trim();
                // The name is trimmed first, so a name of only spaces, such as "   ", counts as
                // empty and stops here.
                if (TextUtils.isEmpty(name)) {
                    mName.setError(getString(R.string.group_create_name_required));
                    return;
                }
                hideSoftKeyboard();
                // The event label is the number of followers picked, for example "0" for a group
                // created without members.
                googleAnalyticsSendEvent("Newgroup", "create", String.valueOf(mSelectedIds.size()));
                String description = mDescription.getText().toString().trim();
                if (mSelectedIds.isEmpty()) {
                    // No request is made here; the group has no id yet when it goes to the post
                    // step.
                    GroupItem group = new GroupItem();
                    group.setGroupName(name);
                    group.setGroupDescription(description);
                    group.setImageUrl(mImagePath);
                    openPostStep(group);
                } else {
                    // Next stays disabled until a GroupItem or the failure event arrives, which
                    // blocks a second create request.
                    mNext.setEnabled(false);
                    mProgressBar.setVisibility(View.VISIBLE);
                    mDataManager.requestGroupCreate(name, description, new HashSet<>(mSelectedIds), null, 0);
                }
            }
        });
    }

    private void openPostStep(GroupItem group) {
        Intent intent = new Intent(this, GroupCreatePostActivity.class);
        intent.putExtra("Group", group);
        startActivity(intent);
        // The caller gets RESULT_OK. Finishing here means Back from the post step does not return
        // to this form.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Followers to pick (also the group info's followers to invite): a tap picks one or takes it
     * off.
     */
    static class MembersAdapter extends RecyclerView.Adapter<MembersAdapter.MemberViewHolder> {

        /**
         * These are references to the owner's collections. The adapter reads the list and toggles
         * ids in the set, but never clears either.
         */
        private final List<ProfileItem> mProfiles;
        private final Set<String> mSelectedIds;

        MembersAdapter(List<ProfileItem> profiles, Set<String> selectedIds) {
            mProfiles = profiles;
            mSelectedIds = selectedIds;
        }

        @NonNull
        @Override
        public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MemberViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_groupcreate_member, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
            ProfileItem profile = mProfiles.get(position);
            holder.name.setText(profile.getNickname());
            // The check state comes from the set on every bind, so a recycled row never shows a
            // stale tick.
            holder.check.setChecked(mSelectedIds.contains(profile.getUserId()));
            loadProfileImage(profile, holder.image);
        }

        @Override
        public int getItemCount() {
            return mProfiles.size();
        }

        class MemberViewHolder extends RecyclerView.ViewHolder {

            ImageView image;
            TextView name;
            CheckBox check;

            MemberViewHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.groupcreatemember_image);
                name = (TextView) itemView.findViewById(R.id.groupcreatemember_name);
                check = (CheckBox) itemView.findViewById(R.id.groupcreatemember_check);
                name.setTypeface(regular);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        // While a layout is pending the holder has no position, and the tap is
                        // dropped.
                        if (position == RecyclerView.NO_POSITION) return;
                        String userId = mProfiles.get(position).getUserId();
                        // This toggles the id: remove returns false when the id was absent, and
                        // then it is added. From {a}, tapping a gives {}, and tapping b gives {b}.
                        if (!mSelectedIds.remove(userId))
                            mSelectedIds.add(userId);
                        // Only this row's checkbox is updated; no notify is needed because the
                        // list did not change.
                        check.setChecked(mSelectedIds.contains(userId));
                    }
                });
            }
        }
    }

    /** A profile's round picture, or the default one when it has none. */
    static void loadProfileImage(ProfileItem profile, ImageView image) {
        // Both ids are needed to build the URL; if either is null or empty, the default drawable
        // is shown.
        if (TextUtils.isEmpty(profile.getUserId()) || TextUtils.isEmpty(profile.getPictureId())) {
            image.setImageResource(R.drawable.ic_profileimage_feed);
        } else {
            // The URL is the stored base plus userId, "/profile/", pictureId and "_r80.png". For
            // example, user u1 with picture p9 ends in "u1/profile/p9_r80.png". A failed load
            // falls back to the default drawable.
            GlideApp.with(image.getContext())
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_feed)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .circleCrop()
                    .load(mPreferenceManager.getString("s3_user_url", "") + profile.getUserId() + "/profile/" + profile.getPictureId() + "_r80.png")
                    .into(image);
        }
    }
}
