package com.fentenex.moovz.moovz;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.androidadvance.topsnackbar.TSnackbar;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import air.com.interactech.moovz.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Base activity with shared helpers for dialogs, top "shutter" banners and sharing images. Each
 * dialog helper stores its dialog in mDialog, replacing any earlier one.
 */
public class MoovzBaseActivity extends AppCompatActivity
{
    private static final String TAG = MoovzBaseActivity.class.getSimpleName();

    /**
     * Click and dismiss handlers read this field when they run, so they act on whichever dialog
     * this activity created last.
     */
    Dialog mDialog;

    /**
     * Static, so one pair of faces is shared by every activity. Until they are assigned they are
     * null, and TextView.setTypeface(null) falls back to the default face.
     */
    static Typeface regular;
    static Typeface bold;
    /**
     * Static, so the value is shared across activities. The shutter's close button sets it back to
     * 0.
     */
    private static long mLastCroutonErrorTime = 0;

    /**
     * Downloads imageUrl into Glide's cache, copies the file into the upload directory, registers
     * the copy with MediaStore and opens a "Share with" chooser for the given intent. Without
     * addTimestamp the copy is always named inviteImage.jpg and replaces the previous one. With
     * it, each share gets its own file, e.g. inviteImage1700000000000.jpg.
     */
    void addImageStream(final Intent intent, String imageUrl, final boolean addTimestamp)
    {
        GlideApp.with(this)
                .downloadOnly()
                .load(imageUrl)
                .listener(new RequestListener<File>()
                {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource)
                    {
                        Log.e(TAG, e.getMessage());
                        // Returning false leaves the failure to Glide's default handling. The
                        // chooser is never opened.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource)
                    {
                        try
                        {
                            // The copy is needed because the resource is Glide's cache file, which
                            // Glide may evict or reuse.
                            File file = new File(getUploadDir(), "inviteImage"+(addTimestamp?System.currentTimeMillis():"")+".jpg");

                            FileInputStream fileinputstream = new FileInputStream(resource);
                            FileOutputStream fileoutputstream = new FileOutputStream(file);
                            FileChannel fileinputchannel = fileinputstream.getChannel();
                            FileChannel fileoutputchannel = fileoutputstream.getChannel();
                            fileinputchannel.transferTo(0, fileinputchannel.size(), fileoutputchannel);
                            fileinputstream.close();
                            fileoutputstream.close();
                            // insertImage returns a content URI string for the new gallery entry.
                            // That URI, not the file path, is handed to the receiving app.
                            String path = MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), null, null);
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                            startActivity(Intent.createChooser(intent, "Share with"));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        // Returning true marks the resource as consumed, so the preload target is
                        // not notified.
                        return true;
                    }
                })
                .preload();
    }

    /**
     * Reads the platform's status_bar_height dimension by name. Returns 0 when the platform does
     * not define it, because getIdentifier returns 0 for a missing name.
     */
    public int getStatusBarHeight()
    {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Shows a custom banner inside a top snackbar for 10 seconds. type picks the background and
     * extra styling (0 to 12; other values keep the layout default). userImageUrl has special
     * values: empty shows the default profile picture, "noshow" hides the picture, "done" leaves
     * whatever image is already set, and anything else is loaded with Glide. Tapping the banner
     * starts intent if it is not null.
     */
    public void showShutterMessage(String title, String text, int iconRes, final int type, String bodyType, String userImageUrl, final Intent intent)
    {
        final View view = getLayoutInflater().inflate(R.layout.view_crouton, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.shutter_height)));

        final ConstraintLayout croutonLayout = (ConstraintLayout) view.findViewById(R.id.crouton_lo);
        ImageButton croutonCancel = (ImageButton) view.findViewById(R.id.crouton_cancel);

        TextView croutonTitle = (TextView) view.findViewById(R.id.crouton_title);
        TextView croutonText = (TextView) view.findViewById(R.id.crouton_text);
        ImageView croutonImage = (ImageView) view.findViewById(R.id.crouton_image);
        ImageView croutonIcon = (ImageView) view.findViewById(R.id.crouton_icon);

        croutonTitle.setTypeface(MoovzBaseActivity.bold);
        croutonText.setTypeface(MoovzBaseActivity.regular);


        if (iconRes > 0)
        {
            croutonIcon.setVisibility(View.VISIBLE);
            croutonIcon.setImageResource(iconRes);
        }
        else
        {
            croutonIcon.setVisibility(View.GONE);
        }


        switch (type)
        {

            case 0:
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_error);
                // Error banners hide the picture. It stays hidden whatever userImageUrl holds,
                // because the code below only sets the view to GONE and never back to VISIBLE.
                croutonImage.setVisibility(View.GONE);
                break;
            case 1:
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_announcment);
                break;
            case 2:
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_chat);
                break;
            case 3:  // chat
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_chat);

                // The icon is forced visible even when iconRes was 0. An unknown or null bodyType
                // then keeps iconRes's image, or shows none.
                croutonIcon.setVisibility(View.VISIBLE);

                int iconSrc = -1;


                if (bodyType!=null)
                {

                    switch (bodyType)
                    {
                        case "image":
                        case "one_time_image":
                            iconSrc = R.drawable.ic_noti_image;
                            break;

                        case "emoji":
                            iconSrc = R.drawable.ic_noti_emoji;
                            break;

                        case "fast_voice":
                            iconSrc = R.drawable.ic_noti_voice_message;
                            break;
                        case "location":
                            iconSrc = R.drawable.ic_noti_location;
                            break;
                        case "heart":
                            iconSrc = R.drawable.ic_noti_heart;
                            break;
                        case "chat":
                        case "groupchat":
                            iconSrc = R.drawable.ic_noti_message;
                            break;
                        case "video":
                        case "one_time_video":
                        case "fast_video":
                            iconSrc = R.drawable.ic_noti_video;
                            break;
                    }

                }
                if (iconSrc > 0)
                {
                    croutonIcon.setImageResource(iconSrc);
                }


                break;

            case 4:
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_comment);
                break;
            case 5:
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_follow);
                break;
            case 6:
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_share);
                break;
            case 7:
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_mention);
                break;
            case 8:
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_chat);
                break;
            case 9: //Birthday
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_birthday);

                croutonIcon.setVisibility(View.VISIBLE);
                int iconSrc2 = -1;

                if (bodyType!=null)
                {
                    switch (bodyType)
                    {
                        case "user":
                            croutonIcon.setVisibility(View.GONE);
                            croutonImage.setImageResource(R.drawable.ic_shutter_birthday_team);
                            // the image is already set, skip loading the user image
                            userImageUrl = "done";
                            break;
                        case "wished":
                            iconSrc2 = R.drawable.ic_shutter_birthday_user;
                            break;
                    }
                }

                if (iconSrc2>0)
                {
                    croutonIcon.setImageResource(iconSrc2);
                }

                break;

            case 10: // Saw my profile
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_chat);
                croutonIcon.setVisibility(View.VISIBLE);
                break;

            case 11: // Reward for stories
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_chat);
                // The trophy is kept only when userImageUrl is "done". An empty URL replaces it
                // with the default profile picture, and a real URL replaces it with the loaded
                // image.
                croutonImage.setImageResource(R.drawable.ic_shutter_story_reward_trophy);
                break;

            case 12:
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_mention);
                break;
        }


        if (TextUtils.isEmpty(userImageUrl))
        {
            croutonImage.setImageResource(R.drawable.ic_profileimage_feed);
        }
        else if (userImageUrl.equals("noshow"))
        {
            croutonImage.setVisibility(View.GONE);
        }
        else if (userImageUrl.equals("done"))
        {

        }
        else
        {
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_feed)
                    .placeholder(R.drawable.ic_profileimage_feed)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(userImageUrl)
                    .into(croutonImage);
        }


        if (!TextUtils.isEmpty(title))
        {
            croutonTitle.setText(title);
        }
        else
        {
            croutonTitle.setVisibility(View.GONE);
        }

        // Unlike the title, an empty text does not hide its view. The layout's own text is left in
        // place.
        if (!TextUtils.isEmpty(text))
        {
            croutonText.setText(text);
        }

        // Attached to the window's root view so the banner covers the whole screen width above the
        // activity content.
        final TSnackbar snackbar = TSnackbar.make((ViewGroup) getWindow().getDecorView().getRootView(), "", 10000);
        TSnackbar.SnackbarLayout snackbarView = (TSnackbar.SnackbarLayout) snackbar.getView();
        // Padding is removed, the background made transparent and the built-in text hidden, so
        // only the custom banner is visible. INVISIBLE still keeps the text's space in the layout.
        snackbarView.setPadding(0, 0, 0, 0);
        snackbarView.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.shutter_height));
        snackbarView.setBackgroundResource(com.fentenex.core.R.color.transparent);
        TextView textView = (TextView) snackbarView.findViewById(im.ene.toro.R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);

        snackbarView.addView(view, 0);

        croutonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                snackbar.dismiss();
                mLastCroutonErrorTime = 0; // reset crouton delay
            }
        });

        croutonLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (intent != null)
                {
                    if (type==10)
                    {
                        googleAnalyticsSendEvent("SawMyProfile","Open Saw My Profile pageFwd","Shutter");
                    }

                    // The next screen scales up from the tapped banner's bounds.
                    ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(v, v.getLeft(), v.getTop(), v.getWidth(), v.getHeight());
                    ActivityCompat.startActivity(MoovzBaseActivity.this, intent, optionsCompat.toBundle());
                }
                // The banner closes on every tap, even when there is no intent to start.
                snackbar.dismiss();
            }
        });
        snackbar.show();

    }

    /**
     * Full-screen overlay that closes on any tap. The window dim is cleared, so the overlay's own
     * background is what shows.
     */
    public void showOverlay(int backGroundId, String dialogTitle, String dialogText)
    {
        mDialog = new Dialog(this, R.style.DialogFullScreenAnimated);

        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        final View view = getLayoutInflater().inflate(R.layout.dialog_firsttime_overlay, null);
        final LinearLayout dialogLayout = (LinearLayout) view.findViewById(R.id.dialog_overlay_lo);
        TextView overlayTitle = (TextView) view.findViewById(R.id.dialog_overlay_title);
        TextView overlayText = (TextView) view.findViewById(R.id.dialog_overlay_text);

        overlayTitle.setTypeface(regular);
        overlayText.setTypeface(bold);

        // A large background drawable can exhaust memory while decoding. In that case the overlay
        // is abandoned before it is shown.
        try
        {
            dialogLayout.setBackgroundResource(backGroundId);
        }
        catch (OutOfMemoryError e)
        {
            Log.e(TAG,"showOverlay");
            e.printStackTrace();
            mDialog.dismiss();
            return;
        }

        overlayTitle.setText(dialogTitle);
        overlayText.setText(dialogText);

        dialogLayout.setVisibility(View.VISIBLE);

        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
            }
        });
        mDialog.setContentView(view);

        mDialog.show();
    }

    /**
     * Single-button error dialog. action picks what happens after any dismissal, including back
     * press: 0 does nothing, 1 finishes this activity, 2 calls backToLogin(true). Other values do
     * nothing.
     */
    public void showGeneralErrorDialog(String errorTitle, String errorMessage, final int action)
    {
        mDialog = new Dialog(this, R.style.DialogTheme);

        final View view = getLayoutInflater().inflate(R.layout.dialog_error, null);


        ImageButton closeBtn = (ImageButton) view.findViewById(R.id.dialog_error_cancel);

        TextView title = (TextView) view.findViewById(R.id.dialog_error_title);
        TextView text = (TextView) view.findViewById(R.id.dialog_error_text);

        Button positiveBtn = (Button) view.findViewById(R.id.dialog_error_positive);
        Button negativeBtn = (Button) view.findViewById(R.id.dialog_error_negative);

        title.setTypeface(bold);
        text.setTypeface(regular);

        positiveBtn.setTypeface(bold);
        negativeBtn.setTypeface(bold);


        if (TextUtils.isEmpty(errorTitle))
        {
            title.setVisibility(View.GONE);
        }
        else
        {
            title.setText(errorTitle);
        }
        if (TextUtils.isEmpty(errorMessage))
        {
            text.setVisibility(View.GONE);
        }
        else
        {
            text.setText(errorMessage);
        }

        positiveBtn.setText(getString(R.string.ok));
        negativeBtn.setVisibility(View.GONE);

        closeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
            }
        });

        positiveBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
            }
        });

        mDialog.setContentView(view);

        mDialog.show();

        // The listener is set after show(). This is still early enough, because it fires only when
        // the dialog is dismissed.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                switch (action)
                {
                    case 0:
                        //nothing to be done
                        break;
                    case 1:
                        finish();
                        break;
                    case 2:
                        backToLogin(true);
                        break;
                }
            }
        });
    }

    /**
     * Same as the full overload with no cancel callback.
     */
    public void showGeneralDialog(String dialogTitle, String dialogText, String okText, String negativeText, Runnable okRunnable, Runnable negativeRunnable, boolean finishOnDismiss)
    {
        showGeneralDialog(dialogTitle, dialogText, okText, negativeText, okRunnable, negativeRunnable, null, finishOnDismiss);
    }

    /**
     * Dialog with optional ok and negative buttons; an empty label hides its button. Touching
     * outside or pressing back counts as a cancel: it runs cancelRunnable, and finishOnDismiss
     * finishes this activity.
     */
    public void showGeneralDialog(String dialogTitle, String dialogText, final String okText, String negativeText, final Runnable positiveRunnable, final Runnable negativeRunnable, final Runnable cancelRunnable, final boolean finishOnDismiss)
    {
        mDialog = new Dialog(this, R.style.DialogTheme);
        mDialog.setCanceledOnTouchOutside(true);

        final View view = getLayoutInflater().inflate(R.layout.dialog_general, null);
        TextView title = (TextView) view.findViewById(R.id.dialog_general_title);
        TextView text = (TextView) view.findViewById(R.id.dialog_general_text);
        Button okBtn = (Button) view.findViewById(R.id.dialog_general_positive);
        Button cancelBtn = (Button) view.findViewById(R.id.dialog_general_negative);

        title.setTypeface(regular);
        text.setTypeface(regular);

        okBtn.setTypeface(regular);
        cancelBtn.setTypeface(regular);

        if (title != null)
        {
            title.setText(dialogTitle);
        }

        if (dialogText != null)
        {
            text.setText(dialogText);
        }

        if (TextUtils.isEmpty(okText))
        {
            okBtn.setVisibility(View.GONE);
        }
        else
        {
            okBtn.setText(okText);
        }

        if (TextUtils.isEmpty(negativeText))
        {
            cancelBtn.setVisibility(View.GONE);
        }
        else
        {
            cancelBtn.setText(negativeText);
        }

        okBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dialog's dismiss listener is delivered through a posted message. So
                // positiveRunnable runs before any finish() from finishOnDismiss.
                mDialog.dismiss();

                if (positiveRunnable != null)
                {
                    positiveRunnable.run();
                }

            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
                if (negativeRunnable != null)
                {
                    negativeRunnable.run();
                }
            }
        });

        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (finishOnDismiss)
                {
                    finish();
                }
            }
        });

        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (cancelRunnable != null)
                {
                    cancelRunnable.run();
                }

                if (finishOnDismiss)
                {
                    finish();
                }
            }
        });

        mDialog.setContentView(view);
        mDialog.show();
    }

    /**
     * Delegates with null for the final callback.
     */
    public void showPermissionDialog(String messageTitle, String message, int iconId, final String okText, String cancelText, final Runnable okRunnable)
    {
        showPermissionDialog(messageTitle, message, iconId, okText, cancelText, okRunnable, null);
    }
}
