/*
 * Shows a swipeable pager of full-screen images, built from either an album's pictures or a
 * group's media list, depending on which extra the launching intent carries. onCreate reads the
 * intent into fields, and the pager adapter then takes its page count and fragments from whichever
 * list was loaded; a page listener keeps mPosition in step with the visible page. The options menu
 * offers report or delete according to the relation, ownership and admin flags. Deleting asks the
 * data manager to remove the item, drops it from the local list, refreshes the pager and closes
 * the screen once the list is empty. Closing via back, the single-view timer or an emptied list
 * returns the album and relation to the caller as RESULT_OK.
 */
package com.fentenex.moovz.moovz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import air.com.interactech.moovz.R;

import com.github.piasy.biv.BigImageViewer;
import com.github.piasy.biv.loader.glide.GlideImageLoader;
import com.fentenex.moovz.model.Album;
import com.fentenex.moovz.model.Comment;
import com.fentenex.core.model.GroupMedia;
import com.fentenex.core.model.Picture;
import com.fentenex.moovz.utility.SmartFragmentStatePagerAdapter;
import com.fentenex.moovz.utility.ViewPagerFixed;
import com.fentenex.moovz.utility.ZoomOutPageTransformer;

import java.util.List;

public class PicturesDisplayActivity extends MoovzBaseActivity {
  private static final String TAG = PicturesDisplayActivity.class.getSimpleName();
  private ViewPagerFixed mViewPager;
  private PagerAdapter mPagerAdapter;
  private Album mAlbum;
  private String mProfileUID;
  /**
   * Index of the shown page in whichever list is active; it starts from the "Position" extra, is
   * updated by onPageSelected, and is read by the report and delete actions.
   */
  private int mPosition;
  private String mRel;
  private boolean isProfileImage, isSingleView, isMyImage;
  public Comment mCommentItem;

  private Menu mMenu;

  private List<GroupMedia> mMedias;
  private boolean isGroupMedias, isAdmin;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    BigImageViewer.initialize(GlideImageLoader.with(getApplicationContext()));

    // Must run before initUI, because the adapter's getCount and getItem read the fields set here;
    // if handleIntent calls finish, onCreate still continues and the pager simply gets zero pages.
    handleIntent();

    setContentView(R.layout.activity_pictures);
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

