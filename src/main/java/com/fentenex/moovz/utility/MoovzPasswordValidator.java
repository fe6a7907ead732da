package com.fentenex.moovz.utility;

import android.widget.EditText;

import com.andreabaccega.formedittextvalidator.Validator;

/**
 * A password has at least 6 characters. It is taken as typed: spaces count.
 */
public class MoovzPasswordValidator extends Validator {

    private static final int MIN_LENGTH = 6;

    public MoovzPasswordValidator(String errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean isValid(EditText et) {
        return et.getText().length() >= MIN_LENGTH;
    }
}
