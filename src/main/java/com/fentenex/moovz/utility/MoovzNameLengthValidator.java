package com.fentenex.moovz.utility;

import android.widget.EditText;

import com.andreabaccega.formedittextvalidator.Validator;

/**
 * A name, leading and trailing spaces left out, has 2 to 20 characters.
 */
public class MoovzNameLengthValidator extends Validator {

    public MoovzNameLengthValidator(String errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean isValid(EditText et) {
        int length = et.getText().toString().trim().length();
        return length >= 2 && length <= 20;
    }
}