    googleAnalyticsSendScreen("/m/ImageViewer/");
  }

  @Override
  protected void onPause() {
    super.onPause();
  }


  @Override
  public void onDestroy() {
    Log.w(TAG, "onDestroy");
    mPagerAdapter = null;
    mViewPager = null;

    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    if ((!"chat".equals(mRel) && !isProfileImage) && (!isGroupMedias || isAdmin)) {
      if (isMyImage || (isGroupMedias && isAdmin)) {
        getMenuInflater().inflate(R.menu.menu_image_mine, menu);
      } else {
        getMenuInflater().inflate(R.menu.menu_image, menu);
      }
    } else {
      getMenuInflater().inflate(R.menu.menu_blank, menu);
    }

    mMenu = menu;

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id) {
      case android.R.id.home:
        onBackPressed();
        break;

      case R.id.menu_report_abuse:
        // Reads the album list even in group-media mode, where mAlbum is null.
        showAbuseDialog(mProfileUID, mAlbum.getPictures().get(mPosition).getFeedItemId(), 1, null);
        return true;

      case R.id.menu_delete_post:
        // The group-media path wins when it applies; otherwise the album picture must have a
        // non-empty feed item id, and if it has none the item is still consumed without doing
        // anything.
        if (isGroupMedias && mMedias != null && mMedias.get(mPosition) != null) {
          startVerifyMediaDeleteDialog();

          return true;
        }

        if (mAlbum != null
            && mAlbum.getPictures() != null
            && mAlbum.getPictures().get(mPosition) != null
            && !TextUtils.isEmpty(mAlbum.getPictures().get(mPosition).getFeedItemId())) {
          startVerifyFeedDeleteDialog();

        }

        return true;

      default:
        return super.onOptionsItemSelected(item);
    }

    // Reached only from the home case, whose break falls out of the switch.
    return true;
  }

  @Override
  public void onBackPressed() {
    // Sets the result and calls finish before the default back handling runs.
    finishWithResult();

    super.onBackPressed();
  }

  private void startVerifyFeedDeleteDialog() {
    showGeneralDialog(getString(R.string.delete_image),
        getString(R.string.delete_this_picture),
        getString(R.string.delete),
        getString(R.string.cancel),
        new Runnable() {
          @Override
          public void run() {
            // The delete request must come before the removal, because both read the list at
            // mPosition.
            mDataManager.requestFeedItemDelete(mAlbum.getPictures().get(mPosition).getFeedItemId());
            mAlbum.getPictures().remove(mPosition);

            // Because getItemPosition returns POSITION_NONE, this rebuilds every page, so no page
            // still shows the removed picture.
            mPagerAdapter.notifyDataSetChanged();

            if (mAlbum.getPictures().size() > 0) {
              // Moves one page back when past index 1, otherwise stays on the same index, which now
              // holds the next picture; for example, deleting index 3 moves to index 2.
              mViewPager.setCurrentItem(mPosition > 1 ? mPosition - 1 : Math.min(mPosition, mAlbum.getPictures().size() - 1), true);

            } else {
              finishWithResult();
            }
          }
        },
        null, false);
  }

  private void startVerifyMediaDeleteDialog() {
    showGeneralDialog(getString(R.string.delete_image),
        getString(R.string.delete_this_picture),
        getString(R.string.delete),
        getString(R.string.cancel),
        new Runnable() {
          @Override
          public void run() {
            googleAnalyticsSendEvent("GroupChat", "Delete media", null);
            // As in the album case, the ids are read before the entry at mPosition is removed.
            mDataManager.requestGroupDeleteMedia(mMedias.get(mPosition).getGroupId(), mMedias.get(mPosition).getMediaId());
            mMedias.remove(mPosition);

            mPagerAdapter.notifyDataSetChanged();

            if (mMedias.size() > 0) {
              // Same page choice as the album case: after deleting index 1 of three items, index 1
              // now holds the old index 2 and stays selected.
              mViewPager.setCurrentItem(mPosition > 1 ? mPosition - 1 : Math.min(mPosition, mMedias.size() - 1), true);

            } else {
              finishWithResult();
            }
          }
        },
        null, false);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      if (mMenu != null) {
        // Fires the menu_settings item only if it exists in the menu inflated by
        // onCreateOptionsMenu.
        mMenu.performIdentifierAction(R.id.menu_settings, 0);
      }
    }

    return super.onKeyUp(keyCode, event);
  }

  private void handleIntent() {
    Intent intent = getIntent();
    mRel = intent.getStringExtra("Rel");
    mPosition = intent.getIntExtra("Position", 0);
    mCommentItem = (Comment) intent.getSerializableExtra("Comment");

    Log.e(TAG, "mRel=" + mRel);

    if (intent.hasExtra("Album")) {
      mAlbum = (Album) intent.getSerializableExtra("Album");
      mProfileUID = intent.getStringExtra("UID");
      isProfileImage = intent.getBooleanExtra("isProfileImage", false);
      isSingleView = intent.getBooleanExtra("isSingleView", false);

      // Requires the "UID" extra whenever "Album" is present, since equals is called on it
      // directly.
      isMyImage = mProfileUID.equals(mPreferenceManager.getString("uid", ""));

    } else if (intent.hasExtra("Medias")) {
      mMedias = (List<GroupMedia>) intent.getSerializableExtra("Medias");
      isAdmin = intent.getBooleanExtra("isAdmin", false);
      isGroupMedias = true;

    } else {
      // With neither extra present, both lists stay null.
      finish();
    }

  }

  private void initUI() {
    mPagerAdapter = new PagerAdapter(getSupportFragmentManager());

    mViewPager = (ViewPagerFixed) findViewById(R.id.pictures_view_pager);
    // Keeps one neighbouring page on each side alive.
    mViewPager.setOffscreenPageLimit(1);
    mViewPager.setAdapter(mPagerAdapter);
    mViewPager.setCurrentItem(mPosition, false);

    mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());

    // A single-view screen closes itself after 5000 ms through the normal result path.
    if (isSingleView) {
      mViewPager.postDelayed(new Runnable() {
        @Override
        public void run() {
          finishWithResult();
        }
      }, 5000);
    }

  }

  private void initButtons() {
    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int i, float v, int i1) {
      }

      @Override
      public void onPageSelected(int i) {
        // Shows the action bar again on every page change.
        getSupportActionBar().show();
        mPosition = i;

        Log.w(TAG, "onPageSelected");
      }

      @Override
      public void onPageScrollStateChanged(int i) {
      }
    });

  }

  private void finishWithResult() {
    Bundle conData = new Bundle();
    // In group-media mode mAlbum is null, so the caller receives a null album.
    conData.putSerializable("Album", mAlbum);
    conData.putString("Rel", mRel);
    Intent intent = new Intent();
    intent.putExtras(conData);

    // When this activity is embedded in a parent activity, the result goes on the parent, since
    // the parent is the one that returns it.
    if (getParent() == null) {
      setResult(Activity.RESULT_OK, intent);

    } else {
      getParent().setResult(Activity.RESULT_OK, intent);
    }

    finish();
  }

  /**
   * Serves one PictureFragment per item, from the group media list or the album pictures according
   * to isGroupMedias.
   */
  private class PagerAdapter extends SmartFragmentStatePagerAdapter {

    public PagerAdapter(final FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(final int position) {
      if (isGroupMedias) {
        return PictureFragment.newInstance(mMedias.get(position), mRel);
      }

      return PictureFragment.newInstance(mAlbum.getPictures().get(position), mRel, mProfileUID, isProfileImage);
    }

    @Override
    public int getCount() {
      if (isGroupMedias) {
        // A null list gives zero pages rather than an exception.
        return mMedias != null ? mMedias.size() : 0;
      }

      return mAlbum != null && mAlbum.getPictures() != null ? mAlbum.getPictures().size() : 0;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
      // A page matches a view only if that view is the fragment's root view.
      return object != null && ((Fragment) object).getView() == view;
    }

    @Override
    public int getItemPosition(Object object) {
      // Marks every page as changed so that notifyDataSetChanged recreates the fragments after a
      // deletion shifts the indexes.
      return POSITION_NONE;
    }
  }

  /**
   * Returns the Comment passed in the intent's "Comment" extra, or null if it was absent.
   */
  public Comment getmCommentItem() {
    return mCommentItem;
  }
}
