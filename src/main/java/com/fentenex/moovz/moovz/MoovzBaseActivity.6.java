package com.fentenex.moovz.moovz;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import air.com.interactech.moovz.R;
import com.fentenex.moovz.managers.PreferenceManager;
import com.fentenex.moovz.model.ProfileItem;

/**
 * Base activity that builds the app's shared dialogs. The static typefaces and preference manager
 * are shared by every instance. mPreferenceManager must be set before any method here that reads
 * it runs, or those methods throw.
 */
public class MoovzBaseActivity extends AppCompatActivity {

    static Typeface bold;
    static Typeface regular;
    static Typeface ublack;

    /**
     * Holds only the most recently built dialog. Each show method replaces it, and the click
     * listeners read this field at click time, not the instance they were created with.
     */
    Dialog mDialog;
    static PreferenceManager mPreferenceManager;

    /**
     * Null title or subtitle text keeps whatever the layout already shows. Null or empty button
     * text hides that button. imgNumber picks the illustration and the decline toast. Values 0, 5
     * and any unlisted number fall to the default case.
     */
    public void showPermissionDialog(String canNotUseText, String askForPermissionText, int imgNumber, String positiveText,
                                     String negativeText, final Runnable positiveCallback, final Runnable negativeCallback) {
        mDialog = new Dialog(this, R.style.DialogTheme);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View v = getLayoutInflater().inflate(R.layout.dialog_permission, null);

        TextView title = (TextView) v.findViewById(R.id.dialog_permission_title);
        TextView subTitle = (TextView) v.findViewById(R.id.dialog_permission_subtitle);
        ImageView img = (ImageView) v.findViewById(R.id.dialog_permission_image);
        Button positive = (Button) v.findViewById(R.id.dialog_permission_positive);
        Button negative = (Button) v.findViewById(R.id.dialog_permission_negative);

        title.setTypeface(bold);
        subTitle.setTypeface(regular);
        positive.setTypeface(bold);
        negative.setTypeface(bold);

        if(canNotUseText != null)
            title.setText(canNotUseText);
        if(askForPermissionText != null)
            subTitle.setText(askForPermissionText);

        if(TextUtils.isEmpty(positiveText))
            positive.setVisibility(View.GONE);
        else
            positive.setText(positiveText);

        if(TextUtils.isEmpty(negativeText))
            negative.setVisibility(View.GONE);
        else
            negative.setText(negativeText);

        // Only cases 8 and 9 leave this unchanged, so the location text is the decline toast for
        // those two alone.
        int didntAllowYetId = R.string.didnt_allow_access_location_yet;

        // Picks the illustration and the toast text shown when the user declines
        switch (imgNumber) {
            // Although listed first, default still matches only numbers with no case of their own,
            // such as 0 and 5.
            default: {
                img.setImageResource(R.drawable.permission_camera_a);
                didntAllowYetId = R.string.didnt_allow_access_camera_yet;
            }
            break;
            case 1: {
                img.setImageResource(R.drawable.permission_camera_b);
                didntAllowYetId = R.string.didnt_allow_access_camera_yet;
            }
            break;
            case 2: {
                img.setImageResource(R.drawable.permission_photos_a);
                didntAllowYetId = R.string.didnt_allow_access_photos_media_yet;
            }
            break;
            case 3: {
                img.setImageResource(R.drawable.permission_photos_b);
                didntAllowYetId = R.string.didnt_allow_access_photos_media_yet;
            }
            break;
            case 4: {
                img.setImageResource(R.drawable.permission_quick_video);
                didntAllowYetId = R.string.didnt_allow_access_camera_yet;
            }
            break;
            case 6: {
                img.setImageResource(R.drawable.permission_microphone_a);
                didntAllowYetId = R.string.didnt_allow_access_microphone_yet;
            }
            break;
            case 7: {
                img.setImageResource(R.drawable.permission_microphone_b);
                didntAllowYetId = R.string.didnt_allow_access_microphone_yet;
            }
            break;
            case 8:
                img.setImageResource(R.drawable.permission_location_a);
                break;
            case 9:
                img.setImageResource(R.drawable.permission_location_b);
                break;
            // As the last case, it needs no break.
            case 10: {
                img.setImageResource(R.drawable.permission_notification);
                didntAllowYetId = R.string.you_didnt_allow_send_push_notifications_yet;
            }
        }

        // The callback runs before the dismiss, so a callback that builds a new dialog replaces
        // mDialog first, and this dismiss then closes the new one.
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(positiveCallback != null)
                    positiveCallback.run();
                mDialog.dismiss();
            }
        });

        // Copied into a final local because the anonymous listener cannot capture didntAllowYetId,
        // which is reassigned above.
        final int finalDidntAllowYetId = didntAllowYetId;
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(negativeCallback != null)
                    negativeCallback.run();
                mDialog.dismiss();
                // The toast shows only on the negative button. Tapping outside or pressing back
                // closes the dialog without it.
                Toast.makeText(MoovzBaseActivity.this, getString(finalDidntAllowYetId), Toast.LENGTH_LONG).show();
            }
        });

        mDialog.setContentView(v);
        // Start from the window's current attributes so theme values survive, then widen the
        // dialog to the full screen width and keep its height to its content.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = mDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

    public void dismissDialog() {
        if(mDialog != null)
            mDialog.dismiss();
    }

    /**
     * Returns true only when the permission is already held. Otherwise it shows a dialog and
     * returns false, so the caller has to check again later. When no rationale is due, Yes asks
     * in-app (image 2). Otherwise Yes opens the app settings (image 3).
     */
    public boolean checkMediaPermission() {
        if(isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return true;
        else {
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionDialog(getString(R.string.let_others_see_your_photos), getString(R.string.click_yes_then_allow),
                        2, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                            @Override
                            public void run() {
                                isPermissionGrantedOrRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            }
                        });
            else
                showPermissionDialog(getString(R.string.let_others_see_your_photos), getString(R.string.click_yes_permissions_storage),
                        3, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                            @Override
                            public void run() {
                                startAppSettings();
                            }
                        });
        }
        return false;
    }

    public boolean checkCameraPermission() {
        // Camera use needs both storage and camera. The in-app request path is taken only when
        // neither permission reports a rationale. If either does, Yes sends the user to settings.
        if(isMultiPermissionGranted(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA }))
            return true;
        else {
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionDialog(getString(R.string.use_camera_let_see_pictures_video), getString(R.string.click_yes_then_allow),
                        0, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                            @Override
                            public void run() {
                                isMultiPermissionGrantedOrRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA});
                            }
                        });
            else
                showPermissionDialog(getString(R.string.use_camera_let_see_pictures_video), getString(R.string.click_yes_permissions_camera),
                        1, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                            @Override
                            public void run() {
                                startAppSettings();
                            }
                        });
        }
        return false;
    }

    /**
     * With finishOnCancel true, Not now also closes this activity. The text shown by the toast is
     * unaffected.
     */
    public boolean checkQuickVideoPermission(final boolean finishOnCancel) {
        if(isMultiPermissionGranted(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}))
            return true;
        else {
            // All three permissions must report no rationale for the in-app request path.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO))
                showPermissionDialog(getString(R.string.use_camera_let_see_pictures_video), getString(R.string.click_yes_then_allow),
                        0, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                            @Override
                            public void run() {
                                isMultiPermissionGrantedOrRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
                            }
                         }, new Runnable() {
                    @Override
                    public void run() {
                        if (finishOnCancel)
                            finish();
                    }
                });
             else
                showPermissionDialog(getString(R.string.use_camera_let_see_pictures_video), getString(R.string.click_yes_permissions_camera_fast_video),
                        4, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                            @Override
                            public void run() {
                                startAppSettings();
                            }
                         }, new Runnable() {
                    @Override
                    public void run() {
                        if (finishOnCancel)
                            finish();
                    }
                });
        }
        return false;
    }

    /**
     * Voice messages need both storage and microphone, with the same two-path rule as the camera
     * check.
     */
    public boolean checkAudioPermission() {
        if(isMultiPermissionGranted(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO }))
            return true;
        else {
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionDialog(getString(R.string.let_others_hear_your_voice_message), getString(R.string.click_yes_then_allow),
                        6, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                            @Override
                            public void run() {
                                isMultiPermissionGrantedOrRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO});
                            }
                        });
            else
                showPermissionDialog(getString(R.string.let_others_hear_your_voice_message), getString(R.string.click_yes_permissions_microphone),
                        7, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                            @Override
                            public void run() {
                                startAppSettings();
                            }
                        });
        }
        return false;
    }

    public void showLoginUnverifiedEmailDialog(String title, String message) {
        mDialog = new Dialog(this, R.style.DialogTheme);

        final View v = getLayoutInflater().inflate(R.layout.dialog_error, null);
        ImageButton cancel = (ImageButton) v.findViewById(R.id.dialog_error_cancel);
        TextView titleTv = (TextView) v.findViewById(R.id.dialog_error_title);
        TextView textTv = (TextView) v.findViewById(R.id.dialog_error_text);
        // Despite its name, this button is labelled with the got_it text and only dismisses.
        Button resendEmail = (Button) v.findViewById(R.id.dialog_error_positive);
        Button help = (Button) v.findViewById(R.id.dialog_error_negative);

        titleTv.setTypeface(bold);
        textTv.setTypeface(regular);
        resendEmail.setTypeface(bold);
        help.setTypeface(bold);

        titleTv.setText(title);
        // A specifier that does not take a string, such as %d, makes String.format throw here.
        textTv.setText(String.format(message, mPreferenceManager.getString("email", "")));
        resendEmail.setText(getString(R.string.got_it));
        help.setText(getString(R.string.help));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        resendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        // Opens the resend screen without dismissing this dialog, so it is still shown on return.
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoovzBaseActivity.this, ResendEmailActivity.class);
                // Here v is the tapped button, which shadows the inflated layout, so the animation
                // scales up from the button's bounds.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, v.getLeft(), v.getTop(), v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(MoovzBaseActivity.this, intent, options.toBundle());
            }
        });
        mDialog.setContentView(v);
        mDialog.show();
    }

    public void showHelpDialog() {
        mDialog = new Dialog(this, R.style.DialogTheme);
        final View v = getLayoutInflater().inflate(R.layout.dialog_help, null);
        ImageButton ok = (ImageButton) v.findViewById(R.id.dialog_help_cancel);
        TextView title = (TextView) v.findViewById(R.id.dialog_help_title);
        TextView questionTitle1 = (TextView) v.findViewById(R.id.dialog_help_title1);
        TextView question1 = (TextView) v.findViewById(R.id.dialog_help_text1);
        TextView questionTitle2 = (TextView) v.findViewById(R.id.dialog_help_title2);
        TextView question2 = (TextView) v.findViewById(R.id.dialog_help_text2);
        TextView questionTitle3 = (TextView) v.findViewById(R.id.dialog_help_title3);
        TextView question3 = (TextView) v.findViewById(R.id.dialog_help_text3);

        title.setTypeface(bold);
        questionTitle1.setTypeface(bold);
        question1.setTypeface(regular);
        questionTitle2.setTypeface(bold);
        question2.setTypeface(regular);
        questionTitle3.setTypeface(bold);
        question3.setTypeface(regular);

        // Replaces every "__" in the layout text with the stored email. If no "__" is present, the
        // text is unchanged. This must run before Linkify so the inserted address becomes a link.
        question2.setText(question2.getText().toString().replace("__", mPreferenceManager.getString("email", "")));

        Linkify.addLinks(question2, Linkify.ALL);
        Linkify.addLinks(question3, Linkify.ALL);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.setContentView(v);
        mDialog.show();
    }

    public void showInviteDialog() {
        mDialog = new Dialog(this, R.style.DialogTheme);
        final View v = getLayoutInflater().inflate(R.layout.dialog_invite, null);
        ImageView background = (ImageView) v.findViewById(R.id.dialog_invite_bg);
        TextView dontBother = (TextView) v.findViewById(R.id.dialog_invite_cancel);
        TextView invite = (TextView) v.findViewById(R.id.dialog_invite_invite);
        TextView title = (TextView) v.findViewById(R.id.dialog_invite_text1);
        TextView subtitle = (TextView) v.findViewById(R.id.dialog_invite_text2);

        title.setTypeface(ublack);
        subtitle.setTypeface(regular);

        // Defaults to 1 when nothing is stored. Only exactly 1 selects the first image. Every
        // other value selects the second.
        int gender = mPreferenceManager.getInt("my_gender", 1);
        background.setImageResource(gender == 1 ? R.drawable.invite_popup_gay : R.drawable.invite_popup_lasbien);

        dontBother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Persists the opt-out before closing, so it holds even if the dismiss is skipped.
                mPreferenceManager.setBoolean("invite_dont_bother", true);
                mDialog.dismiss();
            }
        });

        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while the invite view is disabled.
                if (!v.isEnabled())
                    return;

                Intent intent = new Intent(MoovzBaseActivity.this, InviteActivity.class);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, v.getLeft(), v.getTop(), v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(MoovzBaseActivity.this, intent, options.toBundle());
            }
        });
        mDialog.setContentView(v);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = mDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

    /**
     * The caller's intent is sent through a system chooser. OK does not dismiss the dialog.
     */
    public void showInstagramDialog(final Intent intent, String caption) {
        mDialog = new Dialog(this, R.style.DialogTheme);
        final View v = getLayoutInflater().inflate(R.layout.dialog_instagram, null);

        TextView title = (TextView) v.findViewById(R.id.dialog_instagram_title);
        TextView subtitle = (TextView) v.findViewById(R.id.dialog_instagram_subtitle);
        TextView dialogCaption = (TextView) v.findViewById(R.id.dialog_instagram_caption);
        TextView tapNHold = (TextView) v.findViewById(R.id.dialog_instagram_tapnhold_title);
        ImageView tapnholdImg = (ImageView) v.findViewById(R.id.dialog_instagram_tapnhold);
        Button ok = (Button) v.findViewById(R.id.dialog_instagram_ok);

        title.setTypeface(bold);
        subtitle.setTypeface(regular);
        dialogCaption.setTypeface(regular);
        tapNHold.setTypeface(regular);
        ok.setTypeface(regular);

        dialogCaption.setText(caption);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(Intent.createChooser(intent, "Share with"));
            }
        });

        mDialog.setContentView(v);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

    public void showTrans1Dialog() {
        showGeneralDialog(getString(R.string.orientation_ttl_update), getString(R.string.orientation_trans_update_app_popup),
                getString(R.string.update), getString(R.string.cancel), new Runnable() {
                    @Override
                    public void run() {
                        Intent intent1 = new Intent(MoovzBaseActivity.this, ProfileMyActivity.class);
                        // Built from the stored uid, picture id, city and country codes, each
                        // falling back to "" when absent.
                        intent1.putExtra("Profile", new ProfileItem(mPreferenceManager.getString("uid", ""), "Me", mPreferenceManager.getString("picture_id", ""),
                                (short) 0, (short) 0, (short) 0, 20, mPreferenceManager.getString("city_code", ""), mPreferenceManager.getString("country_code", ""),
                                false, false, false, true, false, null, 0, 0, null, 0, 0, 0, new int[]{}));
                        // The startEdit extra asks the profile screen to open in edit mode.
                        intent1.putExtra("startEdit", true);
                        ActivityCompat.startActivity(MoovzBaseActivity.this, intent1, null);
                    }
                }, new Runnable() {
            @Override
            public void run() {
                showTrans2Dialog();
            }
        }, false);
        // Acts on whatever mDialog holds once showGeneralDialog returns. Back press cannot close
        // that dialog, so the user must choose Update or Cancel, and Cancel leads on to the second
        // dialog.
        mDialog.setCancelable(false);
    }
}
