package com.fentenex.moovz.utility;

import android.widget.EditText;

import com.andreabaccega.formedittextvalidator.Validator;

import java.util.regex.Pattern;

/**
 * A name, leading and trailing spaces left out, holds only letters (any alphabet), digits and
 * underscores.
 */
public class MoovzNameCharsValidator extends Validator {

    private static final Pattern NAME_CHARS = Pattern.compile("[\\p{L}0-9_]*");

    public MoovzNameCharsValidator(String errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean isValid(EditText et) {
        return NAME_CHARS.matcher(et.getText().toString().trim()).matches();
    }
}
