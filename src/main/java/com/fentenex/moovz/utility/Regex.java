package com.fentenex.moovz.utility;

import java.util.regex.Pattern;

public class Regex {

    /**
     * An app deep link in text, e.g. "moovz://profile?id=42", up to the next white space.
     */
    public static final Pattern SCHEME_PATTEN = Pattern.compile("moovz://\\S+");
}
