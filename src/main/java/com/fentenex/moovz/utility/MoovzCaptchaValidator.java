package com.fentenex.moovz.utility;

import android.widget.EditText;

import com.andreabaccega.formedittextvalidator.Validator;

import java.util.regex.Pattern;

/**
 * The code read off the captcha image, leading and trailing spaces left out, is letters and digits
 * and not empty. Whether it is the right code is the server's answer.
 */
public class MoovzCaptchaValidator extends Validator {

    private static final Pattern CODE = Pattern.compile("[\\p{L}0-9]+");

    public MoovzCaptchaValidator(String errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean isValid(EditText et) {
        return CODE.matcher(et.getText().toString().trim()).matches();
    }
}
